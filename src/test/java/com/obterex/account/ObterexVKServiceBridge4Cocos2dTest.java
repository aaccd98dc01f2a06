/*
 * Drives the VK bridge that the Cocos2d side calls and checks what reaches native code through
 * NativeGame.calls: user data and friends as JSON, share results as "true" or "false", and empty
 * strings when there is no session or no friends. setUp gives each test a set-up activity, a
 * signed-out VK account and a freshly initialised controller. The login helper then signs an
 * account in on both the device and the SDK. Each answer is matched by method name and must carry
 * back the pointer passed in, and user-data and friends requests with pointer 0 are never
 * answered.
 */
package com.obterex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.Base64;

import com.obterex.account.sns.FPVKController;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKStandInAccount;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import example.GameActivity;
import standin.NativeGame;
import testsupport.Loopers;

@RunWith(RobolectricTestRunner.class)
public class ObterexVKServiceBridge4Cocos2dTest {
    /**
     * Base64 text that the share tests decode and write to a temporary file, so the share calls
     * have a real image path to read.
     */
    private static final String GIF = "R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Account the tests sign in with; tests fill its friends list and read its wall and messages
     * lists to see what the calls did.
     */
    private VKStandInAccount ivan;

    @Before
    public void setUp() {
        // FPAHelper and the VK controller are both initialised with this activity, and
        // NativeGame.calls is emptied so nativeGot cannot match an answer left over from an
        // earlier test.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        FPAHelper.INSTANCE.init(game);
        VKStandInAccount.signOut();
        new FPVKController().init(game);
        NativeGame.calls.clear();
        // Gender code 2 comes back as "male" in the user JSON, as the first test asserts.
        ivan = new VKStandInAccount(42, "Ivan", "Petrov", 2, "https://vk.example/ivan.jpg", "ivan@example.com");
    }

    /**
     * Signs the account in on the device, then in the SDK, and keeps its platform id as the account
     * code does.
     */
    private void login(VKStandInAccount account) {
        VKStandInAccount.signIn(account);
        final String[] uid = {null};
        // The one-element array lets the callback hand its result out of the lambda; a refused
        // login stores "refused", so the wait below still ends rather than polling forever.
        FPVKController.sharedInstance().login((success, userId, email, token) -> uid[0] = success ? userId : "refused");
        Loopers.until(() -> uid[0] != null);
        // The session is keyed by "vk:" plus the id the controller returned, so for ivan the
        // stored id is "vk:42".
        FPAHelper.INSTANCE.storeSession("100001", "key", 0, null, "vk:" + uid[0]);
    }

    /** What native code got for a callback. */
    private static String nativeGot(String method, long pointer) {
        // Takes the first recorded call with this method name and removes it, so a second request
        // for the same method waits for its own answer; field 1 must be the pointer as text and
        // field 2 is the payload returned.
        Loopers.until(() -> NativeGame.calls.stream().anyMatch(c -> c[0].equals(method)));
        String[] call = NativeGame.calls.stream().filter(c -> c[0].equals(method)).findFirst().get();
        NativeGame.calls.remove(call);
        assertEquals(String.valueOf(pointer), call[1]);
        return call[2];
    }

    @Test
    public void userDataAndFriendsReachNativeCode() throws Exception {
        // With no session both requests are still answered, each with an empty string rather than
        // JSON.
        assertFalse(ObterexVKServiceBridge4Cocos2d.getIsLoggedIn());
        ObterexVKServiceBridge4Cocos2d.getUserData(7);
        assertEquals("", nativeGot("onGetUserDataResponse", 7));
        ObterexVKServiceBridge4Cocos2d.getGameFriends(8);
        assertEquals("", nativeGot("onGetFriendsResponse", 8));

        // Friends must be on the account before login, since the friends answer is read from the
        // signed-in account.
        ivan.friends.add(new VKStandInAccount(43, "Olga", "Ivanova", 1, "o.jpg", null));
        ivan.friends.add(new VKStandInAccount(44, "Sasha", "Smirnov", 0, "s.jpg", null));
        login(ivan);
        assertTrue(ObterexVKServiceBridge4Cocos2d.getIsLoggedIn());

        ObterexVKServiceBridge4Cocos2d.getUserData(7);
        JSONObject user = new JSONObject(nativeGot("onGetUserDataResponse", 7));
        assertEquals("42", user.getString("platformId"));
        assertEquals("Ivan Petrov", user.getString("platformName"));
        assertEquals("https://vk.example/ivan.jpg", user.getString("platformPic"));
        assertEquals("male", user.getString("platformGender"));
        assertEquals(VKSdk.getAccessToken().accessToken, user.getString("platformAccessToken"));

        ObterexVKServiceBridge4Cocos2d.getGameFriends(8);
        JSONArray friends = new JSONArray(nativeGot("onGetFriendsResponse", 8));
        assertEquals("Olga Ivanova", friends.getJSONObject(0).getString("platformName"));
        // Gender codes map as 1 to "female" and 0 to an empty string, matching the 2 to "male"
        // mapping for ivan.
        assertEquals("female", friends.getJSONObject(0).getString("platformGender"));
        assertEquals("", friends.getJSONObject(1).getString("platformGender"));

        // Idling the main looper runs anything these calls posted; the still-empty call list shows
        // that pointer 0 gets no answer at all.
        ObterexVKServiceBridge4Cocos2d.getUserData(0);
        ObterexVKServiceBridge4Cocos2d.getGameFriends(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeGame.calls.isEmpty());
    }

    @Test
    public void noFriendsGiveNativeCodeAnEmptyAnswer() {
        login(ivan);
        ObterexVKServiceBridge4Cocos2d.getGameFriends(8);
        // An account with no friends gives an empty string, not an empty JSON array.
        assertEquals("", nativeGot("onGetFriendsResponse", 8));
    }

    @Test
    public void shareReportsTheDialogsResultAndNeedsAnImage() throws Exception {
        login(ivan);
        File image = tmp.newFile("shot.gif");
        Files.write(image.toPath(), Base64.decode(GIF, Base64.DEFAULT));

        ObterexVKServiceBridge4Cocos2d.share("My castle", "Look", "https://game.example", image.getPath(), 9);
        // Idling lets the bridge show its confirmation dialog; the positive button reports "true"
        // and puts exactly one post on ivan's wall.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("true", nativeGot("onShareResponse", 9));
        assertEquals(1, ivan.wall.size());

        ObterexVKServiceBridge4Cocos2d.share("My castle", "Look", "https://game.example", image.getPath(), 9);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("false", nativeGot("onShareResponse", 9));

        // Resetting forgets the earlier dialogs, so assertNull below shows that a missing image
        // file opens no dialog and is reported straight back as "false".
        ShadowDialog.reset();
        ObterexVKServiceBridge4Cocos2d.share("My castle", "Look", "https://game.example", "/no/such.png", 9);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("false", nativeGot("onShareResponse", 9));
    }

    @Test
    public void shareImageAndSendRequestReportSuccess() throws Exception {
        ivan.friends.add(new VKStandInAccount(43, "Olga", "Ivanova", 1, "o.jpg", null));
        login(ivan);
        File image = tmp.newFile("shot.gif");
        Files.write(image.toPath(), Base64.decode(GIF, Base64.DEFAULT));
        // Each slot stays null until its callback fires, which is what the waits poll for.
        final Boolean[] result = {null, null};

        ObterexVKService.shareImage("My castle", image.getPath(), ok -> result[0] = ok);
        Loopers.until(() -> result[0] != null);
        assertTrue(result[0]);
        // The wall entry begins with the title and then a reference to the uploaded photo.
        assertTrue(ivan.wall.get(0).startsWith("My castle photo42_1"));

        ObterexVKService.sendRequest("43", "Join me", "https://game.example", ok -> result[1] = ok);
        Loopers.until(() -> result[1] != null);
        assertTrue(result[1]);
        // The message is recorded as the recipient id, a colon, the text, a newline and the link.
        assertEquals("43: Join me\nhttps://game.example", ivan.messages.get(0));
    }

    @Test
    public void shareImageAndSendRequestReportFailures() throws Exception {
        File image = tmp.newFile("shot.gif");
        Files.write(image.toPath(), Base64.decode(GIF, Base64.DEFAULT));
        final Boolean[] result = {null, null, null};

        // Without a session the upload fails.
        ObterexVKService.shareImage("My castle", image.getPath(), ok -> result[0] = ok);
        Loopers.until(() -> result[0] != null);
        assertFalse(result[0]);

        login(ivan);
        // A signed-in session still fails when the image path does not exist, and nothing is
        // posted.
        ObterexVKService.shareImage("My castle", "/no/such.png", ok -> result[1] = ok);
        Loopers.until(() -> result[1] != null);
        assertFalse(result[1]);
        assertTrue(ivan.wall.isEmpty());

        // A logout while the message is on its way drops the pending answer.
        ObterexVKService.sendRequest("43", "Join me", "https://game.example", ok -> result[2] = ok);
        FPVKController.sharedInstance().logout();
        shadowOf(Looper.getMainLooper()).idle();
        // After the logout the callback never runs, so its slot stays null and no message is
        // recorded.
        assertNull(result[2]);
        assertTrue(ivan.messages.isEmpty());
    }
}
