package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

/** Part of the VK SDK stand-in: the activity hooks, with nothing to do, as it shows no activity of its own. */
public class VKUIHelper {
    public static void onCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent result) {
    }
}
