package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookStandInAccount;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Part of the Facebook SDK stand-in (a sign-in service, not rebuilt): a login answers on the main
 * looper with a token of the account signed in on the device, granting the asked permissions on top
 * of those its session had, or a cancel (the user refused) without one.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(final Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FacebookStandInAccount account = FacebookStandInAccount.signedIn();
                if (account == null) {
                    callback.onCancel();
                    return;
                }
                Set<String> granted = new HashSet<String>(permissions);
                AccessToken current = AccessToken.getCurrentAccessToken();
                if (current != null && current.getUserId().equals(account.id)) {
                    granted.addAll(current.getPermissions());
                }
                AccessToken token = new AccessToken("fb-" + UUID.randomUUID(), account.id, granted);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }
}
