package testsupport;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.provider.Settings;
import android.view.View;

import com.facebook.FacebookStandInAccount;
import com.obterex.account.FPAccountError;
import com.obterex.account.FPAccountState;
import com.obterex.account.ObterexAccount;
import com.obterex.account.sns.FPFacebookController;
import com.obterex.account.sns.FPVKController;
import com.vk.sdk.VKStandInAccount;

import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import example.GameActivity;
import standin.PassportService;

/**
 * A game's Activity on a device of its own with the account initialised, the passport stand-in, and
 * the answers it got.
 */
public class AccountFixture {
    public final GameActivity game;
    public Object[] answer;

    public AccountFixture() throws Exception {
        PassportService.start();
        VKStandInAccount.signOut();
        FacebookStandInAccount.signOut();
        new FPVKController();
        new FPFacebookController();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // A device of its own, so that its guest account is new.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        ObterexAccount.init(game, "game-1");
    }

    /** A handler that keeps what it was answered. */
    public ObterexAccount.StateHandler handler() {
        answer = null;
        return (state, error, fpid, sessionKey) -> answer = new Object[] {state, error, fpid, sessionKey};
    }

    /** Waits for the handler's answer and checks its state and error; returns the fpid. */
    public String expect(FPAccountState state, FPAccountError error) {
        Loopers.until(() -> answer != null);
        assertEquals(state, answer[0]);
        assertEquals(error, answer[1]);
        return (String) answer[2];
    }

    /** The state getLoginState answers. */
    public FPAccountState state() {
        FPAccountState[] state = {null};
        ObterexAccount.getLoginState((s, error, fpid, sessionKey) -> state[0] = s);
        return state[0];
    }

    /** A view of the windows that are showing. */
    public View view(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("no view " + Integer.toHexString(id) + " is showing");
    }

    public void click(int id) {
        view(id).performClick();
    }
}
