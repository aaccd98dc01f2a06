package com.obterex.account.views;

import android.app.Activity;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obterex.account.FPAController;
import com.obterex.account.R;

/**
 * One of the account's windows: its view under a back button (the fp__account_back_button layout),
 * which returns to the window below. WindowManager shows it.
 */
public abstract class BaseWindow {
    private static final int MIN_PASSWORD_LENGTH = 6;

    private final WindowId windowId;
    private final LinearLayout root;
    private final View backBar;

    protected BaseWindow(View view, WindowId windowId) {
        this.windowId = windowId;
        Activity activity = FPAController.INSTANCE.getActivity();
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        backBar = LayoutInflater.from(activity).inflate(R.layout.fp__account_back_button, root, false);
        backBar.findViewById(R.id.com_obterex_sdk_account_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.getInstance().back();
            }
        });
        root.addView(backBar);
        // A view that is still in another layout leaves it.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        root.addView(view);
    }

    /** A window's own view of a layout, inflated for the current activity. */
    protected static View inflate(int layout) {
        return LayoutInflater.from(FPAController.INSTANCE.getActivity()).inflate(layout, null);
    }

    public WindowId getWindowId() {
        return windowId;
    }

    View getRoot() {
        return root;
    }

    void setBackVisible(boolean visible) {
        backBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Refreshes what the window shows from the account's state. */
    public void reload() {
    }

    /** Whether the back key may close this window when it is the only one. */
    protected boolean canBeClosedByUser() {
        return false;
    }

    /** Shows a failure to the user; windows with views for it override this. */
    protected void showError(String message) {
        Toast.makeText(FPAController.INSTANCE.getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /** Whether the text has the form of an e-mail address; shows the error if not. */
    protected boolean checkEmail(String email) {
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return true;
        }
        showError(FPAController.INSTANCE.getActivity().getString(R.string.fp__account_error_invalid_email));
        return false;
    }

    /** Whether a password to be set is long enough; shows the error if not. */
    protected boolean checkPasswordLength(String password) {
        if (password.length() >= MIN_PASSWORD_LENGTH) {
            return true;
        }
        showError(FPAController.INSTANCE.getActivity().getString(R.string.fp__account_error_min_password_len));
        return false;
    }

    /** Closes all the windows. */
    public void dismiss() {
        WindowManager.getInstance().dismiss();
    }
}
