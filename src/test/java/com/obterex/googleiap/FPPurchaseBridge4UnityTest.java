/*
 * Tests the Unity purchase bridge against Google Play billing and the payment and config services
 * built in setUp, reading each result from the messages UnityPlayer records. Billing is installed
 * with products "a" and "b" and their prices. Two game configs are registered: "shop" uses a
 * verify path checking the billing key, and "shop-other-key" uses one checking a newly generated
 * RSA key, so purchases verified there are refused. Every message must be addressed to the "Shop"
 * game object, and each test reads answers through unity, which removes the message it returns.
 */
package com.obterex.googleiap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.security.KeyPairGenerator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import example.GameActivity;
import standin.ConfigService;
import standin.GooglePlayBilling;
import standin.PaymentService;
import testsupport.Loopers;

@RunWith(RobolectricTestRunner.class)
public class FPPurchaseBridge4UnityTest {
    private GameActivity game;
    private GooglePlayBilling play;

    @Before
    public void setUp() throws Exception {
        // Clearing the static handler lets a test start uninitialised, which the ongoing-purchase
        // check before initialize relies on.
        GoogleInAppHandler.inAppHandler = null;
        UnityPlayer.messages.clear();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        play = GooglePlayBilling.install(game.getApplication(), "a", "$0.99", "b", "$4.99");
        ConfigService configs = ConfigService.start();
        PaymentService.start("/payment/verify", GooglePlayBilling.publicKey());
        configs.register("shop", "payment", "sandbox", config("/payment/verify"));
        // This key pair is not the billing key, so the service on "/payment/other-key" rejects
        // signed purchases with "signature does not match".
        KeyPairGenerator other = KeyPairGenerator.getInstance("RSA");
        other.initialize(1024);
        PaymentService.start("/payment/other-key", Base64.encodeToString(other.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
        configs.register("shop-other-key", "payment", "sandbox", config("/payment/other-key"));
        FPPurchaseBridge4Unity.setGameObjectName("Shop");
    }

    private static JSONObject config(String verifyPath) throws Exception {
        // Each config carries the billing public key, an app id and a verify URL on localhost
        // ending in the given path.
        return new JSONObject().put("base64_encoded_public_key", GooglePlayBilling.publicKey())
                .put("payment_app_id", "app-1").put("payment_server_url", "https://localhost" + verifyPath);
    }

    /** The next message Unity gets for a method. */
    private JSONObject unity(String method) throws Exception {
        // The message list is read under its own monitor both while waiting and while removing the
        // match.
        Loopers.until(() -> {
            synchronized (UnityPlayer.messages) {
                return UnityPlayer.messages.stream().anyMatch(m -> m[1].equals(method));
            }
        });
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                if (m[1].equals(method)) {
                    // Removing the first match lets the next call for the same method wait for a
                    // new message.
                    UnityPlayer.messages.remove(m);
                    assertEquals("Shop", m[0]);
                    return new JSONObject(m[2]);
                }
            }
        }
        throw new AssertionError();
    }

    private void initialize(String gameId) throws Exception {
        // Product ids are passed as one comma-separated string.
        FPPurchaseBridge4Unity.initialize(game, gameId, "sandbox", "a,b");
        assertEquals(GoogleInAppHandler.INIT_RESULT_OK, unity("onFPInitPurchaseFinished").getInt("status"));
    }

    private void addGoogleAccount() {
        shadowOf(AccountManager.get(game)).addAccount(new Account("player@example.com", "com.google"));
    }

    @Test
    public void initializeGivesLocalPricesOrAConfigError() throws Exception {
        FPPurchaseBridge4Unity.initialize(game, "shop", "sandbox", "a,b");
        JSONObject init = unity("onFPInitPurchaseFinished");
        // The local prices list follows the order "a,b", so index 1 holds product b's price of
        // "$4.99".
        assertEquals(1000, init.getInt("status"));
        JSONArray prices = new JSONArray(init.getString("localpricesjson"));
        assertEquals("a", prices.getJSONObject(0).getString("productId"));
        assertEquals("$4.99", prices.getJSONObject(1).getString("price"));

        FPPurchaseBridge4Unity.initialize(game, "no-such-game", "sandbox", "a,b");
        // An unregistered game id gets status 1001 instead of the prices.
        assertEquals(1001, unity("onFPInitPurchaseFinished").getInt("status"));
    }

    @Test
    public void purchaseNeedsAGoogleAccountAndIsUnpaidOnTheStandIn() throws Exception {
        initialize("shop");
        FPPurchaseBridge4Unity.doPurchase("a", "user-1", "cargo-1");
        // With no Google account on the device the purchase answers status 5 at once.
        assertEquals(5, unity("onFPDoPurchaseFinished").getInt("status"));

        addGoogleAccount();
        FPPurchaseBridge4Unity.doPurchase("a", "user-1", "cargo-1");
        // Finishing the buy screen without payNextPurchase reports status 1 with the billing
        // library's user-canceled message.
        play.finishBuyScreen(game);
        JSONObject result = unity("onFPDoPurchaseFinished");
        assertEquals(1, result.getInt("status"));
        assertEquals("IabResult: User canceled. (response: 1)", result.getString("error"));
    }

    @Test
    public void paidPurchaseIsVerifiedAndConsumed() throws Exception {
        initialize("shop");
        addGoogleAccount();
        play.payNextPurchase();
        FPPurchaseBridge4Unity.doPurchase("b", "user-2", "cargo-2");
        FPPurchaseBridge4Unity.doPurchase("a", "user-2", "cargo-3");
        // The second purchase, started while b's buy screen is still open, is answered at once
        // with status 4.
        assertEquals(4, unity("onFPDoPurchaseFinished").getInt("status"));

        play.finishBuyScreen(game);
        JSONObject result = unity("onFPDoPurchaseFinished");
        assertEquals(0, result.getInt("status"));
        assertEquals("b", result.getString("productid"));
        assertEquals("user-2", result.getString("userid"));
        assertEquals("cargo-2", result.getString("throughcargomsg"));
        // An empty owned-items list after success shows the verified purchase was consumed.
        assertEquals(0, play.getPurchases(3, game.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
    }

    @Test
    public void refusedPurchaseStaysOngoingUntilCompleted() throws Exception {
        FPPurchaseBridge4Unity.checkOngoingPurchases();
        // Checking before any initialize answers status 101.
        assertEquals(101, unity("onFPCheckOngoingPurchasesFinished").getInt("status"));

        initialize("shop-other-key");
        addGoogleAccount();
        play.payNextPurchase();
        FPPurchaseBridge4Unity.doPurchase("a", "user-3", "cargo-4");
        play.finishBuyScreen(game);
        JSONObject refused = unity("onFPDoPurchaseFinished");
        assertEquals(1, refused.getInt("status"));
        // Verification against the other key fails with status 1, and the purchase is left owned
        // on the device.
        assertEquals("signature does not match", refused.getString("error"));

        initialize("shop");
        FPPurchaseBridge4Unity.checkOngoingPurchases();
        JSONObject check = unity("onFPCheckOngoingPurchasesFinished");
        assertEquals(100, check.getInt("status"));
        // After re-initialising with "shop" the check reports an unfinished purchase.
        assertEquals("true", check.getString("hasunfinishedpurchase"));

        FPPurchaseBridge4Unity.completeOngoingPurchases("user-3", "cargo-5");
        JSONObject completed = unity("onFPCompeleOngoingPurchasesFinished");
        assertEquals(0, completed.getInt("status"));
        assertEquals("a", completed.getString("productid"));
        // Completion reports the new cargo, "cargo-5", rather than the one the purchase started
        // with.
        assertEquals("cargo-5", completed.getString("throughcargomsg"));
    }
}
