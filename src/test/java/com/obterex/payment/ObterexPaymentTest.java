/*
 * Drives the payment dialog under Robolectric. Each test initialises payment on a fresh Activity
 * and opens the dialog through showPayment. It then finds the Cordova web view inside the dialog's
 * window, either to check the page URL and size or to fake the page's close call through its
 * JavaScript bridge. The callback's answer lands in the result field, and the shared controller is
 * closed after every test so no dialog carries over. The last test times the reshow after onResume
 * on the paused main looper.
 */
package com.obterex.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ObterexPaymentTest {
    /**
     * Boxed so that null can mean the callback has not answered yet; setUp resets it so one test
     * never sees another's answer.
     */
    private Boolean result;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new FrameLayout(activity));
        // The URL test expects gameId game-1 and environment sandbox from this init.
        ObterexPayment.init(activity, "game-1", false);
        result = null;
    }

    @After
    public void closeLeftovers() {
        // Runs after every test, passed or failed, so a dialog left open is closed before the next
        // test; aSecondShowReusesTheDialog shows that the dialog object is kept between shows.
        FPPController.INSTANCE.closePayment(false);
    }

    private FPPDialog show() {
        // The callback stores the payment's outcome in result; the dialog is fetched as the latest
        // one Robolectric saw, and the cast fails if some other kind of dialog was shown last.
        ObterexPayment.showPayment("u1", "cargo-1", ok -> result = ok);
        return (FPPDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search of the view tree: returns the view itself if it is a CordovaWebView, else
     * the first one found in child order, or null when there is none.
     */
    private static CordovaWebView webView(View view) {
        if (view instanceof CordovaWebView) {
            return (CordovaWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CordovaWebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the page's cordova.exec does. */
    private static void pageCloses(FPPDialog dialog, String args) {
        // Calls the bridge that the web view registered under BRIDGE_NAME just as the page's
        // script would, naming the receiver service, its close action and a callback id, with args
        // as a JSON array string.
        CordovaWebView web = webView(dialog.getWindow().getDecorView());
        ((CordovaWebView.Bridge) shadowOf(web).getJavascriptInterface(CordovaWebView.BRIDGE_NAME))
                .exec("FPPResponseReceiver", "cordovaClosePayment", "FPPResponseReceiver0", args);
        // Runs the tasks queued on the main looper so any work the call queued there has run
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsThePageForTheOrderAtTheHelpersSize() {
        FPPDialog dialog = show();
        assertTrue(dialog.isShowing());
        CordovaWebView web = webView(dialog.getWindow().getDecorView());
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/android_asset/fpp_www/index.html", url.getPath());
        assertEquals("game-1", url.getQueryParameter("gameId"));
        assertEquals("u1", url.getQueryParameter("userId"));
        assertEquals("cargo-1", url.getQueryParameter("throughCargo"));
        assertEquals("sandbox", url.getQueryParameter("environment"));
        assertEquals("YES", url.getQueryParameter("isStatusBarProblemFixed"));
        // The web view's layout width and height must equal the helper's window size, first being
        // width and second height.
        Pair<Integer, Integer> size = FPPHelper.INSTANCE.getPaymentWinSize();
        assertEquals((int) size.first, web.getLayoutParams().width);
        assertEquals((int) size.second, web.getLayoutParams().height);
    }

    @Test
    public void thePagesCloseGivesItsResultAndDismisses() {
        FPPDialog dialog = show();
        // Three cases of the args array: ["close", true] gives TRUE, an empty array gives FALSE,
        // and [true] gives TRUE, so an empty array counts as failure and the true flag is read
        // with or without "close" before it.
        pageCloses(dialog, "[\"close\", true]");
        assertEquals(Boolean.TRUE, result);
        assertFalse(dialog.isShowing());

        // Showing again after a close must work, each time with a fresh answer to the callback.
        FPPDialog second = show();
        pageCloses(second, "[]");
        assertEquals(Boolean.FALSE, result);

        FPPDialog third = show();
        pageCloses(third, "[true]");
        assertEquals(Boolean.TRUE, result);
        assertFalse(third.isShowing());
    }

    @Test
    public void aSecondShowReusesTheDialog() {
        FPPDialog dialog = show();
        dialog.dismiss();
        // Dismissing only hides the dialog: the next show returns the very same object and makes
        // it visible again.
        assertSame(dialog, show());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void stopDismissesAndResumeShowsASecondLater() {
        FPPDialog dialog = show();
        ObterexPayment.onStop();
        assertFalse(dialog.isShowing());
        ObterexPayment.onResume();
        // The reshow waits exactly 1000 ms: after 999 ms of fake time the dialog is still hidden,
        // and one more millisecond shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(dialog.isShowing());
    }
}
