/*
 * Sends an e-mail and a password to Passport.emailLogin, and its link pushes the reset password
 * window on top of this one.
 */
package com.obterex.account.views;

import android.view.View;
import android.widget.TextView;

import com.obterex.account.Passport;
import com.obterex.account.R;

/**
 * The e-mail login window, with the way to the reset password window.
 */
public class EmailLoginWindow extends BaseWindow {
    public EmailLoginWindow() {
        this(inflate(R.layout.fp__account_email_login));
    }

    private EmailLoginWindow(View view) {
        super(view, WindowId.EmailLogin);
        final TextView email = (TextView) view.findViewById(R.id.fp__account_email_field);
        final TextView password = (TextView) view.findViewById(R.id.fp__account_password_field);
        view.findViewById(R.id.fp__account_email_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the e-mail's form is checked; the password goes to Passport as typed, even
                // when empty or short, since the length rule is for passwords being set.
                if (!checkEmail(email.getText().toString())) {
                    return;
                }
                Passport.emailLogin(email.getText().toString(), password.getText().toString());
            }
        });
        view.findViewById(R.id.fp__account_reset_password_clickable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushing keeps this window below, so the back button or key returns here.
                WindowManager.getInstance().showWindow(WindowId.ResetPassword);
            }
        });
    }
}
