/*
 * Asks Passport to send a password reset for an e-mail and shows the outcome in place.
 * WindowManager calls showSent when the reset is pending, which swaps the form for the result
 * text. Error answers land in this window's failure views through the overridden showError.
 */
package com.obterex.account.views;

import android.view.View;
import android.widget.TextView;

import com.obterex.account.Passport;
import com.obterex.account.R;

/**
 * The reset password window: it shows the result, or the failure and its reason, in its views.
 */
public class ResetPasswordWindow extends BaseWindow {
    private final View form;
    private final TextView result;
    private final View failed;
    private final TextView failedReason;

    public ResetPasswordWindow() {
        this(inflate(R.layout.fp__account_reset_password));
    }

    private ResetPasswordWindow(View view) {
        super(view, WindowId.ResetPassword);
        form = view.findViewById(R.id.fp__account_reset_form);
        result = (TextView) view.findViewById(R.id.fp__account_reset_result);
        failed = view.findViewById(R.id.fp__account_reset_failed);
        failedReason = (TextView) view.findViewById(R.id.fp__account_reset_failed_reason);
        final TextView email = (TextView) view.findViewById(R.id.fp__account_reset_email_field);
        view.findViewById(R.id.fp__account_reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the old failure before the check means a repeat attempt never shows a
                // stale reason next to a new one.
                failed.setVisibility(View.GONE);
                failedReason.setVisibility(View.GONE);
                if (!checkEmail(email.getText().toString())) {
                    return;
                }
                Passport.resetPassword(email.getText().toString());
            }
        });
    }

    /**
     * WindowManager calls this only while this window is on top. The form stays hidden afterwards,
     * since nothing here shows it again.
     */
    void showSent() {
        form.setVisibility(View.GONE);
        result.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showError(String message) {
        failed.setVisibility(View.VISIBLE);
        failedReason.setText(message);
        failedReason.setVisibility(View.VISIBLE);
    }
}
