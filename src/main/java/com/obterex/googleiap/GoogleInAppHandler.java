/*
 * Wraps Google Play in-app billing, through IabHelper, behind one shared handler. initialize loads
 * a remote payment configuration, builds the helper, starts its asynchronous setup and reports
 * localized product prices. doPurchase launches the purchase flow, the purchase is posted to the
 * configured payment server, and only a positive server answer leads to consuming it. Per-purchase
 * state (current and unfinished purchase, user id, cargo, callback, isPurchasing) lives in
 * instance fields shared by the listeners and the background task, and reset clears it when a flow
 * ends. checkOngoingPurchases finds an owned purchase, which completeOngoingPurchases then resends
 * to the server.
 */
package com.obterex.googleiap;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.obterex.account.FPAConfigHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use the instance from sharedInstance, because the setup listener reads initFinishedCallback and
 * calls getLocalizedPrices on the shared instance rather than on this.
 */
public class GoogleInAppHandler {

    private static final String TAG = "GoogleInAppHandler";

    /**
     * Assigned only after the configuration loads, so it is null until initialize succeeds; used
     * for the purchase flow, toasts, UI-thread posting and the package name.
     */
    public Activity mActivity;

    /**
     * Created on the first sharedInstance call and returned unchanged after that.
     */
    static GoogleInAppHandler inAppHandler = null;

    /**
     * These three come from the loaded configuration and are static, so every instance shares them
     * and a later initialize overwrites them.
     */
    private static String appId;
    private static String base64EncodedPublicKey;
    private static String paymentServerUrl;

    /**
     * Null until the configuration loads and again after onDestroy; mSetupDone tells whether its
     * asynchronous setup succeeded.
     */
    public IabHelper mHelper;

    /**
     * mCurrentPurchase is the purchase being sent to the server and consumed; mUnfinishedPurchase
     * is the first owned purchase found by the last inventory check.
     */
    @SuppressWarnings("unused")
    private Purchase mCurrentPurchase = null, mUnfinishedPurchase = null;

    /**
     * Product ids whose details getLocalizedPrices requests; null until initialize succeeds.
     */
    private ArrayList<String> productIds = null;

    /**
     * Blocks overlapping flows. It is set when a purchase flow starts or an unfinished purchase is
     * resent, and cleared on purchase failure, missing purchase fields, server rejection, end of
     * consumption or reset.
     */
    private boolean isPurchasing = false;

    // init result
    public static final int INIT_RESULT_OK                            = 1000;
    public static final int INIT_RESULT_CONFIG_ERR                    = 1001;
    public static final int INIT_RESULT_PUBLIC_KEY_ERR                = 1002;
    public static final int INIT_RESULT_GOOGLE_IAB_SETUP_ERR          = 1003;
    public static final int INIT_RESULT_FAILD_GET_LOCAL_PRICES_ERR    = 1004;

    /**
     * Stored only once the configuration is valid; configuration errors go straight to the
     * callback passed to initialize instead.
     */
    public onInitFinishedCallback initFinishedCallback = null; 

    // check ongoing purchase result
    public static final int CHECK_PURCHASES_OK                         = 100;
    /**
     * UNAVAILABLE_ERR means a purchase is running or billing setup has not succeeded;
     * QUERY_INVENTORY_ERR means the inventory query itself failed.
     */
    public static final int CHECK_PURCHASES_UNAVAILABLE_ERR            = 101;
    public static final int CHECK_PURCHASES_QUERY_INVENTORY_ERR        = 102;

    // buy result
    public static final int BILLING_RESULT_OK                   = 0;
    public static final int BILLING_RESULT_PURCHASE_ERR         = 1;
    public static final int BILLING_RESULT_CONSUME_ERR          = 2; 
    /**
     * Used when the payment server gives no readable reply or a reply without a parsable status or
     * reason.
     */
    public static final int BILLING_RESULT_FP_PAYMENT_ERR       = 3; 
    public static final int BILLING_RESULT_PURCHASE_ONGOING_ERR = 4;
    public static final int BILLING_RESULT_GOOGLE_ACCOUNT_ERR   = 5;
    /**
     * Reported by doPurchase when the helper exists but its setup has not completed.
     */
    public static final int BILLING_RESULT_NOT_INITIALIZED_ERR  = 6;

    // request code for the purchase flow
    static final int RC_REQUEST = 10001;

    /**
     * Last error text, taken from the IAB result or the server's reason field and handed to the
     * purchase callback; cleared by reset.
     */
    private String errMessage = null;

    /**
     * Both are copied from the caller when a flow starts, posted to the server, and echoed to the
     * callback only on success.
     */
    public String userId = null;
    public String throughCargo = null;

    /**
     * Kept in a field because the shared inventory listener reads it when the query completes, so
     * it is always the one stored by the most recent check.
     */
    onCheckOngoingPurchasesFinishedCallback checkOngoingPurchasesFinishedCallback;

    /**
     * localizedPrices is null on every error result, and it can also be null with INIT_RESULT_OK
     * when the price query returns no details.
     */
    public interface onInitFinishedCallback { 
        void onInitFinished(int result, String localizedPrices);
    }

    public interface onCheckOngoingPurchasesFinishedCallback {
        void onCheckOngoingPurchasesFinished(int result, boolean hasOngoingPurchases);
    }

    /**
     * The third argument carries the product id (SKU) in every call made here; it, userId and
     * throughCargo are null for failures reported after the flow has started.
     */
    public interface onPurchaseFinishedCallback { 
        void onPurchaseFinished(int result, String errMessage, String orderId, String userId, String throughCargo);
    }

    /**
     * Read when the flow ends rather than captured, so whichever callback was stored last receives
     * the result.
     */
    onPurchaseFinishedCallback purchaseFinishedCallback;

    private String mPayloadContents = null;

    /**
     * Loads the payment configuration for gameId and environ asynchronously. When the public key,
     * app id and server URL are all present, it stores the activity, callback and product ids,
     * creates the IabHelper and starts its setup. The callback fires once: with
     * INIT_RESULT_CONFIG_ERR on any configuration failure, or later from setIabHelper with the
     * setup or price result.
     */
    public void initialize(final Activity activity, String gameId, String environ,
            final ArrayList<String> prodIds, final onInitFinishedCallback callback) {

        Log.d(TAG, "initGoogleInAppHandler.");

        FPAConfigHelper.sharedInstance().loadConfig(gameId, "payment", environ, "1.0",
                new FPAConfigHelper.OnLoadConfigFinishedListener() {
                    @Override
                    public void onLoadConfigFinished(int errorCode, JSONObject ret) {
                        // A null configuration object is the only failure signal checked here;
                        // errorCode is not used.
                        if (ret == null) {
                            Log.e(TAG, "Failed to load app configurations.");
                            if (null != callback) {
                                callback.onInitFinished(INIT_RESULT_CONFIG_ERR, null);
                            }
                        } else {
                            // A missing key makes getString throw, so this path reports CONFIG_ERR
                            // before mHelper or mActivity are touched; static fields assigned
                            // before the failing key keep their new values.
                            try {
                                base64EncodedPublicKey = ret.getString("base64_encoded_public_key");
                                appId = ret.getString("payment_app_id");
                                paymentServerUrl = ret.getString("payment_server_url");
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to parse app configurations.");
                                if (null != callback) {
                                    callback.onInitFinished(INIT_RESULT_CONFIG_ERR, null);
                                }
                                return;
                            }

                            if (base64EncodedPublicKey == null || appId == null || paymentServerUrl == null) {
                                Log.e(TAG, "App configurations did not fully loaded.");
                                if (null != callback) {
                                    callback.onInitFinished(INIT_RESULT_CONFIG_ERR, null);
                                }
                                return;
                            }

                            Log.d(TAG, "Success to load app configurations.");
                            Log.d(TAG, "---------- App Configurations ----------");
                            Log.d(TAG, "`base64EncodedPublicKey`: " + base64EncodedPublicKey);
                            Log.d(TAG, "`appID`: " + appId);
                            Log.d(TAG, "`paymentServerUrl`: " + paymentServerUrl);
                            Log.d(TAG, "----------------------------------------");

                            // Sanity check that a real public key was configured
                            if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
                                // Only logs, and initialization continues with this key.
                                Log.e(TAG, "Public key is not right");
                            }

                            
                            // Set only on this success path, so a failed initialize leaves any
                            // activity from an earlier successful call.
                            mActivity = activity;

                            mHelper = new IabHelper(mActivity, base64EncodedPublicKey); 
                            
                            // enable debug logging (for a production application, you should set this to false).
                            mHelper.enableDebugLogging(true);  

                            // Must be stored before setup starts, because the setup listener reads
                            // it from the shared instance when it finishes.
                            initFinishedCallback = callback; 

                            productIds = prodIds;

                            setIabHelper();
                        }
                    }
                });
    }
    
    /**
     * Clears all per-purchase state, both purchases and the callback included, so the next
     * doPurchase passes its mCurrentPurchase check. It is called after consumption and after a
     * rejected server result, and it keeps mHelper, the configuration and the product ids.
     */
    public void reset() {
        errMessage = null;

        userId = null;
        throughCargo = null;
        purchaseFinishedCallback = null;
        mCurrentPurchase = null;
        mUnfinishedPurchase = null;
        isPurchasing = false;
    }

    /**
     * Lazily creates the single handler on the first call and returns that same object every time
     * after.
     */
    public static GoogleInAppHandler sharedInstance() {
        if (inAppHandler == null) {
            inAppHandler = new GoogleInAppHandler();
        }
        return inAppHandler;
    }

    /**
     * Starts the asynchronous IAB setup. On failure it reports GOOGLE_IAB_SETUP_ERR. On success it
     * queries localized prices synchronously and reports INIT_RESULT_OK with the price JSON, or
     * FAILD_GET_LOCAL_PRICES_ERR with null prices if that query throws RemoteException or
     * JSONException. Both paths read the callback from the shared instance.
     */
    private void setIabHelper() {

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) { 
                    // Oh noes, there was a problem.    
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                    
                    if (GoogleInAppHandler.sharedInstance().initFinishedCallback != null)
                        GoogleInAppHandler.sharedInstance().initFinishedCallback.onInitFinished(INIT_RESULT_GOOGLE_IAB_SETUP_ERR, null);

                    return;
                }

                // Stays OK when getLocalizedPrices returns null without throwing, so the caller
                // gets OK with null prices.
                int r = INIT_RESULT_OK;
                String localizedPrices = null;
                try {
                    // Exception types other than the two caught below are not handled here and
                    // propagate out of the setup listener.
                    localizedPrices = GoogleInAppHandler.sharedInstance().getLocalizedPrices();

                } catch (RemoteException e) {
                    r = INIT_RESULT_FAILD_GET_LOCAL_PRICES_ERR;
                    e.printStackTrace();

                } catch (JSONException e) {
                    r = INIT_RESULT_FAILD_GET_LOCAL_PRICES_ERR;
                    e.printStackTrace();
                } 
                
                if (GoogleInAppHandler.sharedInstance().initFinishedCallback != null)
                    GoogleInAppHandler.sharedInstance().initFinishedCallback.onInitFinished(r, localizedPrices);
            }
        });
    }

    /**
     * Reports UNAVAILABLE_ERR at once while a purchase is running or billing is not set up.
     * Otherwise it stores the callback and starts the inventory query on the UI thread, and
     * mGotInventoryListener delivers the result. mActivity is set whenever mHelper is, because
     * initialize assigns both together.
     */
    public void checkOngoingPurchases(onCheckOngoingPurchasesFinishedCallback callback) {
        if (isPurchasing || mHelper == null || !mHelper.mSetupDone) {
            if (callback != null)
                callback.onCheckOngoingPurchasesFinished(CHECK_PURCHASES_UNAVAILABLE_ERR, false);
        } else {
            this.checkOngoingPurchasesFinishedCallback = callback;
            mHelper.flagEndAsync();
            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHelper.queryInventoryAsync(mGotInventoryListener);

                }
            });
        }
    }

    /**
     * Completes checkOngoingPurchases. A failed query reports QUERY_INVENTORY_ERR; otherwise it
     * reports CHECK_PURCHASES_OK with whether any owned purchase exists.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                if (checkOngoingPurchasesFinishedCallback != null)
                    checkOngoingPurchasesFinishedCallback.onCheckOngoingPurchasesFinished(CHECK_PURCHASES_QUERY_INVENTORY_ERR, false);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Only the first owned purchase is recorded, so with two owned items only the first
            // can be resent. When nothing is owned, mUnfinishedPurchase keeps whatever value it
            // already had.
            if (inventory.getAllPurchases().size() > 0) {
                // Keep the first owned purchase so it can be completed later
                mUnfinishedPurchase = inventory.getAllPurchases().get(0);

                if (checkOngoingPurchasesFinishedCallback != null)
                    checkOngoingPurchasesFinishedCallback.onCheckOngoingPurchasesFinished(CHECK_PURCHASES_OK, true);

            } else {
                if (checkOngoingPurchasesFinishedCallback != null)
                    checkOngoingPurchasesFinishedCallback.onCheckOngoingPurchasesFinished(CHECK_PURCHASES_OK, false);
            }

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Resends the purchase kept by the last inventory check to the payment server, as if it had
     * just been bought, under the given uid and cargo. When no unfinished purchase is stored it
     * does nothing and calls no callback.
     */
    public void completeOngoingPurchases(String uid, String throughCargo_local, onPurchaseFinishedCallback callback) {
        if (mUnfinishedPurchase != null) {
            purchaseFinishedCallback = callback;
            mCurrentPurchase = mUnfinishedPurchase;

            isPurchasing = true;
            userId = uid;
            throughCargo = throughCargo_local;

            Log.d(TAG, "We have unfinished purchases, send it to payment server.");            
            provideContent(BILLING_RESULT_OK);
        }
    }

    /**
     * Checks, in order, that no purchase is current, that an activity is set, that a Google
     * account exists, that setup is done and that no flow is running, and reports each failure
     * with the caller's productId, uId and cargo. It then records the caller's state and launches
     * the Play purchase flow, whose outcome arrives at mPurchaseFinishedListener. A
     * NullPointerException or IllegalStateException in these steps is reported as PURCHASE_ERR.
     */
    public void doPurchase(final String productId, final String uId, final String throughCargo_local, onPurchaseFinishedCallback callback) {
        if (mCurrentPurchase != null) {
            Log.e(TAG, "GoogleInAppHandler::doPurchase, mCurrentPurchase is not empty");

            // Posted through runOnUiThread so the toast is shown on the UI thread whatever thread
            // calls doPurchase.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, "Your purchase is already in progress.", Toast.LENGTH_SHORT).show();
                }
            });

            if (callback != null) {
                callback.onPurchaseFinished(BILLING_RESULT_PURCHASE_ONGOING_ERR, null, 
                        productId, uId, throughCargo_local);
            }

            return;
        }

        if (mActivity != null) {

            //Have to check if the device has atleast one account configured for Google Play services
            boolean flagAccountPresent = false;
            // Scans every account on the device for the type com.google and stops at the first
            // match.
            AccountManager manager = AccountManager.get(mActivity.getApplicationContext());
            Account[] accounts = manager.getAccounts();
            for (Account account : accounts) {
                if (!flagAccountPresent && account.type.equals("com.google")) {
                    flagAccountPresent = true;
                    break;
                }
            }

            Log.i(TAG, ":" + "GoogleInAppHandler::doPurchase");
            try {
                if (flagAccountPresent) {
                    // If mHelper is null, such as after onDestroy, reading mSetupDone throws
                    // NullPointerException, and the catch below turns it into PURCHASE_ERR.
                    if (mHelper.mSetupDone) {
                        if (mHelper != null) mHelper.flagEndAsync();
                    } else {
                        Toast.makeText(mActivity, "Google IAP is not setup yet. Please try again later", Toast.LENGTH_SHORT).show();
                        if (callback != null)
                            callback.onPurchaseFinished(BILLING_RESULT_NOT_INITIALIZED_ERR, null, productId, uId, throughCargo_local);
                        return;
                    }

                    if (isPurchasing) {
                        Log.e(TAG, "GoogleInAppHandler::doPurchase, isPurchasing is true"); 
                        if (callback != null) {
                            callback.onPurchaseFinished(BILLING_RESULT_PURCHASE_ONGOING_ERR, null, 
                                    productId, uId, throughCargo_local);
                        }

                        return;
                    }

                    // Set before launching, so the purchase listener, provideContent and the
                    // consume listener all see this caller's uid, cargo and callback.
                    isPurchasing = true;
                    purchaseFinishedCallback = callback;
                    userId = uId;
                    throughCargo = throughCargo_local;
                    // Returns without waiting; the result arrives at mPurchaseFinishedListener,
                    // with mPayloadContents passed as the developer payload.
                    mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST,
                            mPurchaseFinishedListener, mPayloadContents);
                } else {
                    Toast.makeText(mActivity, "Google Account is not Configured", Toast.LENGTH_SHORT).show();

                    if (callback != null)
                        callback.onPurchaseFinished(BILLING_RESULT_GOOGLE_ACCOUNT_ERR, null, productId, uId, throughCargo_local);

                    return;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                Toast.makeText(mActivity, "Problem occured while performing purchase", Toast.LENGTH_SHORT).show();
                if (callback != null)
                    callback.onPurchaseFinished(BILLING_RESULT_PURCHASE_ERR, null, productId, uId, throughCargo_local);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Toast.makeText(mActivity, "Problem occured while performing purchase", Toast.LENGTH_SHORT).show();
                if (callback != null)
                    callback.onPurchaseFinished(BILLING_RESULT_PURCHASE_ERR, null, productId, uId, throughCargo_local);
            }
        } else {
            Log.e(TAG, "GoogleInAppHandler::doPurchase, mActivity is null");

            if (callback != null) callback.onPurchaseFinished(BILLING_RESULT_PURCHASE_ERR, null, productId, uId, throughCargo_local);
        }
    }

    /**
     * On success it stores the purchase and hands it to provideContent for the server post. On
     * failure or a null purchase it keeps the result text in errMessage and calls provideContent
     * with PURCHASE_ERR, which only notifies the callback.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() { 
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure() || purchase == null) {
                // something goes wrong
                Log.e(TAG, "Error purchasing: " + result);
                errMessage = result.toString();

                GoogleInAppHandler.this.provideContent(BILLING_RESULT_PURCHASE_ERR);
                // reset is not called on this path, so userId, throughCargo and the callback stay
                // until the next flow overwrites them.
                isPurchasing = false;
                return;
            }

            Log.d(TAG, "Purchase successful.");
            mCurrentPurchase = purchase;
            GoogleInAppHandler.this.provideContent(BILLING_RESULT_OK);
        }
    };

    /**
     * Asks the billing service directly (API version 3, type inapp) for the details of every
     * configured product id and returns the DETAILS_LIST entries as one JSON array string. It
     * returns null when setup is not done, no product ids are set, the response code is not OK or
     * the list is missing. mHelper must be non-null.
     */
    public String getLocalizedPrices() throws RemoteException, JSONException {
        String localizedPrices = null;

        if (mHelper.mSetupDone && productIds != null) {
            /* 
             * Query the product details and create a product/price pair array.
             */

            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", productIds);

            Bundle skuDetails = mHelper.mService.getSkuDetails(
                    3, mActivity.getPackageName(), "inapp", querySkus);

            // Logs every key of the response bundle, which helps when the response code is not OK.
            for (String key : skuDetails.keySet()) {
                Log.d("Bundle Debug", key + " = \"" + skuDetails.get(key) + "\"");
            }

            // handle error here
            if (skuDetails.getInt("RESPONSE_CODE") == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> products = skuDetails
                        .getStringArrayList("DETAILS_LIST");

                if (products != null) {
                    // Each DETAILS_LIST entry is itself a JSON object string, so the array
                    // serializes them as quoted, escaped strings. The replacements below drop the
                    // quote before each { and after each } and then remove every backslash, so
                    // ["{\"productId\":\"gem1\"}"] becomes [{"productId":"gem1"}]. Backslashes
                    // inside field values are removed as well.
                    JSONArray jsonArray = new JSONArray(products);

                    localizedPrices = jsonArray.toString();
                    
                    // fix brooken json
                    localizedPrices = localizedPrices
                    		.replaceAll("\"\\{", "\\{")
                    		.replaceAll("\\}\"", "\\}")
                    		.replaceAll("\\\\", "")
            				;
                    
                }
            } 
        } else {
            Log.e(TAG, "getLocalizedPrices called when mHelper is not setup yet, " +
                    "or product ids are emtpy");
        }

        return localizedPrices;
    }

    /**
     * Sends the current purchase to the payment server. A non-OK status or no current purchase
     * reports PURCHASE_ERR with errMessage and stops. A missing SKU, signature or signed JSON
     * clears isPurchasing and stops without any callback. Otherwise it posts the purchase on a
     * background task, whose reply goes to finishTransaction.
     */
    public void provideContent(int billingStatus) {
        if (billingStatus != BILLING_RESULT_OK || mCurrentPurchase == null) {
            if (purchaseFinishedCallback != null) {
                purchaseFinishedCallback.onPurchaseFinished(BILLING_RESULT_PURCHASE_ERR, errMessage, 
                        null, null, null);
            }
            
            return;
        }

        String productId = mCurrentPurchase.getSku();

        String uid = userId;
        String signature = mCurrentPurchase.getSignature();
        String signedData = mCurrentPurchase.getOriginalJson();

        Log.i(TAG, "GoogleInAppHandler awardCurrencyToUser with product id is = " + productId);

        if (productId == null || signedData == null || signature == null) {
            isPurchasing = false;

            return;
        }

        if (mCurrentPurchase == null) {
            isPurchasing = false;

            return;
        }

        // Sent as a URL-encoded form; the signature and original JSON let the server check the
        // purchase that Play signed.
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("appid", appId));
        postParams.add(new BasicNameValuePair("uid", uid));

        postParams.add(new BasicNameValuePair("product_id", productId));
        postParams.add(new BasicNameValuePair("signature", signature));
        postParams.add(new BasicNameValuePair("signed_data", signedData));
        postParams.add(new BasicNameValuePair("through_cargo", throughCargo));

        Log.d(TAG, "Ready to post data to Obterex Payment Server");

        SubmitToObterexPaymentServer s = new SubmitToObterexPaymentServer(postParams);
        // execute takes no arguments because the parameters travel in the constructor;
        // onPostExecute runs on the main thread, so finishTransaction and the consume call start
        // there.
        s.execute();
    }

    /**
     * Applies the server verdict. With no current purchase and a callback set, it reports
     * PURCHASE_ERR and returns. With OK it consumes the purchase, and the consume listener reports
     * the final result. Any other status clears isPurchasing, passes that status and errMessage to
     * the callback, and resets all purchase state.
     */
    public void finishTransaction(int billingStatus) {
        Log.d(TAG, "finishTransaction called");

        if (mCurrentPurchase == null && purchaseFinishedCallback != null) {
            purchaseFinishedCallback.onPurchaseFinished(BILLING_RESULT_PURCHASE_ERR, errMessage, 
                    null, null, null);
            return;
        }

        if (mHelper != null) {
            mHelper.flagEndAsync();
        }

        // Consume the purchase only if succeed with Obterex Payment Server
        if (billingStatus == BILLING_RESULT_OK) {             
            mHelper.consumeAsync(mCurrentPurchase, mConsumeFinishedListener);
        } else {
            // The purchase is left unconsumed, so Play keeps it owned and a later
            // checkOngoingPurchases can find it for completeOngoingPurchases.
            Log.e(TAG, "Purchase failed, wipe current purchase data");

            isPurchasing = false;

            if (purchaseFinishedCallback != null) {
                purchaseFinishedCallback.onPurchaseFinished(billingStatus, errMessage, null, null, null);
            }

            reset();
        }

    } 

    /**
     * Ends every consume. It clears isPurchasing, then reports OK with the consumed SKU and the
     * stored uid and cargo, or CONSUME_ERR with errMessage. reset runs last because the success
     * report still reads userId and throughCargo.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            isPurchasing = false;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");

                if (purchaseFinishedCallback != null) {
                    purchaseFinishedCallback.onPurchaseFinished(BILLING_RESULT_OK, null, 
                            purchase.getSku(), userId, throughCargo);
                }
            } else {
                Log.e(TAG, "Error while consuming: " + result);

                if (purchaseFinishedCallback != null) {
                    purchaseFinishedCallback.onPurchaseFinished(BILLING_RESULT_CONSUME_ERR, errMessage, 
                            null, null, null);
                }
            }

            Log.d(TAG, "End consumption flow.");

            reset();
        }
    };

    // Posts the purchase data to the payment server and finishes the transaction with its answer
    private class SubmitToObterexPaymentServer extends AsyncTask<String, String, JSONObject> {

        private static final String LOG_TAG = "SubmitToObterexPaymentServer";

        /**
         * Built by provideContent and read only inside doInBackground.
         */
        List<NameValuePair> postParams;

        public SubmitToObterexPaymentServer(List<NameValuePair> _postParams) {
            postParams = _postParams;
        }

        /**
         * Runs off the main thread. It posts the form to paymentServerUrl, reads the whole body as
         * ISO-8859-1 line by line, and parses it as a JSON object. It returns null when the
         * request or the read fails, and also when the body is not a JSON object, because json
         * stays null after the parse exception. The HTTP status code is not checked.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            InputStream is = null;
            JSONObject json = null;
            String jsonTxt = null;

            Log.d(LOG_TAG, "SubmitToObterexPaymentServer begins http request");

            // Making HTTP request
            try {

                // defaultHttpClient
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(paymentServerUrl);

                httpPost.setEntity(new UrlEncodedFormEntity(postParams));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Each line ends with a newline here, whatever line ending the server sent.
                    sb.append(line + "\n");
                }
                is.close();
                jsonTxt = sb.toString();

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // try parse the string to a JSON object
            try {
                json = new JSONObject(jsonTxt);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }

        /**
         * Turns the reply into a finishTransaction status. A status of 1 gives OK; any other
         * status copies the reason field into errMessage and gives PURCHASE_ERR; a missing status
         * or reason, or no reply at all, gives FP_PAYMENT_ERR with a fixed message. For example,
         * {"status":0,"reason":"bad signature"} reports PURCHASE_ERR with that reason.
         */
        @Override
        protected void onPostExecute(JSONObject jsonData) {
            Log.d(LOG_TAG, "Data returned from Obterex Payment Server: " + jsonData);

            if (jsonData != null) {
                try {
                    int verify_status = jsonData.getInt("status");
                    if (verify_status == 1) {
                        finishTransaction(BILLING_RESULT_OK);
                    } else {
                        errMessage = jsonData.getString("reason");
                        finishTransaction(BILLING_RESULT_PURCHASE_ERR);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errMessage = "OBTEREX: Failed to parse json data returned from Obterex Payment Server";
                    finishTransaction(BILLING_RESULT_FP_PAYMENT_ERR);
                }
            } else {
                Log.d(LOG_TAG, "Failed to retrieve json data returned from Obterex Payment Server");
                errMessage = "OBTEREX: Failed to retrieve json data returned from Obterex Payment Server";
                finishTransaction(BILLING_RESULT_FP_PAYMENT_ERR);
            }
        }

    }

    /**
     * Disposes the helper and nulls it. After that, checkOngoingPurchases reports UNAVAILABLE_ERR,
     * and doPurchase with a Google account present reports PURCHASE_ERR through the caught
     * NullPointerException; initialize must run again to rebuild the helper.
     */
    public void onDestroy() {
        Log.d(TAG, "Destroying helper."); 

        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }
    
}
