/*
 * Tests the device id and time offset helpers. The id comes from the SIM serial and then stays
 * fixed, and devices without a SIM each get an id of their own. The offset is the default time
 * zone's in whole hours.
 */
package com.tencent.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * JUnit makes a new instance per test, so this holds the default zone from before the test,
     * which restoreZone puts back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void deviceIdIsANameUuidOfTheSimSerialAndIsKept() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8901");
        A5DeviceManager.init(activity);

        String id = A5DeviceManager.getDeviceID();
        // For SIM serial 8901 the id is the name-based UUID of the UTF-8 bytes of "sn8901"; a
        // later change of SIM serial must not change it, and AndroidDeviceUtils must give the same
        // id.
        assertEquals(java.util.UUID.nameUUIDFromBytes("sn8901".getBytes("utf8")).toString(), id);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("other");
        assertEquals(id, AndroidDeviceUtils.getDeviceID());
        assertTrue(A5DeviceManager.getDeviceMacAddress().startsWith("wifi"));

        // Two devices without a SIM, which report the same placeholder MAC, get ids of their own.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(null);
        // Clearing the a5_device_id preferences drops the kept id, so the next call makes a new
        // one, and two made this way must differ.
        activity.getSharedPreferences("a5_device_id", Context.MODE_PRIVATE).edit().clear().commit();
        String first = A5DeviceManager.getDeviceID();
        activity.getSharedPreferences("a5_device_id", Context.MODE_PRIVATE).edit().clear().commit();
        assertNotEquals(first, A5DeviceManager.getDeviceID());
    }

    @Test
    public void timeOffsetTruncatesToWholeHours() {
        // Kolkata at 5 h 30 min ahead gives 5; St John's at 3 h 30 min behind gives -3, so
        // fractions are cut toward zero rather than floored to -4.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        assertEquals(5, AndroidDeviceUtils.getTimeOffSet());
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
        assertEquals(-3, AndroidDeviceUtils.getTimeOffSet());
    }
}
