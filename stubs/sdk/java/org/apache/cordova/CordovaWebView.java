package org.apache.cordova;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Stand-in for Cordova 3's web view: a WebView made from a CordovaInterface, with the bridge
 * through which the page's cordova.exec reaches the plugin that config.xml names for a service.
 */
public class CordovaWebView extends WebView {
    /** The name under which cordova.js finds the bridge. */
    public static final String BRIDGE_NAME = "_cordovaNative";

    private final CordovaInterface cordova;
    private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public CordovaWebView(CordovaInterface cordova) {
        super(cordova.getActivity());
        this.cordova = cordova;
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    /**
     * Plugins are not told of a pause or a resume here, while Cordova 3 passes both on to each
     * plugin.
     */
    public void handlePause(boolean keepRunning) {
        onPause();
        if (!keepRunning) {
            pauseTimers();
        }
    }

    public void handleResume(boolean keepRunning, boolean activityResultKeepRunning) {
        resumeTimers();
        onResume();
    }

    private synchronized CordovaPlugin plugin(String service) throws Exception {
        CordovaPlugin plugin = plugins.get(service);
        String className = Config.getPluginClass(service);
        if (plugin == null && className != null) {
            plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            plugin.initialize(cordova, this);
            plugins.put(service, plugin);
        }
        return plugin;
    }

    /** What the page's script calls; the plugin runs on the UI thread. */
    public class Bridge {
        @JavascriptInterface
        public void exec(final String service, final String action, final String callbackId, final String argsJson) {
            // The plugin runs on the UI thread here, while Cordova 3 runs execute on the WebCore
            // thread, and exec returns nothing to the page.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CallbackContext callback = new CallbackContext(callbackId, CordovaWebView.this);
                    try {
                        CordovaPlugin plugin = plugin(service);
                        if (plugin == null) {
                            callback.error("CLASS_NOT_FOUND_EXCEPTION");
                        } else if (!plugin.execute(action, new JSONArray(argsJson), callback)) {
                            callback.error("INVALID_ACTION");
                        }
                    } catch (Exception e) {
                        Log.e("CordovaWebView", "exec " + service + "." + action + " failed", e);
                        callback.error(String.valueOf(e.getMessage()));
                    }
                }
            });
        }
    }
}
