/*
 * Checks that the helper, once given a decor view, hides the system bars again three seconds after
 * they are shown, and does nothing while they stay hidden.
 */
package com.s2t.tf.autohide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoHideHelperTest {
    /**
     * The four flags expected on the view once the status and navigation bars are hidden with a
     * stable layout.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    @Test
    public void shownBarsAreHiddenAgainThreeSecondsLater() {
        View decor = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
        AutoHideHelper.getInstnce().setDecorView(decor);

        // A visibility with FULLSCREEN set means the bars are already hidden, so even 5 s later
        // nothing has been set on the view.
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(0, decor.getSystemUiVisibility());

        // Zero means the bars came back: the flags stay at 0 for 2999 ms and become HIDDEN at
        // exactly 3000 ms.
        decor.dispatchSystemUiVisibilityChanged(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(0, decor.getSystemUiVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(HIDDEN, decor.getSystemUiVisibility());
    }
}
