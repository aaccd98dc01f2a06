/*
 * Drives ObterexAccountBridge's static calls, which answer native code through NativeGame, and
 * checks the JSON or text each answer carries for the pointer it was given. setUp builds an
 * AccountFixture and empties NativeGame.calls so that answers left by earlier tests cannot match.
 */
package com.obterex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookStandInAccount;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NativeGame;
import testsupport.AccountFixture;
import testsupport.Loopers;

@RunWith(RobolectricTestRunner.class)
public class ObterexAccountBridgeTest {
    @Before
    public void setUp() throws Exception {
        new AccountFixture();
        NativeGame.calls.clear();
    }

    /** What native code got for a callback with a pointer. */
    private static String nativeGot(String method, long pointer) {
        // Waits for an entry whose first element is the callback name and whose second is the
        // pointer in decimal, returns its third element, and removes the entry so a later check
        // with the same name and pointer can't reuse it.
        Loopers.until(() -> NativeGame.calls.stream().anyMatch(c -> c[0].equals(method) && c[1].equals(String.valueOf(pointer))));
        String[] call = NativeGame.calls.stream()
                .filter(c -> c[0].equals(method) && c[1].equals(String.valueOf(pointer))).findFirst().get();
        NativeGame.calls.remove(call);
        return call[2];
    }

    @Test
    public void loginCallsAnswerNativeCodeWithTheirJson() throws Exception {
        ObterexAccountBridge.showAccountInfo(1);
        JSONObject info = new JSONObject(nativeGot("onLoginResponse", 1));
        assertEquals(FPAccountState.NOT_LOGGED_IN.getIntValue(), info.getInt("state"));
        assertEquals(FPAccountError.NotLoggedIn.getIntValue(), info.getInt("errorCode"));

        // The first argument picks the account kind in these tests: 0 gives a guest login
        // (LOGGED_IN_EXPRESS), 1 uses the signed-in Facebook account.
        ObterexAccountBridge.loginWithoutUI(0, "game-1", 2);
        JSONObject login = new JSONObject(nativeGot("onLoginResponse", 2));
        assertEquals(FPAccountState.LOGGED_IN_EXPRESS.getIntValue(), login.getInt("state"));
        // getLoginState must report the same fpid and session key as the guest login just made.
        ObterexAccountBridge.getLoginState(3);
        JSONObject state = new JSONObject(nativeGot("onLoginResponse", 3));
        assertEquals(login.getString("fpid"), state.getString("fpid"));
        assertEquals(login.getString("sessionKey"), state.getString("sessionKey"));

        FacebookStandInAccount.signIn(new FacebookStandInAccount("2201", "Cai Wen", null, "male", "c.jpg"));
        // The extra argument names a test group the signed-in Facebook account does not belong to,
        // so the login fails with FacebookNotInTestGroup.
        ObterexAccountBridge.loginWithoutUI(1, "game-1", 4, "testers");
        assertEquals(FPAccountError.FacebookNotInTestGroup.getIntValue(),
                new JSONObject(nativeGot("onLoginResponse", 4)).getInt("errorCode"));
    }

    @Test
    public void facebookCallsAnswerNativeCode() throws Exception {
        FacebookStandInAccount.signIn(new FacebookStandInAccount("2202", "Dana Fox", "dana@example.com", "female", "d.jpg"));
        ObterexAccountBridge.loginWithoutUI(1, "game-1", 1);
        nativeGot("onLoginResponse", 1);
        assertTrue(ObterexAccountBridge.getIsLoggedIn());
        assertTrue(ObterexAccountBridge.hasFriendsPermission());
        // The login grants friends access but not publishing; askPublishPermission below reports
        // its grant as "true".
        assertFalse(ObterexAccountBridge.hasPublishPermission());

        ObterexAccountBridge.askPublishPermission(2);
        assertEquals("true", nativeGot("onAskPermissionResponse", 2));
        ObterexAccountBridge.getUserData(3);
        JSONObject user = new JSONObject(nativeGot("onGetUserDataResponse", 3));
        assertEquals("Dana Fox", user.getString("platformName"));
        assertEquals(ObterexFacebookService.getAccessToken(), user.getString("platformAccessToken"));
        ObterexAccountBridge.getGameFriends(4);
        // The account has no friends, so the friends answer is an empty string.
        assertEquals("", nativeGot("onGetFriendsResponse", 4));
        ObterexAccountBridge.publishOpenGraph("castles", "build", "castle", "My castle", "Built", "https://game.example", "c.jpg", true, 5);
        assertEquals("true", nativeGot("onShareResponse", 5));
        ObterexAccountBridge.sendRequest("2203", "Join me", 6);
        assertEquals("true", nativeGot("onRequestResponse", 6));
    }
}
