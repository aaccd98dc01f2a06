/*
 * Account hub window. It inflates its layout, registers as WindowId.UserCenter and wires the
 * logout, bind, switch, change-password, close and support controls. Navigation taps go to the
 * WindowManager singleton. Logout calls FPAController and then dismisses the window. Support tags
 * the Helpshift user with the FPID before opening the FAQs. reload(), run once by the constructor
 * after wiring, reads the logged-in state from FPAController to fill the bound-info label and to
 * decide whether the bind button shows.
 */
package com.obterex.account.views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obterex.account.FPAController;
import com.obterex.account.FPAHelper;
import com.obterex.account.FPAccountState;
import com.obterex.account.R;
import com.helpshift.Helpshift;

import java.util.HashMap;

public class UserCenterWindow extends BaseWindow {
    private Button closeBtn;
    private Button bindBtn;
    private Button switchBtn;
    private Button changePasswordBtn;
    private Button supportBtn;
    private Button fanpageBtn;
    private TextView logoutClickable;


    private TextView fpidField;
    private TextView boundInfoField;

    public UserCenterWindow() {
        // Delegates to the private constructor so the freshly inflated view can be handed to
        // BaseWindow first and then searched for widgets.
        this(inflate(R.layout.fp__account_user_center));
    }

    private UserCenterWindow(View view) {
        super(view, WindowId.UserCenter);

        closeBtn = (Button) view.findViewById(R.id.fp__account_close_button);
        bindBtn = (Button) view.findViewById(R.id.fp__account_bind_account_button);
        switchBtn = (Button) view.findViewById(R.id.fp__account_switch_account_button);
        changePasswordBtn = (Button) view.findViewById(R.id.fp__account_change_password_button);
        supportBtn = (Button) view.findViewById(R.id.fp__account_support_button);
        fanpageBtn = (Button) view.findViewById(R.id.fp__account_fanpage_button);
        logoutClickable = (TextView) view.findViewById(R.id.fp__account_logout_clickable);

        fpidField = (TextView) view.findViewById(R.id.fp__account_fpid);
        boundInfoField = (TextView) view.findViewById(R.id.fp__account_bound_info);

        //Avoid all-caps button text
        closeBtn.setTransformationMethod(null);
        bindBtn.setTransformationMethod(null);
        switchBtn.setTransformationMethod(null);
        changePasswordBtn.setTransformationMethod(null);
        supportBtn.setTransformationMethod(null);
        fanpageBtn.setTransformationMethod(null);

        logoutClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout runs through the controller before dismiss(), so the window closes only
                // after the logout call has returned.
                FPAController.INSTANCE.logoutFromAccountInfo();
                dismiss();
            }
        });

        bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowManager.getInstance().showBind();
            }
        });

        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowManager.getInstance().showSwitchAccount();
            }
        });

        changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowManager.getInstance().showChangePassword();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        supportBtn.setVisibility(View.VISIBLE);
        supportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The identifier is set before showFAQs so the Helpshift session opened next
                // carries the current FPID. The config map passes requireEmail as true.
                Helpshift.setUserIdentifier(FPAHelper.INSTANCE.retrieveFPID());
                HashMap config = new HashMap();
                config.put("requireEmail", true);
                Helpshift.showFAQs(FPAController.INSTANCE.getActivity(), config);
            }
        });

        reload();
    }

    @Override
    protected boolean canBeClosedByUser() {
        return true;
    }

    @Override
    public void reload() {
        logoutClickable.setVisibility(View.VISIBLE);

        // Matches "{" followed by any run of digits and "}", and writes the FPID back inside
        // braces so the pattern can match again on later reloads. For example, "ID: {}" with FPID
        // 12345 becomes "ID: {12345}", and a later reload with FPID 678 gives "ID: {678}". If an
        // FPID holds non-digits, the braced text no longer matches and later reloads leave it as
        // it is.
        fpidField.setText(fpidField.getText().toString().replaceAll("\\{\\d*\\}", "{" + FPAHelper.INSTANCE.retrieveFPID() + "}"));

        boundInfoField.setVisibility(View.VISIBLE);
        supportBtn.setVisibility(View.VISIBLE);
        // The state picks the label. An email login shows the stored email in parentheses, and
        // Facebook, VK and express logins show fixed labels. A state that matches no branch leaves
        // whatever text the label already had.
        FPAccountState state = FPAController.INSTANCE._getLoggedInState();
        if (state == FPAccountState.LOGGED_IN_EMAIL) {
            String email = FPAHelper.INSTANCE.retrieveEmail();
            boundInfoField.setText("(" + email + ")");
        } else if (state == FPAccountState.LOGGED_IN_FACEBOOK) {
            boundInfoField.setText("(Facebook)");
        }
        else if (state == FPAccountState.LOGGED_IN_VK) {
            boundInfoField.setText("(VK)");
        }
        else if (state == FPAccountState.LOGGED_IN_EXPRESS) {
            boundInfoField.setText("(Guest)");
        }
        else if(state == FPAccountState.LOGGED_IN_VK ) {
            boundInfoField.setText("VK");
        }

        // The bind button shows only for an express (guest) login. Every other state, null
        // included, hides it.
        if (state == FPAccountState.LOGGED_IN_EXPRESS)
            bindBtn.setVisibility(View.VISIBLE);
        else
            bindBtn.setVisibility(View.GONE);
    }

}
