/*
 * Static entry point that forwards every call to FPPController. init must come first. onStart
 * through onDestroy pass on the host activity's lifecycle, so the dialog pauses, stops and resumes
 * with it. User info set here is read only when showPayment builds a new dialog.
 */
package com.obterex.payment;

import android.app.Activity;
import android.util.Log;

public class ObterexPayment {
    private static String LOG_TAG = "ObterexPayment";

    public interface ResultHandler {
        /**
         * Called by closePayment with the flag the page sent, or with false when none was sent.
         */
        void onComplete(boolean isSuccess);
    }

    public static void init(Activity activity, String gameId, boolean isProduction) {
        Log.d(LOG_TAG, "init called");
        FPPController.INSTANCE.init(activity, gameId, isProduction);
    }

    public static void setUserInfo(String userId) {
        Log.d(LOG_TAG, "setUserInfo called");
        // Sets throughCargo to null, clearing any value set before.
        FPPController.INSTANCE.setUserInfo(userId, null);
    }

    public static void setUserInfo(String userId, String throughCargo) {
        Log.d(LOG_TAG, "setUserInfo called");
        FPPController.INSTANCE.setUserInfo(userId, throughCargo);
    }

    public static void showPayment(ResultHandler handler) {
        Log.d(LOG_TAG, "showPayment called");
        FPPController.INSTANCE.showPayment(handler);
    }

    public static void showPayment(String userId, ResultHandler handler) {
        Log.d(LOG_TAG, "showPayment called");
        // Works like setUserInfo(userId) followed by showPayment(handler), so throughCargo is
        // cleared.
        FPPController.INSTANCE.showPayment(userId, null, handler);
    }

    public static void showPayment(String userId, String throughCargo, ResultHandler handler) {
        Log.d(LOG_TAG, "showPayment called");
        FPPController.INSTANCE.showPayment(userId, throughCargo, handler);
    }


    public static void onStart() {
        FPPController.INSTANCE.onStart();
    }

    public static void onStop() {
        FPPController.INSTANCE.onStop();
    }

    public static void onPause() {
        FPPController.INSTANCE.onPause();
    }

    public static void onResume() {
        FPPController.INSTANCE.onResume();
    }

    public static void onDestroy() {
        FPPController.INSTANCE.onDestroy();
    }

}
