/*
 * Shows a full-screen, transparent dialog hosting a Cordova web view. The view loads either a
 * given URL or a page from the app's assets, with the Bundle params appended as a query string.
 * The dialog serves as the web view's CordovaInterface, supplying the activity and a thread pool
 * and holding the plugin waiting for an activity result. onCreate builds a FrameLayout holding a
 * dimmed LinearLayout with the web view, plus a centered spinner. The spinner is visible from
 * show() until the page-finished callback sets pageLoaded. onPause, onResume and onActivityResult
 * are not Dialog callbacks, so they run only when called explicitly.
 */
package com.obterex.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.obterex.payment.FPPHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.IceCreamCordovaWebViewClient;

public class FPADialog extends Dialog implements CordovaInterface  {

	private Activity activity;
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

	private CordovaPlugin activityResultCallback;		
	private CordovaWebView webView;
	private String url;
	private int height;
	private int width;
	private String LOG_TAG = "FPADialog";
	/**
	 * ARGB black with alpha 0xCC, about 80% opaque, drawn behind the web view.
	 */
	private static final int OVERLAY_COLOR = 0xCC000000;
	private FrameLayout container;
	private ProgressBar progressBar;
	private boolean canBeClosed = false;
	private boolean pageLoaded = false;

	public FPADialog(Activity myActivity, String urlstring,
			Bundle params, int novaHeight, int novaWidth,
			boolean novaCanEverBeClosed) {

		super(myActivity);
		this.setActivity(myActivity);
		
		url = urlstring;
		// A "?" is always appended. A urlstring that already has a query string would therefore
		// end up with two.
		url = url + "?" + FPPHelper.urlEncode(params);
		Log.d(LOG_TAG, "url is " + urlstring);
		height = novaHeight;
		width = novaWidth;
		canBeClosed = novaCanEverBeClosed;
	}
	
	public FPADialog(Activity myActivity,
			String www_folder_name,
			String start_file,
			Bundle params, int novaHeight,
			int novaWidth, boolean novaCanEverBeClosed) {

		super(myActivity);
		this.setActivity(myActivity);
		
		url = "file:///android_asset/" + www_folder_name + "/" + start_file;
		url = url + "?" + FPPHelper.urlEncode(params);
		Log.d(LOG_TAG, "url is " + url);
		height = novaHeight;
		width = novaWidth;
		canBeClosed = novaCanEverBeClosed;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
						
		this.setCancelable(false);
		// Dialog.setCanceledOnTouchOutside(true) also turns cancelable back on. When canBeClosed
		// is set, the dialog is therefore cancelable and closes on an outside touch; otherwise
		// neither applies.
		if (canBeClosed)
			this.setCanceledOnTouchOutside(true);
		
		this.setOnKeyListener(FPAController.INSTANCE.onKeyListener);

		// Must come before setContentView, which webViewInit calls.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must run first, because webViewInit adds views to container and sets it as the content
		// view.
		containerInit();
		webViewInit();

		// Progress bar is added last so it is drawn above the web view
		progressBar = new ProgressBar(this.getActivity(), null, android.R.attr.progressBarStyleSmall);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		progressBar.setLayoutParams(params);
		// Stays hidden until show() finds the page not yet loaded.
		progressBar.setVisibility(View.INVISIBLE);
		container.addView(progressBar);
		
		// Activity height adaptation
		AdjustInputHeight.assistActivity(getActivity());
	}

	private void webViewInit() {
		// Make WebView as a transparent view
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		LinearLayout cwvContainer =  new LinearLayout(getContext());
		webView = new CordovaWebView(this);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		Log.i(LOG_TAG, "init webviews");
		CordovaWebViewClient wvc;
		// API levels from Honeycomb through Jelly Bean MR1 use the IceCream client. Both branches
		// override onPageFinished in the same way: hide the spinner and mark the page loaded.
		if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
			Log.i(LOG_TAG, "init icecream WebViewClient");
			wvc = new IceCreamCordovaWebViewClient(this, webView) {				
				
		        @Override
		        public void onPageFinished(WebView view, String url) {
		            super.onPageFinished(view, url);
		            progressBar.setVisibility(View.INVISIBLE);
		            // Lets a later show() skip the spinner if the page finished before the dialog
		            // appeared.
		            pageLoaded = true;
		        }
		    };	
		}
		else {
			wvc = new CordovaWebViewClient(this, webView) {				
	
		        @Override
		        public void onPageFinished(WebView view, String url) {
		            super.onPageFinished(view, url);
		            progressBar.setVisibility(View.INVISIBLE);
		            pageLoaded = true;
		        }
		    };		    
		}
		
		webView.setWebViewClient(wvc); 
		// The client is linked in both directions, and so is the chrome client below.
		wvc.setWebView(webView);
		CordovaChromeClient wcc = new CordovaChromeClient(this, webView);
		webView.setWebChromeClient(wcc);
		wcc.setWebView(webView);
		webView.getSettings().setJavaScriptEnabled(true);

        // Loads the Cordova configuration for the activity before the first URL is loaded.
        Config.init(getActivity());
        webView.loadUrl(url);
    
        // The caller's width and height size only the web view, not the dimmed container around
        // it.
        webView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        webView.setVisibility(View.VISIBLE);

        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        
        cwvContainer.addView(webView);
        cwvContainer.setBackgroundColor(OVERLAY_COLOR );
        
        container.addView(cwvContainer);
        
		setContentView(container);
				
		Log.i(LOG_TAG, "finish init webviews");
	}

	private void containerInit() {

		container  = new FrameLayout(this.getContext());

	}

	/**
	 * Shows the spinner only while the page is still loading.
	 */
	public void show() {
		Log.d(LOG_TAG, "show called");
		super.show();
		if (!pageLoaded)
			progressBar.setVisibility(View.VISIBLE);
	}

	public Activity getActivity() {
		return this.activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public ExecutorService getThreadPool()
	{
		return threadPool;
	}

	public Object onMessage(String id, Object data) {
		return null;
	}

	public void setActivityResultCallback(CordovaPlugin plugin) {
		activityResultCallback = plugin;
	}

	@SuppressWarnings("deprecation")
	public void startActivityForResult(CordovaPlugin command, Intent intent,
			int requestCode) {
		// Records the plugin so onActivityResult can hand it the result. The intent and request
		// code are not used here.
		activityResultCallback = command;
	}

	@Override
	public void onStop() {
		Log.d(LOG_TAG, "onStop called");
		// Dismisses the dialog whenever it stops.
		dismiss();
	}
	
	public void onPause() {
		Log.d(LOG_TAG, "onPause called");
		// Forwards the pause to the web view.
		webView.handlePause(true);
	}	
	
	/**
	 * Shows the dialog again if it was hidden, then resumes the web view.
	 */
	public void onResume() {
		Log.d(LOG_TAG, "onResume called");
		if (!this.isShowing())
			this.show();
		webView.handleResume(true, false);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Log.i("FPA", "java FPADialog.onActivityResult called");
		// Reads the field once into a local before the null check and the call.
		CordovaPlugin callback = activityResultCallback;
		if(callback != null)
			callback.onActivityResult(requestCode, resultCode, intent);
	}
}
