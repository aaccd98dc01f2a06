/*
 * Gives the host application one static entry point for account login, binding, logout, user info
 * and the account-info screen, with every call forwarded to the single FPAController.INSTANCE.
 * Results come back asynchronously through StateHandler callbacks rather than return values. The
 * on... methods pass Activity events and results through to the controller without logging, so the
 * controller sees the same lifecycle the host does. All state lives in the controller; this class
 * holds only its log tag.
 */
package com.obterex.account;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class ObterexAccount {
    private static String LOG_TAG = "FPA ObterexAccount";

    /**
     * Completion callback shared by login, login state, binding and account info; it carries the
     * resulting state, an error code (None when it succeeded) and the platform id and session key.
     */
    public interface StateHandler {
        void onComplete(FPAccountState state, FPAccountError errorCode, String fpid, String sessionKey);
    }

    public interface AvailableTypesHandler {
        void onComplete(List<FPAccountType> types);
    }

    /**
     * Hands the Activity and game id to the controller, which uses them in later calls.
     */
    public static void init(Activity aActivity, String aGameId) {
        Log.d(LOG_TAG, "init called");
        FPAController.INSTANCE.init(aActivity, aGameId);
    }

    public static void login(StateHandler handler) {
        Log.d(LOG_TAG, "login called");
        FPAController.INSTANCE.login(handler);
    }

    /**
     * Log in without showing UI
     */
    public static void loginWithoutUI(FPAccountType aAccountType, StateHandler handler) {
        Log.d(LOG_TAG, "loginWithoutUI called 20160718");
        FPAController.INSTANCE.loginWithoutUI(aAccountType, handler);
    }

    public static void getLoginState(StateHandler handler) {
        Log.d(LOG_TAG, "getLoginState called");
        FPAController.INSTANCE.getLoginState(handler);
    }


    /**
     * Binds the current login to another account type; the outcome arrives through the handler.
     */
    public static void bindAccountWithoutUI(FPAccountType aAccountType, StateHandler handler) {
        Log.d(LOG_TAG, "bindWithoutUI called");
        FPAController.INSTANCE.bindAccountWithoutUI(aAccountType, handler);
    }

    /**
     * Takes no handler, so the caller receives no completion for logout.
     */
    public static void logout() {
        Log.d(LOG_TAG, "logout called");
        FPAController.INSTANCE.logoutWithoutUI();
    }

    /**
     * Passes server, game user id and VIP level to the controller for later use; nothing is
     * returned.
     */
    public static void setUserInfo(String serverId, String gameUserId, String vipLevel) {
        Log.d(LOG_TAG, "setUserInfo called");
        FPAController.INSTANCE.setUserInfo(serverId, gameUserId, vipLevel);
    }

    public static void showAccountInfo(StateHandler handler) {
        Log.d(LOG_TAG, "showAccountInfo called");
        FPAController.INSTANCE.showAccountInfo(handler);
    }

    /**
     * Same as the one-argument form but supplies user info in the same call.
     */
    public static void showAccountInfo(String serverId, String userId, String vipLevel, StateHandler handler) {
        Log.d(LOG_TAG, "showAccountInfo called with user info");
        FPAController.INSTANCE.showAccountInfo(serverId, userId, vipLevel, handler);
    }


    /**
     * Forwards Activity results so that login flows started by the controller can receive their
     * responses.
     */
    public static void onActivityResult (int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult called");
        FPAController.INSTANCE.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The following lifecycle calls are forwarded one-to-one and should be called from the host
     * Activity's matching callbacks.
     */
    public static void onStart() {
        FPAController.INSTANCE.onStart();
    }

    public static void onStop() {
        FPAController.INSTANCE.onStop();
    }

    public static void onPause() {
        FPAController.INSTANCE.onPause();
    }

    public static void onResume() {
        FPAController.INSTANCE.onResume();
    }

    public static void onDestroy() {
        FPAController.INSTANCE.onDestroy();
    }

    public static void onNewIntent(Intent intent) {
        FPAController.INSTANCE.onNewIntent(intent);
    }
}
