package com.obterex.sdk.utils;

import android.app.Activity;

/**
 * Stand-in for the maker's utility SDK, which cannot be had: it keeps the activity that the game
 * hands it and returns it as the current one.
 */
public class ContextUtils {
    private static Activity currentActivity;

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }
}
