/*
 * Holds the one payment dialog, the settings it is built from, and the handler that receives its
 * result. init must run before showPayment, because it stores the activity, game id and
 * environment, and it gives FPPHelper the display metrics used to size the window. showPayment
 * builds the dialog once, with its parameters fixed in the page URL, and re-shows it on later
 * calls. closePayment reports the result and drops the dialog. Pause, stop and resume are
 * forwarded to the dialog when one exists.
 */
package com.obterex.payment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

/**
 * Single-instance holder of the one payment dialog and its state; it is reached from
 * ObterexPayment and FPPResponseReceiver.
 */
public enum FPPController {
    INSTANCE;

    private static final String LOG_TAG = "FPPController";
    private static final String WWW_FOLDER = "fpp_www";

    /**
     * Set by the showPayment call that builds the dialog and cleared only by closePayment; onStop
     * dismisses the dialog but keeps it here so it can be shown again.
     */
    private FPPDialog paymentDialog = null;
    private ObterexPayment.ResultHandler resultHandler = null;

    private Activity activity;
    private String gameId;
    private boolean isProduction = true;
    private String userId = null;
    private String throughCargo = null;

    public void init(Activity activity, String gameId, boolean isProduction) {
        this.gameId = gameId;
        this.activity = activity;
        this.isProduction = isProduction;
        FPPHelper.INSTANCE.init(this.activity);
    }

    private void reset() {
        paymentDialog = null;
    }

    public void showPayment(ObterexPayment.ResultHandler handler) {
        Log.d(LOG_TAG, "showPayment called");

        // With a dialog already present, neither the handler passed in nor new user info takes
        // effect; the handler from the building call stays in use.
        if (paymentDialog != null) {
            if (!paymentDialog.isShowing()) {
                Log.d(LOG_TAG, "paymentDialog is not null but is not showing");
                paymentDialog.show();
            } else {
                Log.d(LOG_TAG,"showPayment called when the dialog is already shown");
            }
        } else {
            resultHandler = handler;

            Bundle dialogParams = new Bundle();
            // Null values become empty strings, so every key is still present in the query.
            dialogParams.putString("gameId", gameId != null ? gameId : "");
            dialogParams.putString("userId", userId != null ? userId : "");
            dialogParams.putString("throughCargo", throughCargo != null ? throughCargo : "");
            dialogParams.putString("environment", this.isProduction ? "prod" : "sandbox");
            dialogParams.putString("isStatusBarProblemFixed", "YES");

            Log.i(LOG_TAG, "params is " + dialogParams);
            Pair<Integer, Integer> size = FPPHelper.INSTANCE.getPaymentWinSize();
            // The Pair is (width, height), so second is passed as the height argument and first as
            // the width.
            paymentDialog = new FPPDialog(activity, WWW_FOLDER, "index.html", dialogParams, size.second, size.first, false);

            paymentDialog.show();
        }
    }

    public void showPayment(String userId, String throughCargo, ObterexPayment.ResultHandler handler) {
        setUserInfo(userId, throughCargo);
        showPayment(handler);
    }

    public void setUserInfo(String userId, String throughCargo) {
        this.userId = userId;
        this.throughCargo = throughCargo;
    }

    public void closePayment(boolean isSuccess) {
        if (resultHandler != null) {
            // The handler is told the result before the dialog is dismissed; reset then lets the
            // next showPayment build a new dialog.
            resultHandler.onComplete(isSuccess);
        }
        if (paymentDialog != null)
            paymentDialog.dismiss();
        reset();
    }

    public void onStart() {
    }

    public void onStop() {
        Log.d(LOG_TAG, "onStop called, paymentDialog:" + paymentDialog);
        if (paymentDialog != null)
            paymentDialog.onStop();
    }

    public void onPause() {
        Log.d(LOG_TAG, "onPause called");
        if (paymentDialog != null)
            paymentDialog.onPause();
    }

    public void onResume() {
        Log.d(LOG_TAG, "onResume called, paymentDialog:" + paymentDialog);

        Handler handler = new Handler();
        // The dialog is captured now, so after the one-second delay the Runnable acts on this
        // instance even if the field has changed since. new Handler() binds to the calling
        // thread's Looper.
        final FPPDialog pd = paymentDialog;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pd != null) {
                    pd.onResume();
                }
            }
        }, 1000);
    }

    public void onDestroy() {
    }
}
