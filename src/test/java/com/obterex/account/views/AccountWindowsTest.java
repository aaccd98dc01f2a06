/*
 * Exercises the account windows end to end: registration, e-mail and guest login, Facebook and VK
 * login and binding, password reset and change, account switching and logout. Tests drive the UI
 * through AccountFixture, which opens windows through ObterexAccount, clicks and reads views by
 * id, and waits on the handler's answer with expect, which returns the account id. Results are
 * checked through toasts, the failure-reason views inside windows, counts of shown dialogs and the
 * account state. Each test gets a new fixture, and every open window is dismissed after it so the
 * next test starts with none.
 */
package com.obterex.account.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookStandInAccount;
import com.obterex.account.FPAccountError;
import com.obterex.account.FPAccountState;
import com.obterex.account.FPAccountType;
import com.obterex.account.ObterexAccount;
import com.obterex.account.R;
import com.vk.sdk.VKStandInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AccountFixture;
import testsupport.Loopers;

@RunWith(RobolectricTestRunner.class)
public class AccountWindowsTest {
    /**
     * Holds the game activity, the handler passed to ObterexAccount and the answer array that
     * handler fills.
     */
    private AccountFixture account;

    @Before
    public void setUp() throws Exception {
        account = new AccountFixture();
    }

    @After
    public void closeWindows() {
        WindowManager.getInstance().dismiss();
    }

    private void type(int id, String text) {
        ((TextView) account.view(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) account.view(id)).getText().toString();
    }

    /** Waits for a toast that holds a text. */
    private static void toasted(String text) {
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // failing on a null text.
        Loopers.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text));
    }

    /**
     * Fills the register form with the same password in both fields and returns the id given for
     * the new e-mail account.
     */
    private String register(String email, String password) {
        ObterexAccount.login(account.handler());
        account.click(R.id.fp__account_register_clickable);
        type(R.id.fp__account_email_field, email);
        type(R.id.fp__account_password_field, password);
        type(R.id.fp__account_confirm_password_field, password);
        account.click(R.id.fp__account_register_button);
        return account.expect(FPAccountState.LOGGED_IN_EMAIL, FPAccountError.None);
    }

    /**
     * Clicks a button that must refuse the form: the message shows (as a toast, or in the window's
     * reason view) and no request is sent, so no wait dialog is shown.
     */
    private void refused(int button, int reasonView, int message) {
        // Counting shown dialogs before the click lets the last assert prove no wait dialog
        // opened, which means no request went out.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Clearing toasts first stops an older toast from matching the expected message.
        ShadowToast.reset();
        account.click(button);
        // A reasonView of 0 means the refusal is a toast; the text is read at once, with no looper
        // wait, so the refusal must happen during the click.
        String shown = reasonView == 0 ? ShadowToast.getTextOfLatestToast() : text(reasonView);
        assertEquals(account.game.getString(message), shown);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    private void guestLogin() {
        ObterexAccount.login(account.handler());
        account.click(R.id.fp__account_express_login_button);
        account.expect(FPAccountState.LOGGED_IN_EXPRESS, FPAccountError.None);
    }

    @Test
    public void loginWindows() {
        guestLogin();
        // Asking to log in while a guest session exists answers LOGGED_IN_EXPRESS right away, with
        // no click in the window.
        ObterexAccount.login(account.handler());
        assertEquals(FPAccountState.LOGGED_IN_EXPRESS, account.answer[0]);
        ObterexAccount.logout();

        // The Facebook account is signed in before the window opens so the large Facebook button
        // has an account to log in with.
        FacebookStandInAccount.signIn(new FacebookStandInAccount("2101", "Anna Lee", "anna@example.com", "female", "a.jpg"));
        ObterexAccount.login(account.handler());
        account.click(R.id.fp__account_fb_large_login_button);
        account.expect(FPAccountState.LOGGED_IN_FACEBOOK, FPAccountError.None);
        ObterexAccount.logout();

        ObterexAccount.login(account.handler());
        account.click(R.id.fp__account_register_clickable);
        type(R.id.fp__account_email_field, "kim@example.com");
        type(R.id.fp__account_password_field, "secret1");
        // The two password fields differ, so the form refuses with a toast; fixing the confirm
        // field alone lets the same form register.
        type(R.id.fp__account_confirm_password_field, "secret2");
        account.click(R.id.fp__account_register_button);
        toasted("The passwords do not match.");
        type(R.id.fp__account_confirm_password_field, "secret1");
        account.click(R.id.fp__account_register_button);
        String fpid = account.expect(FPAccountState.LOGGED_IN_EMAIL, FPAccountError.None);
        ObterexAccount.logout();
        assertEquals(FPAccountState.NOT_LOGGED_IN, account.state());

        ObterexAccount.login(account.handler());
        account.click(R.id.fp__account_email_login_clickable);
        type(R.id.fp__account_email_field, "kim@example.com");
        type(R.id.fp__account_password_field, "wrong");
        account.click(R.id.fp__account_email_login_button);
        // A wrong password toasts the error name with its code and leaves the state at
        // NOT_LOGGED_IN.
        toasted("WrongPassword (1105)");
        assertEquals(FPAccountState.NOT_LOGGED_IN, account.state());
        type(R.id.fp__account_password_field, "secret1");
        account.click(R.id.fp__account_email_login_button);
        // Logging back in with the right password returns the same id the registration gave.
        assertEquals(fpid, account.expect(FPAccountState.LOGGED_IN_EMAIL, FPAccountError.None));
    }

    @Test
    public void formsRefuseAMalformedEmailAndAShortPassword() {
        ObterexAccount.login(account.handler());
        account.click(R.id.fp__account_register_clickable);
        type(R.id.fp__account_password_field, "secret1");
        type(R.id.fp__account_confirm_password_field, "secret1");
        // Here the e-mail field is still empty; the next two checks show an address without a dot
        // after "@" and a five-character password are also refused.
        refused(R.id.fp__account_register_button, 0, R.string.fp__account_error_invalid_email);
        type(R.id.fp__account_email_field, "kim@example");
        refused(R.id.fp__account_register_button, 0, R.string.fp__account_error_invalid_email);
        type(R.id.fp__account_email_field, "kim@example.com");
        type(R.id.fp__account_password_field, "12345");
        type(R.id.fp__account_confirm_password_field, "12345");
        refused(R.id.fp__account_register_button, 0, R.string.fp__account_error_min_password_len);

        // Back returns to the first login window so the e-mail login form can be opened from it.
        account.click(R.id.com_obterex_sdk_account_back_button);
        account.click(R.id.fp__account_email_login_clickable);
        type(R.id.fp__account_email_field, "kim.example.com");
        type(R.id.fp__account_password_field, "secret1");
        refused(R.id.fp__account_email_login_button, 0, R.string.fp__account_error_invalid_email);
        account.click(R.id.fp__account_reset_password_clickable);
        // The reset form's own e-mail field was never filled, and its refusal appears in the
        // window's failure-reason view, not as a toast.
        refused(R.id.fp__account_reset_button, R.id.fp__account_reset_failed_reason, R.string.fp__account_error_invalid_email);
        WindowManager.getInstance().dismiss();

        guestLogin();
        ObterexAccount.showAccountInfo(account.handler());
        // From the user center of a guest account, the bind window leads to the bind-by-e-mail
        // form, which shows its refusals in its own reason view.
        account.click(R.id.fp__account_bind_account_button);
        account.click(R.id.fp__account_bind_email_clickable);
        type(R.id.fp__account_password_field, "secret1");
        refused(R.id.fp__account_bind_with_email_button, R.id.fp__account_bind_failed_reason, R.string.fp__account_error_invalid_email);
        type(R.id.fp__account_email_field, "kim@example.com");
        type(R.id.fp__account_password_field, "12345");
        refused(R.id.fp__account_bind_with_email_button, R.id.fp__account_bind_failed_reason, R.string.fp__account_error_min_password_len);

        // Two backs lead from the e-mail bind form to the user center, where the change-password
        // window is opened.
        account.click(R.id.com_obterex_sdk_account_back_button);
        account.click(R.id.com_obterex_sdk_account_back_button);
        account.click(R.id.fp__account_change_password_button);
        type(R.id.fp__account_new_password_field, "12345");
        type(R.id.fp__account_re_enter_new_password_field, "12345");
        refused(R.id.fp__account_change_password_button, 0, R.string.fp__account_error_min_password_len);

        // Logged out meanwhile: the change is not sent, and its wait dialog goes.
        ObterexAccount.logout();
        type(R.id.fp__account_new_password_field, "secret2");
        type(R.id.fp__account_re_enter_new_password_field, "secret2");
        account.click(R.id.fp__account_change_password_button);
        toasted("Login required");
        // The latest dialog is the wait dialog shown for the change request, and it must be closed
        // once the request fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void resetPasswordWindow() {
        register("lee@example.com", "secret1");
        ObterexAccount.logout();
        ObterexAccount.login(account.handler());
        account.click(R.id.fp__account_email_login_clickable);
        account.click(R.id.fp__account_reset_password_clickable);
        type(R.id.fp__account_reset_email_field, "nobody@example.com");
        account.click(R.id.fp__account_reset_button);
        // An unknown address makes the failure-reason view visible with the error name.
        Loopers.until(() -> account.view(R.id.fp__account_reset_failed_reason).getVisibility() == View.VISIBLE);
        assertTrue(text(R.id.fp__account_reset_failed_reason).contains("EmailNotFound"));

        type(R.id.fp__account_reset_email_field, "lee@example.com");
        account.click(R.id.fp__account_reset_button);
        Loopers.until(() -> account.view(R.id.fp__account_reset_result).getVisibility() == View.VISIBLE);
        // A later success shows the result view and hides the failure reason left by the previous
        // attempt.
        assertEquals(View.GONE, account.view(R.id.fp__account_reset_failed_reason).getVisibility());
    }

    @Test
    public void userCenterBindsFacebookAndVk() {
        guestLogin();
        // The user center opened with these three extra strings shows a guest account as
        // "(Guest)".
        ObterexAccount.showAccountInfo("s1", "u1", "3", account.handler());
        assertEquals("(Guest)", text(R.id.fp__account_bound_info));
        account.click(R.id.fp__account_bind_account_button);
        FacebookStandInAccount.signIn(new FacebookStandInAccount("2102", "Ben Hall", null, "male", "b.jpg"));
        account.click(R.id.fp__account_bind_fb_large_button);
        toasted("Your Facebook account was bound.");
        // After Facebook binding the bind button is hidden and the bound info reads "(Facebook)";
        // closing the window answers the handler as a Facebook login.
        assertEquals(View.GONE, account.view(R.id.fp__account_bind_account_button).getVisibility());
        assertEquals("(Facebook)", text(R.id.fp__account_bound_info));
        account.click(R.id.fp__account_close_button);
        account.expect(FPAccountState.LOGGED_IN_FACEBOOK, FPAccountError.None);
        assertEquals(FPAccountState.LOGGED_IN_FACEBOOK, account.state());

        ObterexAccount.logout();
        // Logging in with VK account 3101 without UI gives it an account of its own, so a guest
        // binding that same VK account later fails with AccountBindedToOther and stays a guest.
        VKStandInAccount.signIn(new VKStandInAccount(3101, "Ivan", "Petrov", 2, "i.jpg", null));
        ObterexAccount.loginWithoutUI(FPAccountType.VK, account.handler());
        account.expect(FPAccountState.LOGGED_IN_VK, FPAccountError.None);
        ObterexAccount.logout();
        guestLogin();
        ObterexAccount.showAccountInfo(account.handler());
        account.click(R.id.fp__account_bind_account_button);
        account.click(R.id.fp__account_bind_vk_large_button);
        toasted("AccountBindedToOther (2201)");
        assertEquals(FPAccountState.LOGGED_IN_EXPRESS, account.state());

        // A different VK account, 3102, has no account yet, so binding it to the guest succeeds.
        VKStandInAccount.signIn(new VKStandInAccount(3102, "Olga", "Ivanova", 1, "o.jpg", null));
        account.click(R.id.fp__account_bind_vk_large_button);
        toasted("Your VK account was bound.");
        assertEquals("(VK)", text(R.id.fp__account_bound_info));
        account.click(R.id.fp__account_close_button);
        account.expect(FPAccountState.LOGGED_IN_VK, FPAccountError.None);
    }

    @Test
    public void windowsShowTheAccountOnTheGamesNewActivity() throws Exception {
        guestLogin();
        // answer[2] holds the id the guest login returned.
        String first = (String) account.answer[2];
        ObterexAccount.showAccountInfo(account.handler());
        account.click(R.id.fp__account_bind_account_button);
        assertEquals("ID: " + first, text(R.id.fp__account_fpid));
        WindowManager.getInstance().dismiss();

        // The game comes back on a new activity, on a device whose app data was cleared.
        account.game.getSharedPreferences("fp__account", Context.MODE_PRIVATE).edit().clear().commit();
        account = new AccountFixture();
        guestLogin();
        String second = (String) account.answer[2];
        ObterexAccount.showAccountInfo(account.handler());
        // Both windows must be built on the new activity and show the new id, not the first
        // activity and its id.
        assertSame(account.game, account.view(R.id.fp__account_fpid).getContext());
        account.click(R.id.fp__account_bind_account_button);
        assertSame(account.game, account.view(R.id.fp__account_fpid).getContext());
        assertEquals("ID: " + second, text(R.id.fp__account_fpid));
    }

    @Test
    public void bindEmailWindowShowsTheFailureInItsViews() {
        register("taken@example.com", "secret1");
        ObterexAccount.logout();
        guestLogin();
        ObterexAccount.showAccountInfo(account.handler());
        account.click(R.id.fp__account_bind_account_button);
        account.click(R.id.fp__account_bind_email_clickable);
        type(R.id.fp__account_email_field, "taken@example.com");
        type(R.id.fp__account_password_field, "secret2");
        account.click(R.id.fp__account_bind_with_email_button);
        Loopers.until(() -> account.view(R.id.fp__account_bind_failed_reason).getVisibility() == View.VISIBLE);
        // Binding an e-mail that already has an account fails with EmailExisted, shown in the bind
        // window's failure view.
        assertTrue(text(R.id.fp__account_bind_failed_reason).contains("EmailExisted (1107)"));

        type(R.id.fp__account_email_field, "guest@example.com");
        account.click(R.id.fp__account_bind_with_email_button);
        toasted("Your e-mail was bound.");
        assertEquals("(guest@example.com)", text(R.id.fp__account_bound_info));
        // Binding a free e-mail turns the guest account into an e-mail account.
        assertEquals(FPAccountState.LOGGED_IN_EMAIL, account.state());
    }

    @Test
    public void userCenterChangesPasswordSwitchesAndLogsOut() {
        String fpid = register("max@example.com", "secret1");
        ObterexAccount.showAccountInfo(account.handler());
        // The user center shows the account id wrapped in braces, and the support dialog's message
        // carries it as the support id.
        assertTrue(text(R.id.fp__account_fpid).contains("{" + fpid + "}"));
        account.click(R.id.fp__account_support_button);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Support ID: " + fpid));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        account.click(R.id.fp__account_change_password_button);
        type(R.id.fp__account_old_password_field, "wrong");
        type(R.id.fp__account_new_password_field, "secret2");
        type(R.id.fp__account_re_enter_new_password_field, "secret2");
        account.click(R.id.fp__account_change_password_button);
        // A wrong old password is refused with WrongPassword; with the right one the change
        // succeeds and the session stays an e-mail login.
        toasted("WrongPassword (1105)");
        type(R.id.fp__account_old_password_field, "secret1");
        account.click(R.id.fp__account_change_password_button);
        toasted("Your password was changed.");
        assertEquals(FPAccountState.LOGGED_IN_EMAIL, account.state());

        account.click(R.id.fp__account_switch_account_button);
        account.click(R.id.fp__account_confirm_switch_button);
        // Confirming the switch logs the account out and leaves the login window open, so its
        // guest button can be clicked next.
        assertEquals(FPAccountState.NOT_LOGGED_IN, account.state());
        account.click(R.id.fp__account_express_login_button);
        account.expect(FPAccountState.LOGGED_IN_EXPRESS, FPAccountError.None);

        ObterexAccount.showAccountInfo(account.handler());
        account.click(R.id.fp__account_logout_clickable);
        // Logging out from the user center answers LOGOUT to the handler, after which the state
        // reads NOT_LOGGED_IN.
        account.expect(FPAccountState.LOGOUT, FPAccountError.None);
        assertEquals(FPAccountState.NOT_LOGGED_IN, account.state());
    }
}
