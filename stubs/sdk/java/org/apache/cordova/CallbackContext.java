package org.apache.cordova;

import org.json.JSONObject;

/**
 * Stand-in for Cordova 3's callback context: it answers one cordova.exec call of the page, whose
 * success or fail function cordova.js then calls.
 */
public class CallbackContext {
    private final String callbackId;
    private final CordovaWebView webView;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void success(String message) {
        send(true, message);
    }

    public void error(String message) {
        send(false, message);
    }

    private void send(boolean ok, String message) {
        webView.evaluateJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ", " + ok
                + ", " + JSONObject.quote(message) + ");", null);
    }
}
