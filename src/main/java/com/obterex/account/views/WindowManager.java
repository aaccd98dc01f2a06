/*
 * A single shared manager keeps the account windows as a stack, with the top window as the content
 * of one dialog. Showing a window pushes a new instance and redisplays; back pops, reloads the new
 * top and redisplays. An empty stack closes the dialog and tells FPAController. Passport's answers
 * arrive through the on-methods, which toast, send errors to the top window, or pop windows. The
 * dialog is created on the first display and dropped on close, so a later show builds a fresh one.
 */
package com.obterex.account.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.obterex.account.FPAController;
import com.obterex.account.FPAHelper;
import com.obterex.account.FPAccountError;
import com.obterex.account.FPAccountState;
import com.obterex.account.R;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps a stack of the account's windows over FPAController's activity, in one dialog that shows the
 * top one, and takes Passport's answers to them.
 */
public class WindowManager {
    private static WindowManager instance;

    /**
     * The deque's head is the window on screen; push, pop and peek all work on the head.
     */
    private final Deque<BaseWindow> stack = new ArrayDeque<BaseWindow>();
    private Dialog dialog;

    public static WindowManager getInstance() {
        if (instance == null) {
            instance = new WindowManager();
        }
        return instance;
    }

    private static Activity activity() {
        return FPAController.INSTANCE.getActivity();
    }

    private static String describe(FPAccountError error) {
        return activity().getString(R.string.fp__account_error_occurred) + " " + error + " (" + error.getIntValue() + ")";
    }

    private static void toast(int message) {
        Toast.makeText(activity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Each call builds a fresh window with newly inflated views, so showing the same id twice
     * stacks two separate instances. Any id not listed, UserCenter among them, gets a
     * UserCenterWindow.
     */
    private BaseWindow create(WindowId id) {
        switch (id) {
            case MainLogin: return new MainLoginWindow();
            case EmailLogin: return new EmailLoginWindow();
            case Register: return new RegisterWindow();
            case ResetPassword: return new ResetPasswordWindow();
            case ChangePassword: return new ChangePasswordWindow();
            case SwitchAccount: return new SwitchAccountWindow();
            case BindAccount: return new BindAccountWindow();
            case BindAccountWithEmail: return new BindAccountWithEmailWindow();
            default: return new UserCenterWindow();
        }
    }

    public void showWindow(WindowId id) {
        stack.push(create(id));
        display();
    }

    public void showBind() {
        showWindow(WindowId.BindAccount);
    }

    public void showSwitchAccount() {
        showWindow(WindowId.SwitchAccount);
    }

    public void showChangePassword() {
        showWindow(WindowId.ChangePassword);
    }

    /**
     * Scans the whole stack, not just the top, so this is true while the user center sits under
     * other windows.
     */
    public boolean isUserCenterInStack() {
        for (BaseWindow window : stack) {
            if (window.getWindowId() == WindowId.UserCenter) {
                return true;
            }
        }
        return false;
    }

    private void display() {
        // The dialog cannot be cancelled, so the back key is handled only by the listener below.
        // The dialog is reused while windows are pushed and popped.
        if (dialog == null) {
            dialog = new Dialog(activity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                    // Back key-down events are consumed without acting, so each press acts once,
                    // on key-up; other keys pass through unhandled.
                    if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                    // With more than one window, the back key pops; a single window closes only if
                    // it allows it, otherwise the press is swallowed.
                    if (stack.size() > 1) {
                        back();
                    } else if (!stack.isEmpty() && stack.peek().canBeClosedByUser()) {
                        dismiss();
                    }
                    return true;
                }
            });
        }
        BaseWindow top = stack.peek();
        top.setBackVisible(stack.size() > 1);
        dialog.setContentView(top.getRoot());
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /** Returns to the window below, or closes the last one. */
    public void back() {
        stack.pop();
        showTop();
    }

    /** Shows the window now on top, reloaded, or closes the windows when none is left. */
    private void showTop() {
        if (stack.isEmpty()) {
            dismiss();
        } else {
            // Lets the window below refresh from account state that changed while it was covered,
            // for example after a bind.
            stack.peek().reload();
            display();
        }
    }

    /** The user closes the windows. */
    public void dismiss() {
        // closeAll runs first, so FPAController is notified with an empty stack and no dialog.
        closeAll();
        FPAController.INSTANCE.onWindowsClosed();
    }

    private void closeAll() {
        stack.clear();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /** Logs out and opens the main login in place of the windows. */
    void switchAccount() {
        FPAController.INSTANCE.logoutFromAccountInfo();
        closeAll();
        showWindow(WindowId.MainLogin);
    }

    private void showError(String message) {
        // With no window open, errors fall back to a toast; otherwise the top window's showError
        // decides, inline where it is overridden and a toast in the base window.
        if (stack.isEmpty()) {
            Toast.makeText(activity(), message, Toast.LENGTH_LONG).show();
        } else {
            stack.peek().showError(message);
        }
    }

    // Passport's answers

    /** The windows close; FPAController.onLoggedIn then answers. */
    public void onLoginSuccess() {
        // closeAll, not dismiss, so FPAController.onWindowsClosed is not called for a login.
        toast(R.string.fp__account_login_success);
        closeAll();
    }

    public void onLoginError(FPAccountError error) {
        showError(describe(error));
    }

    /**
     * Keeps the bound account when the fpid is the current one and returns below the bind windows;
     * another fpid means the account belongs to someone else.
     */
    public void onBindAccountSuccess(String fpid, String sessionKey, long sessionExpireIn, String email, String uid) {
        if (fpid == null || !fpid.equals(FPAHelper.INSTANCE.retrieveFPID())) {
            onBindAccountError(FPAccountError.AccountBindedToOther);
            return;
        }
        FPAController.INSTANCE.onBound(fpid, sessionKey, sessionExpireIn, email, uid);
        // The state is read after onBound, so the toast names the login kind in effect then:
        // Facebook, VK, or e-mail for any other state.
        FPAccountState state = FPAController.INSTANCE._getLoggedInState();
        toast(state == FPAccountState.LOGGED_IN_FACEBOOK ? R.string.fp__account_bind_facebook_success
                : state == FPAccountState.LOGGED_IN_VK ? R.string.fp__account_bind_vk_success
                : R.string.fp__account_bind_email_success);
        // Pops every bind window stacked on top, for example turning user center, bind, bind with
        // e-mail into user center, which showTop then reloads.
        while (!stack.isEmpty() && (stack.peek().getWindowId() == WindowId.BindAccount
                || stack.peek().getWindowId() == WindowId.BindAccountWithEmail)) {
            stack.pop();
        }
        showTop();
    }

    public void onBindAccountError(FPAccountError error) {
        showError(describe(error));
    }

    public void onChangePasswordPending(String fpid) {
        toast(R.string.fp__account_change_password_changed);
        back();
    }

    public void onChangePasswordError(FPAccountError error) {
        showError(describe(error));
    }

    public void onResetPasswordPending(String fpid) {
        // The instanceof check skips the update when the user has already left the reset window
        // before the answer arrives.
        if (!stack.isEmpty() && stack.peek() instanceof ResetPasswordWindow) {
            ((ResetPasswordWindow) stack.peek()).showSent();
        }
    }

    public void onResetPasswordError(FPAccountError error) {
        showError(describe(error));
    }
}
