package com.obterex.payment;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FPPResponseReceiver extends CordovaPlugin {
    private String LOG_TAG = "FPPResponseReceiver";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        Log.i(LOG_TAG, "java execute called");

        // Any other action returns false, which Cordova treats as an unknown action.
        if (action.equals("cordovaClosePayment")) {
            return cordovaClosePayment(args, callbackContext);
        } else {
            return false;
        }
    }

    private boolean cordovaClosePayment (JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // The success flag is the last argument, alone or after the action's name. With no
        // arguments the payment is closed as failed. This always returns true.
        boolean isSuccess = false;
        if (args.length() > 0) {
            isSuccess = args.getBoolean(args.length() - 1);
        }
        FPPController.INSTANCE.closePayment(isSuccess);
        return true;
    }
}
