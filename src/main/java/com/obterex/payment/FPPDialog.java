/*
 * Shows a page in a full-screen, untitled Cordova web view inside a dialog, and serves as the
 * CordovaInterface that the web view and its plugins call back into. The constructors only build
 * the URL, adding the String entries of a Bundle as an encoded query. The views are created in
 * onCreate, which Dialog runs on the first show. A spinner is visible from show until the page
 * finishes loading, tracked by isLoadFinished. onPause, onStop and onResume let the owner pause
 * the web view, dismiss the dialog and later show it again.
 */
package com.obterex.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.obterex.account.AdjustInputHeight;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.IceCreamCordovaWebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class FPPDialog extends Dialog implements CordovaInterface {
    /**
     * ARGB black with alpha 0xCC out of 0xFF, painted behind the web view.
     */
    private final static int BACKGROUND_GRAY = 0xCC000000;

    private CordovaWebView cwv;
    private Activity activity;
    private CordovaPlugin activityResultCallback;
    private FrameLayout contentFrameLayout;
    private ProgressBar progressBar;
    private String LOG_TAG = "FPPDialog";
    private String url;
    private int width;
    private int height;
    /**
     * Handed to Cordova plugins through getThreadPool.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * When true, a touch outside the dialog cancels it; the back key is consumed in both cases.
     */
    private boolean canBeClosed = false;
    /**
     * Set when the page finishes; show checks it so that a dialog shown again after loading does
     * not display the spinner again.
     */
    private boolean isLoadFinished = false;

    public FPPDialog(final Activity activity,
                     String url,
                     final Bundle parameters,
                     final int height,
                     final int width,
                     boolean canBeClosed) {
        super(activity);
        setActivity(activity);
        this.url = url;
        // The encoded Bundle follows a '?', e.g. "pay.html" with only gameId "g1" gives
        // "pay.html?gameId=g1".
        this.url += "?" + FPPHelper.urlEncode(parameters);
        Log.i(LOG_TAG, "url is " + url);
        this.height = height;
        this.width = width;
        this.canBeClosed = canBeClosed;
    }

    public FPPDialog(final Activity activity,
                     String wwwFolderName,
                     String startFile,
                     final Bundle parameters,
                     final int height,
                     final int width,
                     boolean canBeClosed) {
        super(activity);
        setActivity(activity);
        this.url = "file:///android_asset/" + wwwFolderName + "/" + startFile;
        this.url += "?" + FPPHelper.urlEncode(parameters);
        Log.i(LOG_TAG, "url is " + this.url);
        this.height = height;
        this.width = width;
        this.canBeClosed = canBeClosed;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key does not cancel the dialog, and closing it is left to dismiss from the
        // owner.
        this.setCancelable(false);
        if (this.canBeClosed) {
            this.setCanceledOnTouchOutside(true);
        }
        // Consume the back key release so it does not close the dialog
        this.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Only ACTION_UP of the back key returns true; the press and every other key fall
                // through with false.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                }
                return false;
            }
        });

        // requestWindowFeature has to come before setContentView, so the title is removed before
        // any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentFrameLayout = new FrameLayout(getContext());
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LinearLayout cwvContainer = new LinearLayout(getContext());

        cwv = new CordovaWebView(this);

        cwv.setVerticalScrollBarEnabled(false);
        cwv.setHorizontalScrollBarEnabled(false);
        Log.i(LOG_TAG, "init webviews");

        // API 11-17 needs the IceCream client variant
        CordovaWebViewClient viewClient = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.i(LOG_TAG, "init icecream WebViewClient");
            viewClient = new IceCreamCordovaWebViewClient(this, cwv) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Both client variants hide the spinner and set isLoadFinished, so later calls
                    // to show leave the spinner hidden.
                    progressBar.setVisibility(View.INVISIBLE);
                    isLoadFinished = true;
                }
            };
        } else {
            viewClient = new CordovaWebViewClient(this, cwv) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.INVISIBLE);
                    isLoadFinished = true;
                }
            };
        }
        cwv.setWebViewClient(viewClient);
        viewClient.setWebView(cwv);
        CordovaChromeClient webChromeClient = new CordovaChromeClient(this, cwv);
        cwv.setWebChromeClient(webChromeClient);
        webChromeClient.setWebView(cwv);
        cwv.getSettings().setJavaScriptEnabled(true);

        Config.init(getActivity());

        cwv.loadUrl(this.url);
        // The web view takes the fixed pixel size passed to the constructor.
        cwv.setLayoutParams(new FrameLayout.LayoutParams(this.width,
                this.height));
        cwv.setVisibility(View.VISIBLE);
        // The web view stores no passwords and no form data.
        cwv.getSettings().setSavePassword(false);
        cwv.getSettings().setSaveFormData(false);

        cwvContainer.addView(cwv);
        cwvContainer.setBackgroundColor(BACKGROUND_GRAY);
        contentFrameLayout.addView(cwvContainer);
        setContentView(contentFrameLayout);
        Log.i(LOG_TAG, "finish init webviews");
        // The spinner is added after the web view's container, so it draws on top of it, centered
        // in the FrameLayout; it starts invisible until show.
        progressBar = new ProgressBar(this.getActivity(), null, android.R.attr.progressBarStyleSmall);

        contentFrameLayout.addView(progressBar);
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        progressBar.setVisibility(View.INVISIBLE);

        // Called with the host activity, not with the dialog's window.
        AdjustInputHeight.assistActivity(getActivity());
    }

    public void startActivityForResult(CordovaPlugin command, Intent intent,
                                       int requestCode) {
        // Only the plugin is recorded, so that onActivityResult can forward to it; the intent is
        // not started here and requestCode is not used.
        this.activityResultCallback = command;
    }

    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    public void show() {
        Log.d(LOG_TAG, "show called");
        // On the first call super.show runs onCreate, so progressBar exists by the next line.
        super.show();

        if (!isLoadFinished) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public Activity getActivity() {
        return this.activity;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Messages from the web view are ignored; this always returns null.
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void onStop() {
        Log.d(LOG_TAG, "onStop called");
        // Dismissing hides the window but keeps this object and its web view, so onResume can show
        // it again.
        this.dismiss();
    }

    public void onPause() {
        Log.d(LOG_TAG, "onPause called");
        // Pauses the web view with keepRunning set to true.
        cwv.handlePause(true);
    }

    public void onResume() {
        Log.d(LOG_TAG, "onResume called");
        // Shows a dialog dismissed by onStop again before the web view resumes.
        if (!this.isShowing()) {
            this.show();
        }

        cwv.handleResume(true, false);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("FPA", "java FPADialog.onActivityResult called");

        // A result reaches a plugin only if startActivityForResult or setActivityResultCallback
        // registered one.
        if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(requestCode, resultCode,
                    data);
        }
    }
}
