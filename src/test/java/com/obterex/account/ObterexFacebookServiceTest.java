/*
 * Checks ObterexFacebookService against a Facebook account that each test signs in: the login's
 * uid, email and token, the permissions, user data and friends, and the posts that sharing, Open
 * Graph publishing, image sharing and requests leave on that account. setUp signs out and builds a
 * new FPFacebookController on a freshly set-up GameActivity so each test starts without a session.
 */
package com.obterex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookStandInAccount;
import com.obterex.account.sns.FPFacebookController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import example.GameActivity;
import testsupport.Loopers;

@RunWith(RobolectricTestRunner.class)
public class ObterexFacebookServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FacebookStandInAccount anna;

    @Before
    public void setUp() {
        FacebookStandInAccount.signOut();
        new FPFacebookController().init(Robolectric.buildActivity(GameActivity.class).setup().get());
        anna = new FacebookStandInAccount("1001", "Anna Lee", "anna@example.com", "female", "https://fb.example/anna.jpg");
    }

    /** Calls an asynchronous service call and waits for what its handler got. */
    private <T> T answer(Consumer<Consumer<T>> call) {
        // The value is wrapped in a one-element array so that a null answer still counts as
        // arrived; the cast to T is unchecked, so a wrong type argument fails only where the value
        // is used.
        AtomicReference<Object[]> got = new AtomicReference<>();
        call.accept(value -> got.set(new Object[] {value}));
        Loopers.until(() -> got.get() != null);
        @SuppressWarnings("unchecked")
        T value = (T) got.get()[0];
        return value;
    }

    /**
     * The login's answer is an array of uid, email and token on success, and null on failure.
     */
    private String[] login() {
        return answer(done -> FPFacebookController.sharedInstance().login(
                (success, uid, email, token) -> done.accept(success ? new String[] {uid, email, token} : null)));
    }

    @Test
    public void loginDataAndPermissions() {
        FacebookStandInAccount.signIn(anna);
        anna.friends.add(new FacebookStandInAccount("1002", "Ben Hall", null, "male", "b.jpg"));
        String[] login = login();
        assertEquals("1001", login[0]);
        assertEquals("anna@example.com", login[1]);
        assertTrue(ObterexFacebookService.getIsLoggedIn());
        assertEquals(login[2], ObterexFacebookService.getAccessToken());
        // The login alone grants friends access; publishing is granted only once
        // askPublishPermission answers true, and friends access stays.
        assertTrue(ObterexFacebookService.hasFriendsPermission());

        assertFalse(ObterexFacebookService.hasPublishPermission());
        assertTrue(this.<Boolean>answer(done -> ObterexFacebookService.askPublishPermission(done::accept)));
        assertTrue(ObterexFacebookService.hasPublishPermission());
        assertTrue(ObterexFacebookService.hasFriendsPermission());

        // getUserData reports the name, gender and picture given when the account was made.
        ObterexFacebookUser user = answer(done -> ObterexFacebookService.getUserData(done::accept));
        assertEquals("Anna Lee", user.getName());
        assertEquals("female", user.getGender());
        assertEquals("https://fb.example/anna.jpg", user.getPic());
        List<ObterexFacebookUser> friends = answer(done -> ObterexFacebookService.getGameFriends(done::accept));
        // The friend added before login is the first entry of the game friends list.
        assertEquals("1002", friends.get(0).getUid());
    }

    @Test
    public void sharingAsksForPublishingOnlyWhenAllowed() throws Exception {
        FacebookStandInAccount.signIn(anna);
        login();
        // Right after login publishOpenGraph answers false and leaves no post; once share has run
        // and posted to me/feed, the same call succeeds and posts to me/ followed by namespace and
        // action.
        assertFalse(this.<Boolean>answer(done -> ObterexFacebookService.publishOpenGraph("castles", "build", "castle",
                "My castle", "Built it", "https://game.example", "c.jpg", true, done::accept)));
        assertTrue(anna.posts.isEmpty());

        assertTrue(this.<Boolean>answer(done -> ObterexFacebookService.share("My castle", "Look", "https://game.example", "c.jpg", done::accept)));
        assertEquals("me/feed", anna.posts.get(0).getString("path"));
        assertTrue(this.<Boolean>answer(done -> ObterexFacebookService.publishOpenGraph("castles", "build", "castle",
                "My castle", "Built it", "https://game.example", "c.jpg", true, done::accept)));
        assertEquals("me/castles:build", anna.posts.get(1).getString("path"));

        File image = tmp.newFile("shot.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        assertTrue(this.<Boolean>answer(done -> ObterexFacebookService.shareImage("Look", image.getPath(), "https://game.example", done::accept)));
        // The image file's three bytes reach the post; a path with no file behind it answers
        // false.
        assertEquals("3 bytes", anna.posts.get(2).getString("source"));
        assertFalse(this.<Boolean>answer(done -> ObterexFacebookService.shareImage("Look", "/no/such.png", "https://game.example", done::accept)));

        assertTrue(this.<Boolean>answer(done -> ObterexFacebookService.sendRequest("1002", "Join me", done::accept)));
        // Posts are checked by index in the order they were made, so the request is the fourth.
        assertEquals("1002", anna.posts.get(3).getString("to"));
    }
}
