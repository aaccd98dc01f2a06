package com.obterex.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.obterex.account.sns.FPFacebookController;
import com.obterex.account.sns.FPVKController;
import com.obterex.account.views.WindowId;
import com.obterex.account.views.WindowManager;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

/**
 * Holds the account's state for ObterexAccount: the activity and game id, the handlers waiting for a
 * login, a bind or the user center to end, and the game's user info. The session itself is kept by
 * FPAHelper.
 */
public enum FPAController {
    INSTANCE;

    private static final String LOG_TAG = "FPAController";

    private Activity activity;
    private String gameId;
    private String serverId;
    private String gameUserId;
    private String vipLevel;

    /** Waits for a login through the windows. */
    private ObterexAccount.StateHandler loginHandler;
    /** Waits for a login or bind without UI. */
    private ObterexAccount.StateHandler withoutUIHandler;
    /** Waits for the user center to end, with how it ended so far. */
    private ObterexAccount.StateHandler accountInfoHandler;
    private FPAccountState accountInfoResult;

    /**
     * Consumes the back key, so that it does not close the account's dialogs.
     */
    public final DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
        }
    };

    public void init(Activity activity, String gameId) {
        this.activity = activity;
        this.gameId = gameId;
        FPAHelper.INSTANCE.init(activity);
        FPVKController.sharedInstance().init(activity);
        FPFacebookController.sharedInstance().init(activity);
    }

    public String getGameId() {
        return gameId;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The state of the kept session: its platform id's prefix names the social account, else an
     * e-mail makes it an e-mail login, else it is a guest's.
     */
    public FPAccountState _getLoggedInState() {
        if (FPAHelper.INSTANCE.retrieveFPID() == null) {
            return FPAccountState.NOT_LOGGED_IN;
        }
        String platformId = FPAHelper.INSTANCE.retrievePlatformId();
        String email = FPAHelper.INSTANCE.retrieveEmail();
        if (platformId != null && platformId.startsWith("fb:")) {
            return FPAccountState.LOGGED_IN_FACEBOOK;
        } else if (platformId != null && platformId.startsWith("vk:")) {
            return FPAccountState.LOGGED_IN_VK;
        } else if (email != null && email.length() > 0) {
            return FPAccountState.LOGGED_IN_EMAIL;
        }
        return FPAccountState.LOGGED_IN_EXPRESS;
    }

    /** Answers a handler with a state of the kept session. */
    private void answer(ObterexAccount.StateHandler handler, FPAccountState state) {
        if (handler != null) {
            handler.onComplete(state, FPAccountError.None, FPAHelper.INSTANCE.retrieveFPID(),
                    FPAHelper.INSTANCE.retrieveSessionKey());
        }
    }

    private static void fail(ObterexAccount.StateHandler handler, FPAccountState state, FPAccountError error) {
        if (handler != null) {
            handler.onComplete(state, error, null, null);
        }
    }

    private static String emptyToNull(String value) {
        return value == null || value.length() == 0 ? null : value;
    }

    /**
     * The platform id, with its prefix, of a social uid: VK when the VK session holds that uid, else
     * Facebook.
     */
    private static String platformIdOf(String snsUid) {
        if (snsUid == null) {
            return null;
        }
        VKAccessToken vkToken = VKSdk.getAccessToken();
        return (vkToken != null && snsUid.equals(vkToken.userId) ? "vk:" : "fb:") + snsUid;
    }

    public void getLoginState(ObterexAccount.StateHandler handler) {
        FPAccountState state = _getLoggedInState();
        if (state == FPAccountState.NOT_LOGGED_IN) {
            fail(handler, state, FPAccountError.NotLoggedIn);
        } else {
            answer(handler, state);
        }
    }

    public void login(ObterexAccount.StateHandler handler) {
        if (_getLoggedInState() != FPAccountState.NOT_LOGGED_IN) {
            getLoginState(handler);
            return;
        }
        loginHandler = handler;
        WindowManager.getInstance().showWindow(WindowId.MainLogin);
    }

    /**
     * A login through the windows succeeded; snsUid is the social uid without its prefix, null for
     * a guest or e-mail login.
     */
    public void onLoggedIn(String fpid, String sessionKey, long sessionExpireIn, String email, String snsUid) {
        Log.d(LOG_TAG, "onLoggedIn " + fpid);
        FPAHelper.INSTANCE.storeSession(fpid, sessionKey, sessionExpireIn, emptyToNull(email), platformIdOf(snsUid));
        if (loginHandler != null) {
            ObterexAccount.StateHandler handler = loginHandler;
            loginHandler = null;
            answer(handler, _getLoggedInState());
        } else if (accountInfoHandler != null) {
            // a switch of account from the user center
            ObterexAccount.StateHandler handler = accountInfoHandler;
            accountInfoHandler = null;
            answer(handler, _getLoggedInState());
        }
    }

    /**
     * A bind through the windows succeeded for the current account; the user center reports the new
     * state when it closes.
     */
    public void onBound(String fpid, String sessionKey, long sessionExpireIn, String email, String snsUid) {
        String platformId = platformIdOf(snsUid);
        FPAHelper.INSTANCE.storeSession(fpid, sessionKey, sessionExpireIn,
                email != null ? email : FPAHelper.INSTANCE.retrieveEmail(),
                platformId != null ? platformId : FPAHelper.INSTANCE.retrievePlatformId());
        accountInfoResult = _getLoggedInState();
    }

    public void loginWithoutUI(FPAccountType accountType, ObterexAccount.StateHandler handler) {
        withoutUIHandler = handler;
        if (accountType == FPAccountType.EXPRESS) {
            FPAHttpProxy.INSTANCE.sendExpressLoginRequest();
        } else if (accountType == FPAccountType.FACEBOOK) {
            FPAHttpProxy.INSTANCE.sendLoginWithFacebookRequest();
        } else if (accountType == FPAccountType.VK) {
            FPAHttpProxy.INSTANCE.sendLoginWithVKRequest();
        } else {
            withoutUIHandler = null;
            fail(handler, FPAccountState.ERROR, FPAccountError.UnkownAccountType);
        }
    }

    public void onLoggedInWithoutUI(String fpid, String sessionKey, long sessionExpireIn, String email,
                                    String platformId, FPAccountError errorCode) {
        ObterexAccount.StateHandler handler = withoutUIHandler;
        withoutUIHandler = null;
        if (errorCode != FPAccountError.None) {
            fail(handler, FPAccountState.ERROR, errorCode);
            return;
        }
        FPAHelper.INSTANCE.storeSession(fpid, sessionKey, sessionExpireIn, emptyToNull(email), emptyToNull(platformId));
        answer(handler, _getLoggedInState());
    }

    public void bindAccountWithoutUI(FPAccountType accountType, ObterexAccount.StateHandler handler) {
        if (_getLoggedInState() == FPAccountState.NOT_LOGGED_IN) {
            fail(handler, FPAccountState.ERROR, FPAccountError.NotLoggedIn);
            return;
        }
        withoutUIHandler = handler;
        if (accountType == FPAccountType.FACEBOOK) {
            FPAHttpProxy.INSTANCE.sendBindWithFacebookRequest();
        } else if (accountType == FPAccountType.VK) {
            FPAHttpProxy.INSTANCE.sendBindWithVKRequest();
        } else {
            withoutUIHandler = null;
            fail(handler, FPAccountState.ERROR, FPAccountError.UnkownAccountType);
        }
    }

    public void onBindedWithoutUI(String fpid, String sessionKey, long sessionExpireIn, String email,
                                  String platformId, FPAccountError errorCode) {
        ObterexAccount.StateHandler handler = withoutUIHandler;
        withoutUIHandler = null;
        if (errorCode != FPAccountError.None) {
            fail(handler, FPAccountState.ERROR, errorCode);
            return;
        }
        FPAHelper.INSTANCE.storeSession(fpid, sessionKey, sessionExpireIn, FPAHelper.INSTANCE.retrieveEmail(), platformId);
        answer(handler, _getLoggedInState());
    }

    /**
     * Ends the session and the social ones; the guest GUID stays.
     */
    public void logoutWithoutUI() {
        FPAHelper.INSTANCE.clearSession();
        FPVKController.sharedInstance().logout();
        FPFacebookController.sharedInstance().logout();
    }

    public void logoutFromAccountInfo() {
        logoutWithoutUI();
        accountInfoResult = FPAccountState.LOGOUT;
    }

    public void setUserInfo(String serverId, String gameUserId, String vipLevel) {
        this.serverId = serverId;
        this.gameUserId = gameUserId;
        this.vipLevel = vipLevel;
    }

    public void showAccountInfo(String serverId, String userId, String vipLevel, ObterexAccount.StateHandler handler) {
        setUserInfo(serverId, userId, vipLevel);
        showAccountInfo(handler);
    }

    public void showAccountInfo(ObterexAccount.StateHandler handler) {
        if (_getLoggedInState() == FPAccountState.NOT_LOGGED_IN) {
            fail(handler, FPAccountState.NOT_LOGGED_IN, FPAccountError.NotLoggedIn);
            return;
        }
        accountInfoHandler = handler;
        accountInfoResult = FPAccountState.NO_CHANGE;
        WindowManager.getInstance().showWindow(WindowId.UserCenter);
    }

    /**
     * The user closed the windows: the user center's handler hears how it ended.
     */
    public void onWindowsClosed() {
        ObterexAccount.StateHandler handler = accountInfoHandler;
        accountInfoHandler = null;
        answer(handler, accountInfoResult);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FPVKController.sharedInstance().onActivityResult(requestCode, resultCode, data);
        FPFacebookController.sharedInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
        FPVKController.sharedInstance().onResume();
    }

    public void onDestroy() {
        FPVKController.sharedInstance().onDestroy();
    }

    public void onNewIntent(Intent intent) {
    }
}
