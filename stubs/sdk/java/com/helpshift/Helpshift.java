package com.helpshift;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.Map;

/**
 * Stand-in for Helpshift (a support service that would outgrow its two calls): it keeps the user
 * identifier and shows a plain FAQ screen that names it.
 */
public class Helpshift {
    private static String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void showFAQs(Activity activity, Map config) {
        new AlertDialog.Builder(activity)
                .setTitle("FAQ")
                .setMessage("Frequently asked questions\n\nHow do I keep my progress? Bind your account in the"
                        + " user center.\n\nSupport ID: " + userIdentifier
                        + (Boolean.TRUE.equals(config.get("requireEmail")) ? "\nAn e-mail is needed to contact us." : ""))
                .setPositiveButton("Close", null)
                .show();
    }
}
