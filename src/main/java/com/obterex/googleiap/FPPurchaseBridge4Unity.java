/*
 * Static bridge that Unity calls into for Google in-app billing. Each entry point logs its
 * arguments and forwards to the GoogleInAppHandler singleton along with a callback. When that
 * callback fires, it packs the result into a JSON object and delivers it through
 * UnityPlayer.UnitySendMessage to the game object named in GAME_OBJECT_NAME. Each operation uses
 * its own Unity method name. Every callback reads GAME_OBJECT_NAME when it fires rather than when
 * the call starts, so setGameObjectName must have run by then for results to reach the intended
 * object.
 */
package com.obterex.googleiap;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FPPurchaseBridge4Unity {

    private static String LOG_TAG = "FPPurchaseBridge Unity";
    /**
     * Shared by all callbacks and read at send time, so changing it with setGameObjectName
     * redirects results that are still pending.
     */
    private static String GAME_OBJECT_NAME = "";

    static public void setGameObjectName(String aGameObjName) {
        Log.i("LOG_TAG", "setGameObjectName in FPPurchaseBridge4Unity " + aGameObjName);
        if (GAME_OBJECT_NAME != aGameObjName)
            GAME_OBJECT_NAME = aGameObjName;
    }

    public static void initialize(Activity aActivity, String aGameId, String aEnviron, String aProductIds) {
        Log.i(LOG_TAG, "initailize called, game id is " + aGameId + " aEnviron is " + aEnviron + " aProductIds is " + aProductIds);

        // Starts empty because "".split(",") would yield one empty id. A non-empty list is split
        // on commas without trimming: "a,b" gives ["a","b"], while "a, b" gives "a" and " b". A
        // null aProductIds fails "".equals and then throws NullPointerException at split.
        ArrayList<String> productIds = new ArrayList<String>();
        if (!"".equals(aProductIds))
            productIds = new ArrayList<String>(Arrays.asList(aProductIds.split(",")));

        GoogleInAppHandler.sharedInstance().initialize(aActivity, aGameId, aEnviron, productIds, new GoogleInAppHandler.onInitFinishedCallback() {
            @Override
            public void onInitFinished(int aStatus, String aLocalpricesJson) {
                String jsonData = "";
                try {
                    JSONObject unityJson = new JSONObject();
                    unityJson.put("status", aStatus);
                    unityJson.put("localpricesjson", aLocalpricesJson);

                    jsonData = unityJson.toString();
                }
                catch (JSONException e) {
                    Log.i(LOG_TAG, "Jsonn error " + e.getMessage());
                }
                // Sent even when building the JSON failed, in which case Unity receives the empty
                // string.
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "onFPInitPurchaseFinished", jsonData );
            }
        });
    }

    public static void doPurchase(String aProductId, String aUId, String aThroughCargoMsg) {
        Log.i(LOG_TAG, "doPurchase called, aProductId is " + aProductId + " aThroughCargoMsg is " + aThroughCargoMsg);

        GoogleInAppHandler.sharedInstance().doPurchase(aProductId, aUId, aThroughCargoMsg, new GoogleInAppHandler.onPurchaseFinishedCallback(){
            @Override
            public void onPurchaseFinished(int aState, String aErrString, String aProductId, String aZoneId, String aThroughCargoMsg) {
                Log.i(LOG_TAG, "onPurchaseFinished called back");
                String jsonData = "";
                try {
                    JSONObject unityJson = new JSONObject();
                    unityJson.put("status", aState);
                    // A null error is reported as the text "no error", so the key is always
                    // present.
                    unityJson.put("error", aErrString == null ? "no error" : aErrString);
                    unityJson.put("productid", aProductId);
                    // The "userid" key carries the zone id value that the handler passes back.
                    unityJson.put("userid", aZoneId );
                    unityJson.put("throughcargomsg", aThroughCargoMsg);

                    jsonData = unityJson.toString();
                }
                catch (JSONException e) {
                    Log.i(LOG_TAG, "Jsonn error " + e.getMessage());
                }

                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "onFPDoPurchaseFinished", jsonData );
            }
        });
    }

    public static void checkOngoingPurchases() {
        Log.i(LOG_TAG, "checkOngoingPurchases called ");

        GoogleInAppHandler.sharedInstance().checkOngoingPurchases(new GoogleInAppHandler.onCheckOngoingPurchasesFinishedCallback(){
            @Override
            public void onCheckOngoingPurchasesFinished(int aState, boolean aHasUnfinishedPurchases) {
                String jsonData = "";
                try {
                    JSONObject unityJson = new JSONObject();
                    unityJson.put("status", aState);
                    // The flag is sent as the string "true" or "false" rather than as a JSON
                    // boolean.
                    unityJson.put("hasunfinishedpurchase", String.valueOf(aHasUnfinishedPurchases));

                    jsonData = unityJson.toString();
                }
                catch (JSONException e) {
                    Log.i(LOG_TAG, "Json error " + e.getMessage());
                }

                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "onFPCheckOngoingPurchasesFinished", jsonData );
            }
        });
    }

    public static void completeOngoingPurchases(String aUid, String aThroughCargoMsg) {
        Log.i(LOG_TAG, "completeOngoingPurchases called, aUid is " + aUid + " aThroughCargoMsg is " + aThroughCargoMsg);

        GoogleInAppHandler.sharedInstance().completeOngoingPurchases(aUid, aThroughCargoMsg, new GoogleInAppHandler.onPurchaseFinishedCallback(){
            @Override
            public void onPurchaseFinished(int aState, String aErrString, String aProductId, String aZoneId, String aThroughCargoMsg) {
                String jsonData = "";
                try {
                    JSONObject unityJson = new JSONObject();
                    unityJson.put("status", aState);
                    // Unlike doPurchase, a null error is passed straight to put, which drops the
                    // "error" key from the JSON instead of filling it in.
                    unityJson.put("error", aErrString);
                    unityJson.put("productid", aProductId);
                    unityJson.put("userid", aZoneId );
                    unityJson.put("throughcargomsg", aThroughCargoMsg);

                    jsonData = unityJson.toString();
                }
                catch (JSONException e) {
                    Log.i(LOG_TAG, "Json error " + e.getMessage());
                }

                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "onFPCompeleOngoingPurchasesFinished", jsonData );
            }
        });
    }
}
