/*
 * Hosts the SDK's dialogs in an empty FrameLayout and routes each activity result first to
 * ObterexAccount, then to the Google in-app helper, and to the framework only when that helper is
 * absent or declines the result.
 */
package example;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.obterex.account.ObterexAccount;
import com.obterex.googleiap.GoogleInAppHandler;

/**
 * The game's Activity: a support-v4 FragmentActivity with a content view, which hands activity
 * results to the SDK.
 */
public class GameActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ObterexAccount.onActivityResult(requestCode, resultCode, data);
        // The null check covers billing that was never set up; a true answer means the helper took
        // the result, so super is skipped.
        if (GoogleInAppHandler.sharedInstance().mHelper == null
                || !GoogleInAppHandler.sharedInstance().mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
