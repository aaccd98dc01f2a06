package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obterex.account.FPAConfigHelper;
import com.obterex.payment.ObterexPayment;
import com.tencent.clover.JNIFunc;
import com.tencent.lib.A5DeviceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ConfigService;

/**
 * A game's part, played under Robolectric: it calls the SDK the way a game does and prints what
 * each call returned. It is no test and asserts nothing. Run: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private static void print(String call, Object result) {
        System.out.println("[example] " + call + " -> " + result);
    }

    private static void waitFor(boolean[] done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void play() throws Exception {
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
        final boolean[] done = {false};
        FPAConfigHelper.sharedInstance().loadConfig("demo-game", "prod", "1.0", (errorCode, config) -> {
            print("FPAConfigHelper.loadConfig", errorCode + " " + config);
            done[0] = true;
        });
        waitFor(done);

        // Payment page
        ObterexPayment.init(activity, "demo-game", false);
        ObterexPayment.showPayment("player-1", "order-42", isSuccess -> print("payment result", isSuccess));
        print("ObterexPayment.showPayment loaded", shadowOf(findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl());
        ObterexPayment.onStop();
    }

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
