/*
 * Drives the SDK end to end inside Robolectric, in the order a game would: device and system
 * helpers, account config, the payment web page, Google billing reported to Unity, a guest login
 * through the native bridge with the user center, and a VK login. Asynchronous steps are joined by
 * waitFor, which pumps the main looper until a flag or a recorded call count shows the answer
 * arrived. Each server class from the standin package is started before the SDK call that uses it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obterex.account.FPAConfigHelper;
import com.obterex.account.FPAccountType;
import com.obterex.account.ObterexAccount;
import com.obterex.account.ObterexAccountBridge;
import com.obterex.account.R;
import com.obterex.account.ObterexVKServiceBridge4Cocos2d;
import com.obterex.googleiap.FPPurchaseBridge4Unity;
import com.obterex.payment.ObterexPayment;
import com.tencent.clover.JNIFunc;
import com.tencent.lib.A5DeviceManager;
import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKStandInAccount;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ConfigService;
import standin.GooglePlayBilling;
import standin.NativeGame;
import standin.PassportService;
import standin.PaymentService;

/**
 * A game's part, played under Robolectric: it calls the SDK the way a game does and prints what
 * each call returned. It is no test and asserts nothing. Run: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private static void print(String call, Object result) {
        System.out.println("[example] " + call + " -> " + result);
    }

    /**
     * Runs pending main-looper tasks and sleeps 5 ms per round until done holds, giving up
     * silently after 2000 rounds (about 10 s of sleep), so a missing answer shows only as a
     * missing print line, not as a failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void play() throws Exception {
        // setup() takes the activity through create, start and resume, so the FrameLayout from
        // onCreate exists before any dialog is shown.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        // Game helpers
        A5DeviceManager.init(activity);
        JNIFunc.init(activity);
        print("A5DeviceManager.getDeviceID", A5DeviceManager.getDeviceID());
        print("JNIFunc.getNetworkStateName", JNIFunc.getNetworkStateName());
        print("JNIFunc.getTotalMemory", JNIFunc.getTotalMemory());
        print("JNIFunc.getApplicationVersion", JNIFunc.getApplicationVersion());
        print("JNIFunc.getCpuData", JNIFunc.getCpuData());
        print("JNIFunc.list(assets/fpp_www)", JNIFunc.list("assets/fpp_www"));

        // Account config, from the config server stand-in
        ConfigService.start().register("demo-game", "account", "prod", new JSONObject().put("vk_login", true));
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // report completion back to waitFor.
        final boolean[] done = {false};
        FPAConfigHelper.sharedInstance().loadConfig("demo-game", "prod", "1.0", (errorCode, config) -> {
            print("FPAConfigHelper.loadConfig", errorCode + " " + config);
            done[0] = true;
        });
        waitFor(() -> done[0]);

        // Payment page
        ObterexPayment.init(activity, "demo-game", false);
        ObterexPayment.showPayment("player-1", "order-42", isSuccess -> print("payment result", isSuccess));
        // Reads back the URL last loaded by the payment dialog's WebView, found by searching the
        // newest dialog's view tree.
        print("ObterexPayment.showPayment loaded", shadowOf(findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl());
        ObterexPayment.onStop();

        // Google billing for Unity: the stand-in's buy screen answers unpaid
        GooglePlayBilling play = GooglePlayBilling.install(activity.getApplication(), "gems_100", "$0.99");
        PaymentService.start("/payment/verify", GooglePlayBilling.publicKey());
        ConfigService.start().register("demo-game", "payment", "prod", new JSONObject()
                .put("base64_encoded_public_key", GooglePlayBilling.publicKey()).put("payment_app_id", "demo-app")
                .put("payment_server_url", "https://localhost/payment/verify"));
        // Adds a com.google account to Robolectric's AccountManager before billing is initialized.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        FPPurchaseBridge4Unity.setGameObjectName("Shop");
        FPPurchaseBridge4Unity.initialize(activity, "demo-game", "prod", "gems_100");
        // Waits for the first message sent to the Unity object named Shop, the one that initialize
        // leads to, before a purchase is started.
        waitFor(() -> UnityPlayer.messages.size() == 1);
        FPPurchaseBridge4Unity.doPurchase("gems_100", "player-1", "order-43");
        // Completes the buy screen; the purchase result then arrives as the second Unity message.
        play.finishBuyScreen(activity);
        waitFor(() -> UnityPlayer.messages.size() == 2);

        // Account: the game's init, a guest login through the native bridge, the user center
        PassportService.start();
        ObterexAccount.init(activity, "demo-game");
        ObterexAccountBridge.loginWithoutUI(0, "demo-game", 1);
        // Waits until the native side has received a call, which is how the bridge reports the
        // guest login.
        waitFor(() -> !NativeGame.calls.isEmpty());
        ObterexAccount.showAccountInfo((state, error, fpid, sessionKey) -> print("showAccountInfo ended", state));
        // showAccountInfo opens the user center as the newest dialog; its fpid and bound-info text
        // are read straight from its views.
        Dialog userCenter = ShadowDialog.getLatestDialog();
        print("user center shows", ((TextView) userCenter.findViewById(R.id.fp__account_fpid)).getText()
                + " " + ((TextView) userCenter.findViewById(R.id.fp__account_bound_info)).getText());
        // Pressing close ends the user center and lets its handler print how it ended.
        userCenter.findViewById(R.id.fp__account_close_button).performClick();

        // VK for a native game: an account signed in on the VK stand-in
        VKStandInAccount.signIn(new VKStandInAccount(42, "Ivan", "Petrov", 2, "https://vk.example/ivan.jpg", "ivan@example.com"));
        final boolean[] vk = {false};
        ObterexAccount.loginWithoutUI(FPAccountType.VK, (state, error, fpid, sessionKey) -> {
            print("loginWithoutUI(VK)", state + " " + fpid);
            vk[0] = true;
        });
        waitFor(() -> vk[0]);
        ObterexVKServiceBridge4Cocos2d.getUserData(2);
        // getUserData also reports to the native side, making the second recorded native call.
        waitFor(() -> NativeGame.calls.size() == 2);
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when the tree
     * holds none; the loop condition stops at once for views that are not ViewGroups.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
