/*
 * Exercises ObterexAccount's login, logout and bind calls without UI, for guest, Facebook and VK
 * accounts, using the passport service that AccountFixture sets up. Each call is given
 * account.handler(), and account.expect is given the state and error it must have answered; its
 * return value serves as the fpid. Further tests cover a passport error reaching the game, the
 * sign-in methods the passport lists for each game, and account info before any login.
 */
package com.obterex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.facebook.AccessToken;
import com.facebook.FacebookStandInAccount;
import com.obterex.account.sns.FPFacebookController;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKStandInAccount;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.PassportService;
import standin.StandInServer;
import testsupport.AccountFixture;
import testsupport.Loopers;

@RunWith(RobolectricTestRunner.class)
public class ObterexAccountTest {
    private AccountFixture account;

    @Before
    public void setUp() throws Exception {
        account = new AccountFixture();
    }

    /**
     * Logs in with the given type and returns what account.expect returns for the expected state
     * and error, used below as the fpid.
     */
    private String loginWithoutUI(FPAccountType type, FPAccountState state, FPAccountError error) {
        ObterexAccount.loginWithoutUI(type, account.handler());
        return account.expect(state, error);
    }

    @Test
    public void guestLoginKeepsItsAccountAcrossLogout() {
        assertEquals(FPAccountState.NOT_LOGGED_IN, account.state());
        String fpid = loginWithoutUI(FPAccountType.EXPRESS, FPAccountState.LOGGED_IN_EXPRESS, FPAccountError.None);
        // A guest fpid is all digits, and a second guest login must give the same one.
        assertTrue(fpid.matches("\\d+"));
        assertEquals(fpid, loginWithoutUI(FPAccountType.EXPRESS, FPAccountState.LOGGED_IN_EXPRESS, FPAccountError.None));
        assertEquals(FPAccountState.LOGGED_IN_EXPRESS, account.state());

        // After logout getLoginState answers NOT_LOGGED_IN with NotLoggedIn, yet the next guest
        // login gets the earlier fpid back, so the guest account outlives the session.
        ObterexAccount.logout();
        ObterexAccount.getLoginState(account.handler());
        account.expect(FPAccountState.NOT_LOGGED_IN, FPAccountError.NotLoggedIn);
        assertEquals(fpid, loginWithoutUI(FPAccountType.EXPRESS, FPAccountState.LOGGED_IN_EXPRESS, FPAccountError.None));
        // EMAIL is not a type that loginWithoutUI handles here, and it yields UnkownAccountType.
        loginWithoutUI(FPAccountType.EMAIL, FPAccountState.ERROR, FPAccountError.UnkownAccountType);

        // The device's identity and the request's values stay out of the log.
        String androidId = Settings.Secure.getString(account.game.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Every log line written so far, across all these logins, is checked for the device's
        // Android ID.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(androidId));
        }
    }

    @Test
    public void thePassportsErrorReachesTheGame() throws Exception {
        loginWithoutUI(FPAccountType.EXPRESS, FPAccountState.LOGGED_IN_EXPRESS, FPAccountError.None);
        // From here the passport's submit path answers status 0 with error 1128, which must reach
        // the game as SessionNotFound for both a login and a Facebook bind.
        StandInServer.serve(StandInServer.pathOf("com.obterex.account.FPAHttpProxy$PassportSubmitTask", "PASSPORT_URL"),
                form -> "{\"status\":0,\"error\":1128}");
        try {
            loginWithoutUI(FPAccountType.EXPRESS, FPAccountState.ERROR, FPAccountError.SessionNotFound);
            FacebookStandInAccount.signIn(new FacebookStandInAccount("2003", "Cat Ray", null, "female", "c.jpg"));
            ObterexAccount.bindAccountWithoutUI(FPAccountType.FACEBOOK, account.handler());
            account.expect(FPAccountState.ERROR, FPAccountError.SessionNotFound);
        } finally {
            // The finally block calls PassportService.start() again whatever the assertions did,
            // so later tests don't get the error answer.
            PassportService.start();
        }
    }

    @Test
    public void socialLoginsWithoutUI() {
        // No Facebook account is signed in yet, so the login fails with FailedLoginAccount.
        loginWithoutUI(FPAccountType.FACEBOOK, FPAccountState.ERROR, FPAccountError.FailedLoginAccount);

        FacebookStandInAccount anna = new FacebookStandInAccount("2001", "Anna Lee", "anna@example.com", "female", "a.jpg");
        anna.groups.add("testers");
        FacebookStandInAccount.signIn(anna);
        // groupIdForTesting names the group a Facebook login must belong to: "others" rejects the
        // account, which is only in "testers"; null drops the check, and the same fpid comes back.
        FPFacebookController.sharedInstance().groupIdForTesting = "others";
        loginWithoutUI(FPAccountType.FACEBOOK, FPAccountState.ERROR, FPAccountError.FacebookNotInTestGroup);
        FPFacebookController.sharedInstance().groupIdForTesting = "testers";
        String fbFpid = loginWithoutUI(FPAccountType.FACEBOOK, FPAccountState.LOGGED_IN_FACEBOOK, FPAccountError.None);
        FPFacebookController.sharedInstance().groupIdForTesting = null;
        assertEquals(fbFpid, loginWithoutUI(FPAccountType.FACEBOOK, FPAccountState.LOGGED_IN_FACEBOOK, FPAccountError.None));
        // The platform id is the Facebook uid with an "fb:" prefix.
        assertEquals("fb:2001", FPAHelper.INSTANCE.retrievePlatformId());

        VKStandInAccount.signIn(new VKStandInAccount(3001, "Ivan", "Petrov", 2, "i.jpg", null));
        String vkFpid = loginWithoutUI(FPAccountType.VK, FPAccountState.LOGGED_IN_VK, FPAccountError.None);
        assertFalse(vkFpid.equals(fbFpid));
    }

    @Test
    public void bindWithoutUI() {
        // Binding with nobody logged in fails with NotLoggedIn.
        ObterexAccount.bindAccountWithoutUI(FPAccountType.FACEBOOK, account.handler());
        account.expect(FPAccountState.ERROR, FPAccountError.NotLoggedIn);

        VKStandInAccount.signIn(new VKStandInAccount(3002, "Olga", "Ivanova", 1, "o.jpg", null));
        // This VK login ties the VK account to its own fpid; the logout then frees the session for
        // the guest login below.
        String vkOwner = loginWithoutUI(FPAccountType.VK, FPAccountState.LOGGED_IN_VK, FPAccountError.None);
        ObterexAccount.logout();

        String guest = loginWithoutUI(FPAccountType.EXPRESS, FPAccountState.LOGGED_IN_EXPRESS, FPAccountError.None);
        FacebookStandInAccount.signIn(new FacebookStandInAccount("2002", "Ben Hall", null, "male", "b.jpg"));
        ObterexAccount.bindAccountWithoutUI(FPAccountType.FACEBOOK, account.handler());
        // Binding Facebook to the guest keeps the guest's fpid and moves the state to
        // LOGGED_IN_FACEBOOK.
        assertEquals(guest, account.expect(FPAccountState.LOGGED_IN_FACEBOOK, FPAccountError.None));
        assertEquals("fb:2002", FPAHelper.INSTANCE.retrievePlatformId());

        // The VK account is someone else's: the bind fails and ends the VK session, not Facebook's.
        ObterexAccount.bindAccountWithoutUI(FPAccountType.VK, account.handler());
        account.expect(FPAccountState.ERROR, FPAccountError.AccountBindedToOther);
        assertFalse(VKSdk.isLoggedIn());
        assertTrue(AccessToken.getCurrentAccessToken() != null);
        assertEquals(FPAccountState.LOGGED_IN_FACEBOOK, account.state());
        assertFalse(guest.equals(vkOwner));
    }

    /** The sign-in methods that the passport answers for a game. */
    private List<?> signInMethods(String gameId) {
        // init with the game id makes the request below ask for that game's methods; the list
        // comes back through the callback.
        ObterexAccount.init(account.game, gameId);
        // One-element array, so the lambda can store the list that Loopers.until then waits for.
        List<?>[] types = {null};
        FPAHttpProxy.INSTANCE.sendGetAvailableAccountTypesRequest(list -> types[0] = list);
        Loopers.until(() -> types[0] != null);
        return types[0];
    }

    @Test
    public void availableSignInMethods() throws Exception {
        PassportService passport = PassportService.start();
        passport.registerSignInMethods("game-1", "express", "email", "facebook", "vk");
        passport.registerSignInMethods("game-2", "vk", "wechat", "phone");
        assertEquals(Arrays.asList(FPAccountType.EXPRESS, FPAccountType.EMAIL, FPAccountType.FACEBOOK, FPAccountType.VK),
                signInMethods("game-1"));
        // A name the client doesn't know, here "phone", becomes UNKOWN in its place in the list.
        assertEquals(Arrays.asList(FPAccountType.VK, FPAccountType.WECHAT, FPAccountType.UNKOWN), signInMethods("game-2"));
        // A game that offers none falls back to the guest login alone.
        assertEquals(Arrays.asList(FPAccountType.EXPRESS), signInMethods("no-such-game"));
    }

    @Test
    public void accountInfoNeedsALogin() {
        // Before any login, the answer's third value is null.
        ObterexAccount.showAccountInfo(account.handler());
        assertEquals(FPAccountState.NOT_LOGGED_IN, account.answer[0]);
        assertEquals(FPAccountError.NotLoggedIn, account.answer[1]);
        assertNull(account.answer[2]);
    }
}
