/*
 * The first window of the login flow, where each button either starts a login through Passport or
 * pushes another window onto WindowManager's stack. When a login succeeds, WindowManager's
 * onLoginSuccess closes every window.
 */
package com.obterex.account.views;

import android.view.View;

import com.obterex.account.Passport;
import com.obterex.account.R;

/**
 * The main login window: guest login, Facebook login, and the ways to the e-mail login and the
 * register windows. Its Google buttons do nothing, as in BindAccountWindow.
 */
public class MainLoginWindow extends BaseWindow {
    public MainLoginWindow() {
        this(inflate(R.layout.fp__account_main_login));
    }

    private MainLoginWindow(View view) {
        super(view, WindowId.MainLogin);
        // One listener serves both the large and the small Facebook buttons, so both start the
        // same login.
        View.OnClickListener facebook = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.facebookLogin();
            }
        };
        view.findViewById(R.id.fp__account_fb_large_login_button).setOnClickListener(facebook);
        view.findViewById(R.id.fp__account_fb_small_login_button).setOnClickListener(facebook);
        // The express button is the guest login; it needs no input, so nothing is checked before
        // the call.
        view.findViewById(R.id.fp__account_express_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.expressLogin();
            }
        });
        // The e-mail login and register windows open above this one, and their back bar then
        // shows.
        view.findViewById(R.id.fp__account_email_login_clickable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showWindow(WindowId.EmailLogin);
            }
        });
        view.findViewById(R.id.fp__account_register_clickable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().showWindow(WindowId.Register);
            }
        });
    }
}
