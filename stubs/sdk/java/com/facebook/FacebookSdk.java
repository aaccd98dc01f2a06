package com.facebook;

import android.content.Context;

/** Part of the Facebook SDK stand-in: its start, which needs nothing here. */
public final class FacebookSdk {
    public static void sdkInitialize(Context applicationContext) {
    }
}
