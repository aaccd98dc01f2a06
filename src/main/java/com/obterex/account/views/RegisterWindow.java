/*
 * Checks an e-mail and a new password, then passes both to Passport.register; the confirmation
 * field is only compared here and never sent. Errors appear as toasts through the base window's
 * showError.
 */
package com.obterex.account.views;

import android.view.View;
import android.widget.TextView;

import com.obterex.account.FPAController;
import com.obterex.account.Passport;
import com.obterex.account.R;

/**
 * The register window: the e-mail must be an address, and the password long enough and matched by
 * its confirmation.
 */
public class RegisterWindow extends BaseWindow {
    public RegisterWindow() {
        this(inflate(R.layout.fp__account_register));
    }

    private RegisterWindow(View view) {
        super(view, WindowId.Register);
        final TextView email = (TextView) view.findViewById(R.id.fp__account_email_field);
        final TextView password = (TextView) view.findViewById(R.id.fp__account_password_field);
        final TextView confirm = (TextView) view.findViewById(R.id.fp__account_confirm_password_field);
        view.findViewById(R.id.fp__account_register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: the e-mail's form, then the password length, then the
                // match. The first failure is the only error shown; for example, a five-character
                // password that matches its confirmation still stops at the length check.
                if (!checkEmail(email.getText().toString()) || !checkPasswordLength(password.getText().toString())) {
                    return;
                }
                if (!password.getText().toString().equals(confirm.getText().toString())) {
                    showError(FPAController.INSTANCE.getActivity().getString(R.string.fp__account_error_password_not_match));
                    return;
                }
                Passport.register(email.getText().toString(), password.getText().toString());
            }
        });
    }
}
