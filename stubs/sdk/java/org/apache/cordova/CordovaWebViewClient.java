package org.apache.cordova;

import android.webkit.WebViewClient;

/** Stand-in for Cordova 3's web view client. */
public class CordovaWebViewClient extends WebViewClient {
    protected final CordovaInterface cordova;
    protected CordovaWebView appView;

    /**
     * Unlike Cordova's, it overrides no WebViewClient callback.
     */
    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }

    public void setWebView(CordovaWebView view) {
        this.appView = view;
    }
}
