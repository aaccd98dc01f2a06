/*
 * Binds the Play billing service with startSetup, and sets mSetupDone only when version 3 in-app
 * billing is supported; every later call goes through mService. launchPurchaseFlow, consumeAsync
 * and queryInventoryAsync share one in-progress flag, so only one of them may run at a time, and
 * starting a second throws until flagEndAsync clears the flag. The purchase flow keeps its request
 * code and listener in fields until handleActivityResult matches and clears them. The two async
 * calls do their blocking binder work on a new thread and post the flag reset and the listener
 * call to the main looper.
 */
package com.obterex.googleiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3) for GoogleInAppHandler: it binds the
 * service, launches the purchase flow, whose end the game's Activity hands to handleActivityResult,
 * consumes purchases and queries the owned ones. Purchases are accepted only with a valid signature
 * by the app's public key. Asynchronous answers come on the main thread.
 */
public class IabHelper {
    /**
     * Codes from 0 up are the billing service's own RESPONSE_CODE values; the negative ones are
     * produced by this class for its own failures.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Key under which the service's Bundles and the buy screen's result Intent carry their
     * response code.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * True only after isBillingSupported answered 0; dispose sets it back to false.
     */
    public boolean mSetupDone = false;
    public IInAppBillingService mService;

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Handler on the main looper, so the async calls report to their listeners on the main thread
     * even though their work runs on a background thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection mServiceConn;
    private boolean mDebugLog = false;
    /**
     * Guard behind flagStartAsync; it stays set from the start of an operation until just before
     * its listener is called.
     */
    private boolean mAsyncInProgress = false;
    /**
     * Set only once a buy intent was obtained; handleActivityResult treats a non-null
     * mPurchaseListener as the sign that a purchase flow is still waiting for its result.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps no Activity alive, and the service binding is made on it
        // and undone on it in dispose.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Binds the billing service; the listener hears whether it supports in-app items.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup is reported from onServiceConnected, so when the bind succeeds the listener hears
        // the result later, on the main thread.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starting from code 3 makes a null interface count as unsupported without calling
                // the service.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only 0 marks setup done: a remote exception, for example, leaves -1001 in
                // response and mSetupDone false, and the listener gets that code.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("Billing setup response: " + response);
                listener.onIabSetupFinished(new IabResult(response,
                        mSetupDone ? "Setup successful." : "Billing v3 is not available."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the interface is dropped; mServiceConn stays, so dispose can still unbind.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When bindService returns false no connection exists, so the field is cleared so that
        // dispose won't unbind it, and the listener is called at once with code 3.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds only when a bind was made; clearing the listener makes any later
     * handleActivityResult return false.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mSetupDone = false;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Throws instead of queueing: the caller must wait for the previous operation's listener
     * before starting another.
     */
    private void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start " + operation + ": another async operation is in progress.");
        }
        mAsyncInProgress = true;
    }

    /**
     * This class calls it before each listener call, so a listener may start the next operation
     * from inside its callback.
     */
    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    /**
     * Asks the service for the buy screen of an item and starts it for a result; the game's
     * Activity hands that result to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Each failure path below clears the flag again; on success it stays set until
        // handleActivityResult ends the flow.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Both are stored before the buy screen starts, so handleActivityResult can match the
            // result that comes back with this request code.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            flagEndAsync();
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Ends the purchase flow with the buy screen's result. Returns false for a result that is not
     * the flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Leaves all state unchanged for another request code or when no flow is pending, so the
        // caller can handle that result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener is taken and cleared before it is called, so a repeated delivery of the
        // same result returns false and the listener may start a new purchase.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        // No data gives -1002; data without a RESPONSE_CODE extra counts as 0. With resultCode
        // RESULT_OK and no data the response is -1002, so the last branch reports -1002.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // The purchase is parsed before verification so the failure message can name its
                // sku; a parse failure is reported as -1002.
                Purchase purchase = new Purchase(purchaseData, signature);
                if (!verify(purchaseData, signature)) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                            "Signature verification failed for sku " + purchase.getSku()), null);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                }
            } catch (JSONException | NullPointerException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else {
            // A failing result code with a response of 0 becomes -1006; otherwise the service's
            // own code is passed on, e.g. RESULT_OK with code 7 reports 7.
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
                    ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : response, "Purchase failed."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        // consumePurchase blocks on the binder, so it runs on a new thread and only the result is
        // posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    // The token comes from the purchase's purchaseToken field, which is empty when
                    // the JSON had none.
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.token);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared on the main thread just before the listener, as in
                        // every path that ends an operation.
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Queries the owned in-app purchases; those whose signature fails are left out.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Created before the request so the listener always gets an inventory: if parsing
                // fails after two purchases were added, those two stay in it and the result is
                // -1002.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt(RESPONSE_CODE);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The data and signature lists are parallel; the index i pairs each
                        // purchase's JSON with its signature.
                        for (int i = 0; i < data.size(); i++) {
                            // A purchase whose signature fails is dropped silently, and the result
                            // is still reported as success.
                            if (verify(data.get(i), signatures.get(i))) {
                                inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                            }
                        }
                        result = new IabResult(response, "Inventory refresh successful.");
                    } else {
                        result = new IabResult(response, "Error refreshing inventory.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException | NullPointerException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // Copied into a final variable so the posted Runnable can read it.
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Decodes the key on every call and checks a SHA1withRSA signature over the UTF-8 bytes of the
     * data. Any exception, such as bad Base64, an unreadable key or null input, is logged and
     * yields false, so a bad key rejects every purchase.
     */
    private boolean verify(String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
