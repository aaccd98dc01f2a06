package org.apache.cordova;

import android.webkit.WebChromeClient;

/** Stand-in for Cordova 3's chrome client. */
public class CordovaChromeClient extends WebChromeClient {
    protected final CordovaInterface cordova;
    protected CordovaWebView appView;

    /**
     * Unlike Cordova's, it overrides no WebChromeClient callback.
     */
    public CordovaChromeClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }

    public void setWebView(CordovaWebView view) {
        this.appView = view;
    }
}
