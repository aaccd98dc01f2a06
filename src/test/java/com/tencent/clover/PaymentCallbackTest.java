/*
 * Checks that both purchase callbacks show a toast on the current Activity, with the cargo id
 * after a fixed message.
 */
package com.tencent.clover;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.obterex.sdk.utils.ContextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentCallbackTest {
    @Test
    public void bothDelegateCallsToastOnTheCurrentActivity() {
        // A current Activity is set first, since the toasts are expected on it.
        ContextUtils.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        PaymentCallback callback = new PaymentCallback();

        // Each message ends with a colon, a space and the cargo id passed in.
        callback.onPurchaseFinished("cargo-1");
        assertEquals("Purchase done, refreshing the Coins now: cargo-1", ShadowToast.getTextOfLatestToast());
        callback.onPendingPurchaseFound("cargo-2");
        assertEquals("Detect un finished purchase, refreshing the Coins: cargo-2", ShadowToast.getTextOfLatestToast());
    }
}
