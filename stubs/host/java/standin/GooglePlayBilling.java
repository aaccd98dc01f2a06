/*
 * Plays Google Play's in-app billing service under Robolectric. install binds it for BIND, and
 * getBuyIntent fixes at once whether the coming buy is paid or cancelled. finishBuyScreen then
 * passes that stored result to the game's onActivityResult. A paid buy stays owned until
 * consumePurchase gets its token.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for Google Play's billing service (a billing service, not rebuilt): the service object
 * that a game's part binds for the BIND intent under Robolectric, and its buy screen. It knows the
 * products it is given and their prices, owns what was bought and not consumed, and answers every
 * buy unpaid (user cancelled) unless a test's own call sets the next one paid; a paid purchase is
 * signed with a key whose public half the payment config hands out.
 */
public final class GooglePlayBilling extends IInAppBillingService.Stub {
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final KeyPair KEYS = keys();

    private final Map<String, String> prices = new LinkedHashMap<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private boolean payNext;
    private Intent buyResult;
    private int buyResultCode;
    private int orders;

    /** Binds a new service, knowing the given products and prices, for the BIND intent. */
    public static GooglePlayBilling install(Application application, String... productsAndPrices) {
        GooglePlayBilling service = new GooglePlayBilling();
        for (int i = 0; i + 1 < productsAndPrices.length; i += 2) {
            service.prices.put(productsAndPrices[i], productsAndPrices[i + 1]);
        }
        Intent intent = new Intent(BIND).setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "BillingService"), service);
        return service;
    }

    /** The public half of the signing key, Base64 of its X.509 form. */
    public static String publicKey() {
        return Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** The test's own call: the next buy is paid. */
    public synchronized void payNextPurchase() {
        payNext = true;
    }

    /** The user leaves the buy screen: its result goes to the game's Activity. */
    public void finishBuyScreen(Activity game) {
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        Intent result;
        int code;
        synchronized (this) {
            result = buyResult;
            code = buyResultCode;
            buyResult = null;
        }
        shadowOf(game).callOnActivityResult(request.requestCode, code, result);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only API version 3 with type inapp counts as supported here, and anything else answers
        // 3; Google Play's own service also supports the subs type.
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            // Details carry only productId, type, price and title, and type and apiVersion are
            // ignored; Google Play's answer also gives price_amount_micros, price_currency_code
            // and description.
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (prices.containsKey(sku)) {
                    details.add(new JSONObject().put("productId", sku).put("type", "inapp")
                            .put("price", prices.get(sku)).put("title", sku).toString());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!prices.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 4);
            return answer;
        }
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 7);
            return answer;
        }
        buyResult = new Intent();
        if (payNext) {
            payNext = false;
            try {
                String token = "token-" + (++orders);
                String json = new JSONObject().put("orderId", "GPA." + orders).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload == null ? "" : developerPayload)
                        .put("purchaseToken", token).toString();
                String signature = sign(json);
                owned.put(sku, new String[] {json, signature, token});
                buyResult.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                        .putExtra("INAPP_DATA_SIGNATURE", signature);
                buyResultCode = Activity.RESULT_OK;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        } else {
            buyResult.putExtra("RESPONSE_CODE", 1);
            buyResultCode = Activity.RESULT_CANCELED;
        }
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                org.robolectric.RuntimeEnvironment.getApplication(), orders,
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            skus.add(purchase.getKey());
            data.add(purchase.getValue()[0]);
            signatures.add(purchase.getValue()[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            if (purchase.getValue()[2].equals(purchaseToken)) {
                owned.remove(purchase.getKey());
                return 0;
            }
        }
        return 8;
    }

    private static String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(KEYS.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
