/*
 * Tests the static device and file helpers of JNIFunc after pointing them at a fresh Robolectric
 * Activity in setUp. Each test sets up a shadow system service, a temporary folder or fake
 * external storage, calls one group of helpers and checks the values or files they give back. The
 * last test catches System.exit with a security manager, so the restart can be checked without
 * ending the test JVM.
 */
package com.tencent.clover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JNIFuncTest {
    /** A 1x1 GIF. */
    private static final String GIF = "R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==";

    /**
     * A new temporary folder per test, deleted after it, holds every file the file tests make.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The helpers below are called only after init has been given this test's Activity.
        JNIFunc.init(activity);
    }

    @Test
    public void systemInfo() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 123456L;
        // The shadow ActivityManager reports this memory info, and getAvailMemory must return its
        // availMem unchanged.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(123456L, JNIFunc.getAvailMemory());
        assertTrue(JNIFunc.getTotalMemory() > 0);
        assertEquals(1, JNIFunc.getVersion());
        assertEquals("1.0", JNIFunc.getApplicationVersion());
        assertEquals(Build.MODEL, JNIFunc.getDeviceSystemInfo());
        assertEquals(Build.VERSION.RELEASE, JNIFunc.getDeviceSystemVersion());
        // The UUID and the device id must come out the same on a second call.
        String uuid = JNIFunc.getUUID(activity);
        assertEquals(uuid, JNIFunc.getUUID(activity));
        // The placeholder MAC that every device reports names none of them.
        String id = JNIFunc.getDeviceId();
        assertTrue(id, id.startsWith("android") && !id.contains("02:00:00:00:00:00"));
        assertEquals(id, JNIFunc.getDeviceId());
    }

    @Test
    public void networkStateFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each active network maps to a code and a name: Wi-Fi gives 1, mobile gives 2, and no
        // active network (null) gives 0 with the no-network name.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, JNIFunc.getNetworkState());
        assertEquals("WIFI网络", JNIFunc.getNetworkStateName());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, JNIFunc.getNetworkState());
        assertEquals("WWAN网络", JNIFunc.getNetworkStateName());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, JNIFunc.getNetworkState());
        assertEquals("无网络", JNIFunc.getNetworkStateName());
    }

    @Test
    public void operatorComesFromTheImsiPrefix() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator follows the IMSI's first five digits: 46002, 46001 and 46003 each give a
        // different name, and a null subscriber id gives the unknown-operator name.
        shadowOf(tm).setSubscriberId("460021234");
        assertEquals("移动", JNIFunc.getOperator());
        shadowOf(tm).setSubscriberId("460011234");
        assertEquals("联通", JNIFunc.getOperator());
        shadowOf(tm).setSubscriberId("460031234");
        assertEquals("电信", JNIFunc.getOperator());
        shadowOf(tm).setSubscriberId(null);
        assertEquals("未知运营商", JNIFunc.getOperator());
    }

    @Test
    public void cpuDataOnX86() {
        // Forces the ABI to x86 so the x86 case is taken; cores counts the host's cpu0 to cpu9
        // entries, since the pattern takes a single digit.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        File[] cores = new File("/sys/devices/system/cpu/").listFiles((d, n) -> n.matches("cpu[0-9]"));
        String data = JNIFunc.getCpuData();
        // Expected format: x86_none, then a run of digits that may be empty, then the core count,
        // e.g. "x86_none,,4" on a four-core host with no digits given.
        assertTrue(data, data.matches("x86_none,\\d*," + cores.length));
    }

    @Test
    public void textWidthGrowsWithTheText() {
        assertTrue(JNIFunc.getTextWidth("wide text", 20f) > JNIFunc.getTextWidth("w", 20f));
    }

    @Test
    public void listsALocalFolderAndAnAssetFolder() throws Exception {
        File dir = tmp.newFolder("pics");
        new File(dir, "a.png").createNewFile();
        new File(dir, "b.png").createNewFile();
        // Names come joined by semicolons in no set order, so they are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("a.png", "b.png")),
                new HashSet<>(Arrays.asList(JNIFunc.list(dir.getPath()).split(";"))));
        // A path under /game/assets is expected to list the fpp_www asset folder, which holds the
        // payment page's index.html; an empty folder gives the empty string.
        assertTrue(Arrays.asList(JNIFunc.list("/game/assets/fpp_www").split(";")).contains("index.html"));
        assertEquals("", JNIFunc.list(tmp.newFolder("empty").getPath()));
    }

    @Test
    public void openUrlStartsABrowsableView() {
        // Opening a URL must start an ACTION_VIEW intent in the browsable category, carrying the
        // URL as its data.
        JNIFunc.openUrl("https://example.org/news");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.org/news", started.getDataString());
    }

    @Test
    public void gifBecomesAnImageBesideIt() throws Exception {
        File gif = new File(tmp.getRoot(), "shot.gif");
        Files.write(gif.toPath(), Base64.decode(GIF, Base64.DEFAULT));
        // The image is written beside the GIF under the same base name with .jpg; a missing GIF
        // must neither throw nor leave a .jpg behind.
        JNIFunc.converGifToJpg(gif.getPath());
        File jpg = new File(tmp.getRoot(), "shot.jpg");
        assertTrue(jpg.length() > 0);

        File missing = new File(tmp.getRoot(), "missing.gif");
        JNIFunc.converGifToJpg(missing.getPath());
        assertFalse(new File(tmp.getRoot(), "missing.jpg").exists());
    }

    @Test
    public void screenshotIsCopiedOnlyWithStorageMounted() throws Exception {
        File source = tmp.newFile("screen.png");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        // External storage is redirected to a temp folder and marked mounted; the copy keeps all 3
        // bytes, and its returned path ends in /mnt/sdcard/copy.png.
        ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("sd").toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String copied = JNIFunc.CopyGameScreenPic(source.getPath(), "copy.png");
        assertTrue(copied.endsWith("/mnt/sdcard/copy.png"));
        assertEquals(3, new File(copied).length());

        // With storage unmounted nothing is copied and the empty string comes back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("", JNIFunc.CopyGameScreenPic(source.getPath(), "copy2.png"));
    }

    @Test
    public void removeDirDeletesTheTree() throws Exception {
        // Makes cache/sub/f.bin, then removes cache: the whole tree, files included, must be gone.
        File dir = tmp.newFolder("cache", "sub");
        new File(dir, "f.bin").createNewFile();
        JNIFunc.removeDir(dir.getParent());
        assertFalse(dir.getParentFile().exists());
    }

    @Test
    @SuppressWarnings("removal")
    public void restartAppFinishesKillsAndExits() {
        // The previous manager is saved so the finally block can put it back whatever restartApp
        // throws.
        SecurityManager previous = System.getSecurityManager();
        // -1 stays if exit is never reached, so the final check tells an exit with 0 apart from no
        // exit at all.
        final int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission keeps the manager from blocking anything but exit.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                // Throwing stops System.exit from ending the JVM; the exception unwinds out of
                // restartApp to the catch below.
                throw new SecurityException("exit");
            }
        });
        try {
            JNIFunc.restartApp();
        } catch (SecurityException expected) {
            // System.exit was reached
        } finally {
            System.setSecurityManager(previous);
        }
        // The restart must finish the Activity, kill this process and exit with status 0.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(0, exitStatus[0]);
    }
}
