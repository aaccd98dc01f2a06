package org.apache.cordova;

/** Stand-in for Cordova 3's web view client of API 11 to 17. */
public class IceCreamCordovaWebViewClient extends CordovaWebViewClient {
    public IceCreamCordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        super(cordova, view);
    }
}
