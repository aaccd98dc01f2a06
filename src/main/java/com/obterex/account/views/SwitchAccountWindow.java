/*
 * A confirmation step before switching: confirming makes WindowManager log out, clear every window
 * and open the main login, while cancelling pops just this window.
 */
package com.obterex.account.views;

import android.view.View;

import com.obterex.account.R;

/**
 * The switch account window: confirm logs out and opens the main login; cancel goes back.
 */
public class SwitchAccountWindow extends BaseWindow {
    public SwitchAccountWindow() {
        this(inflate(R.layout.fp__account_switch_account));
    }

    private SwitchAccountWindow(View view) {
        super(view, WindowId.SwitchAccount);
        view.findViewById(R.id.fp__account_confirm_switch_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming discards the whole stack, not just this window, so afterwards there
                // is nothing to go back to.
                WindowManager.getInstance().switchAccount();
            }
        });
        view.findViewById(R.id.fp__account_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().back();
            }
        });
    }
}
