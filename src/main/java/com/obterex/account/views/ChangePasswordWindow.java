/*
 * Checks a new password, then sends it with the old one to Passport.changePassword; WindowManager
 * pops this window once Passport reports the change as pending. Errors appear as toasts, since
 * showError is not overridden here.
 */
package com.obterex.account.views;

import android.view.View;
import android.widget.TextView;

import com.obterex.account.FPAController;
import com.obterex.account.Passport;
import com.obterex.account.R;

/**
 * The change password window: the new password must be long enough, and the re-entered one must
 * match.
 */
public class ChangePasswordWindow extends BaseWindow {
    public ChangePasswordWindow() {
        this(inflate(R.layout.fp__account_change_password));
    }

    private ChangePasswordWindow(View view) {
        super(view, WindowId.ChangePassword);
        final TextView oldPassword = (TextView) view.findViewById(R.id.fp__account_old_password_field);
        final TextView newPassword = (TextView) view.findViewById(R.id.fp__account_new_password_field);
        final TextView reEntered = (TextView) view.findViewById(R.id.fp__account_re_enter_new_password_field);
        view.findViewById(R.id.fp__account_change_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length check comes first, so a short new password shows the length error
                // even when the re-entered text differs.
                if (!checkPasswordLength(newPassword.getText().toString())) {
                    return;
                }
                // The old password is not checked here, so even an empty one reaches Passport.
                if (!newPassword.getText().toString().equals(reEntered.getText().toString())) {
                    showError(FPAController.INSTANCE.getActivity().getString(R.string.fp__account_error_password_not_match));
                    return;
                }
                Passport.changePassword(oldPassword.getText().toString(), newPassword.getText().toString());
            }
        });
    }
}
