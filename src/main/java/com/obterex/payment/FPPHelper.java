/*
 * Reads the display metrics once, derives the payment window's pixel size from a 500 by 480 dp
 * box, and turns a Bundle's String entries into a URL-encoded query. init must run before
 * getPaymentWinSize, because metrics is set only there.
 */
package com.obterex.payment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

public enum FPPHelper {
    INSTANCE;

    private static final String LOG_TAG = "FPPHelper";

    private static final float PAYMENT_WIN_WIDTH = 500f;
    private static final float PAYMENT_WIN_HEIGHT = 480f;

    private DisplayMetrics metrics;

    public void init(Context context) {
        metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        Log.i(LOG_TAG, "Window size: (" + metrics.widthPixels + ", " + metrics.heightPixels + ")");
    }

    public Pair<Integer, Integer> getPaymentWinSize() {
        final float scale = metrics.density;
        Log.i(LOG_TAG, "Density: " + scale);
        Log.i(LOG_TAG, "Density dpi: " + metrics.densityDpi);
        // Converts dp to px with rounding; e.g. density 1.5 gives 480*1.5+0.5 = 720.5, which
        // truncates to 720.
        int paymentWinHeight = (int) (PAYMENT_WIN_HEIGHT * scale + 0.5f);
        int paymentWinWidth = (int) (PAYMENT_WIN_WIDTH * scale + 0.5f);
        int w, h;
        // At density 2 the box is 1000 by 960 px. A 1920 by 1080 screen gets 1000 by 960, and a
        // 1200 by 800 screen gets 1000 by 800. A 720 by 1280 screen, no wider than 1000, is filled
        // completely.
        if (metrics.widthPixels > paymentWinWidth) {
            w = paymentWinWidth;
            if (metrics.heightPixels < paymentWinHeight) {
                h = metrics.heightPixels;
            } else {
                h = paymentWinHeight;
            }
        } else {
            w  = metrics.widthPixels;
            h = metrics.heightPixels;
        }
        Log.i(LOG_TAG, "Use (" + w + ", " + h + ") as account info window's size");
        return new Pair<Integer, Integer>(w, h);
    }

    public static String urlEncode(Bundle parameters) {
        Uri.Builder builder = new Uri.Builder();
        // Values that are not Strings are skipped, and the order follows the Bundle's key set.
        for (String key : parameters.keySet()) {
            Object parameter = parameters.get(key);
            if (parameter instanceof String) {
                builder.appendQueryParameter(key, (String) parameter);
            }
        }
        return builder.build().getEncodedQuery();
    }
}
