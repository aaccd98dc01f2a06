/*
 * Shows FPADialog built from a page address and from a bundled page, and checks the loaded URL and
 * its query parameters, whether touching outside cancels it, and that the back key leaves it open.
 */
package com.obterex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AccountFixture;

@RunWith(RobolectricTestRunner.class)
public class FPADialogTest {
    /**
     * Depth-first search of the view tree for the first WebView; returns null when the tree holds
     * none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The instanceof test in the loop condition makes a view that is not a group end the loop
        // at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void opensThePageWithItsParametersAndKeepsTheBackKey() throws Exception {
        AccountFixture account = new AccountFixture();
        Bundle params = new Bundle();
        params.putString("fpid", "100001");
        // The last argument, true here, makes the dialog cancelable by a touch outside, as
        // asserted below; the second dialog passes false and is not.
        FPADialog dialog = new FPADialog(account.game, "https://help.example/faq", params, 400, 300, true);
        dialog.show();

        Uri url = Uri.parse(shadowOf(webView(dialog.getWindow().getDecorView())).getLastLoadedUrl());
        assertEquals("help.example", url.getHost());
        assertEquals("100001", url.getQueryParameter("fpid"));
        assertTrue(shadowOf(dialog).isCancelableOnTouchOutside());
        // A full down-and-up pair is sent because a dialog acts on the back key's release; the
        // dialog must still be showing afterwards.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());

        FPADialog fixed = new FPADialog(account.game, "fpp_www", "index.html", params, 400, 300, false);
        fixed.show();
        assertFalse(shadowOf(fixed).isCancelableOnTouchOutside());
    }
}
