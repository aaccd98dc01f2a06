package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;

import java.util.UUID;

/**
 * Part of the VK SDK stand-in (a sign-in service, not rebuilt): authorize answers on the main
 * looper with a new token of the account signed in on the device, or access denied without one.
 */
public class VKSdk {
    private static VKSdkListener listener;
    private static VKAccessToken token;

    public static void initialize(VKSdkListener sdkListener, String appId) {
        listener = sdkListener;
    }

    public static void authorize(String... scope) {
        authorize(scope, false, false);
    }

    public static void authorize(String[] scope, boolean revokeAccess, boolean forceOAuth) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VKStandInAccount account = VKStandInAccount.signedIn();
                if (account == null) {
                    listener.onAccessDenied(new VKError("User denied access"));
                } else {
                    synchronized (VKSdk.class) {
                        token = new VKAccessToken("vk-" + UUID.randomUUID(), String.valueOf(account.id), account.email);
                    }
                    listener.onReceiveNewToken(token);
                }
            }
        });
    }

    public static synchronized void logout() {
        token = null;
    }

    /** True when a session was kept. */
    public static synchronized boolean wakeUpSession() {
        return token != null;
    }

    public static synchronized boolean isLoggedIn() {
        return token != null;
    }

    public static synchronized VKAccessToken getAccessToken() {
        return token;
    }

    /** The account of the session, while it is still signed in on the device. */
    public static synchronized VKStandInAccount sessionAccount() {
        VKStandInAccount account = VKStandInAccount.signedIn();
        return token != null && account != null && token.userId.equals(String.valueOf(account.id)) ? account : null;
    }
}
