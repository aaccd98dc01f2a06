/*
 * Collects an e-mail and a password to bind the account, checks both with the base window's
 * checks, and passes them to Passport.bindEmail. Failures appear in the window's own failure views
 * instead of a toast, because showError is overridden. Each click first hides the previous
 * failure, so only the newest message stays on screen.
 */
package com.obterex.account.views;

import android.view.View;
import android.widget.TextView;

import com.obterex.account.Passport;
import com.obterex.account.R;

/**
 * The bind with e-mail window: it shows a failure and its reason in its views.
 */
public class BindAccountWithEmailWindow extends BaseWindow {
    private final View failed;
    private final TextView failedReason;

    public BindAccountWithEmailWindow() {
        this(inflate(R.layout.fp__account_bind_account_with_email));
    }

    private BindAccountWithEmailWindow(View view) {
        super(view, WindowId.BindAccountWithEmail);
        failed = view.findViewById(R.id.fp__account_bind_failed);
        failedReason = (TextView) view.findViewById(R.id.fp__account_bind_failed_reason);
        final TextView email = (TextView) view.findViewById(R.id.fp__account_email_field);
        final TextView password = (TextView) view.findViewById(R.id.fp__account_password_field);
        view.findViewById(R.id.fp__account_bind_with_email_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failed.setVisibility(View.GONE);
                failedReason.setVisibility(View.GONE);
                // The check stops at the first failure, so a bad e-mail shows only the e-mail
                // error and the password length is not checked.
                if (!checkEmail(email.getText().toString()) || !checkPasswordLength(password.getText().toString())) {
                    return;
                }
                Passport.bindEmail(email.getText().toString(), password.getText().toString());
            }
        });
    }

    @Override
    protected void showError(String message) {
        failed.setVisibility(View.VISIBLE);
        failedReason.setText(message);
        failedReason.setVisibility(View.VISIBLE);
    }
}
