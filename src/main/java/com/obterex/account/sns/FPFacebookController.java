/*
 * Wraps the Facebook SDK for the account and social calls: a login with profile, e-mail and
 * friends read permissions, single-permission requests, profile and friend lookups, feed, photo,
 * Open Graph and app-request posts, and a group check. Logins and permission requests all go
 * through the one LoginManager callback registered in init, which answers whichever of
 * mLoginHandler and mPermissionHandler is pending and clears it. Each handler therefore waits for
 * one answer at most, and a new request replaces an old one. Graph calls use the current access
 * token and run asynchronously; posts that need publish_actions ask for it first unless told not
 * to.
 */
package com.obterex.account.sns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obterex.account.ObterexFacebookService;
import com.obterex.account.ObterexFacebookUser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FPFacebookController {

    /**
     * Receives success=false with all three strings null when the login is cancelled or fails.
     */
    public interface LoginHandler {
        public void handle(boolean success, String userId, String email, String accessToken);
    }

    /**
     * Package-visible, so code in the sns package can reach or replace the shared controller.
     */
    static FPFacebookController mInstance;

    private static final String FRIENDS_PERMISSION = "user_friends";
    private static final String PUBLISH_PERMISSION = "publish_actions";
    /**
     * Read permissions asked for by login(); askFriendsPermission asks for user_friends alone.
     */
    private final static List<String> mPermissionsNeed = Arrays.asList("public_profile", "email", FRIENDS_PERMISSION);

    private String LOG_TAG = "FP Facebook controller";

    /**
     * When set, a Facebook login without UI goes on only for members of this group.
     */
    public String groupIdForTesting = null;

    private Activity mActivity;
    private CallbackManager mCallbackManager;
    /**
     * The pending login answer; finishLogin clears it before calling, so a handler that starts a
     * new login is not overwritten.
     */
    private LoginHandler mLoginHandler;
    private ObterexFacebookService.AskPermissionResultHandler mPermissionHandler;
    /**
     * Which permission the pending permission handler waits for, checked against the token's
     * granted set on success.
     */
    private String mPermissionAsked;
    /**
     * The profile cached by getUserData and cleared by logout.
     */
    private ObterexFacebookUser mUser;

    public FPFacebookController() {
        // As with the VK controller, the most recently built controller is the shared one.
        FPFacebookController.mInstance = this;
    }

    public static FPFacebookController sharedInstance() {
        if (mInstance == null) {
            mInstance = new FPFacebookController();
        }
        return mInstance;
    }

//---------------------------------------------------------------------------------------
// callbacks
//----------------------------------------------------------------------------------------
    private final FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult result) {
            Log.i(LOG_TAG, "FP Facebook login succeeded");
            // A permission request reuses the login flow, so its result arrives here; the handler
            // is cleared before it runs.
            if (mPermissionHandler != null) {
                ObterexFacebookService.AskPermissionResultHandler handler = mPermissionHandler;
                mPermissionHandler = null;
                handler.handle(result.getAccessToken().getPermissions().contains(mPermissionAsked));
            }
            // A login pending at the same time is answered too, after a second graph call that
            // fetches the e-mail.
            if (mLoginHandler != null) {
                final AccessToken token = result.getAccessToken();
                // The e-mail comes from the user's profile.
                graph("me", null, HttpMethod.GET, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // A failed profile call, or a profile without e-mail, still counts as a
                        // successful login, with a null email.
                        String email = response.getError() == null ? response.getJSONObject().optString("email", null) : null;
                        finishLogin(true, token.getUserId(), email, token.getToken());
                    }
                });
            }
        }

        @Override
        public void onCancel() {
            Log.i(LOG_TAG, "FP Facebook login cancelled");
            onFailure();
        }

        @Override
        public void onError(FacebookException error) {
            Log.i(LOG_TAG, "FP Facebook login error: " + error.getMessage());
            onFailure();
        }

        // Cancel and error are handled alike: any pending permission handler gets false, and any
        // pending login gets false with null strings.
        private void onFailure() {
            if (mPermissionHandler != null) {
                ObterexFacebookService.AskPermissionResultHandler handler = mPermissionHandler;
                mPermissionHandler = null;
                handler.handle(false);
            }
            finishLogin(false, null, null, null);
        }
    };

    /**
     * Reads and clears the handler before calling it, so a nested login() from inside the handler
     * keeps its own handler.
     */
    private void finishLogin(boolean success, String userId, String email, String accessToken) {
        if (mLoginHandler != null) {
            LoginHandler handler = mLoginHandler;
            mLoginHandler = null;
            handler.handle(success, userId, email, accessToken);
        }
    }

    /**
     * Uses optString throughout, so a missing id or name becomes an empty string instead of
     * throwing.
     */
    private static ObterexFacebookUser toUser(JSONObject json) {
        ObterexFacebookUser user = new ObterexFacebookUser();
        user.setUid(json.optString("id"));
        user.setName(json.optString("name"));
        user.setEmail(json.optString("email", null));
        user.setGender(json.optString("gender", ""));
        JSONObject picture = json.optJSONObject("picture");
        user.setPic(picture != null && picture.optJSONObject("data") != null ? picture.optJSONObject("data").optString("url") : null);
        return user;
    }

    /**
     * Uses whatever token is current at call time and answers through the callback once the
     * request completes.
     */
    private void graph(String path, Bundle params, HttpMethod method, GraphRequest.Callback callback) {
        new GraphRequest(AccessToken.getCurrentAccessToken(), path, params, method, callback).executeAsync();
    }

    private void post(String path, Bundle params, final ObterexFacebookService.ShareResultHandler handler) {
        graph(path, params, HttpMethod.POST, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    Log.i(LOG_TAG, "post failed: " + response.getError());
                }
                // Success means only that the graph response carried no error.
                handler.handle(response.getError() == null);
            }
        });
    }

    /**
     * Posts once publish_actions is granted; it is asked for unless useApiOnly, which then fails.
     */
    private void postWithPublishPermission(final String path, final Bundle params, boolean useApiOnly,
                                           final ObterexFacebookService.ShareResultHandler handler) {
        // The path and params are captured as final so that the post can run later, after the
        // permission dialog answers.
        if (hasPublishPermission()) {
            post(path, params, handler);
        } else if (useApiOnly) {
            handler.handle(false);
        } else {
            askPublishPermission(new ObterexFacebookService.AskPermissionResultHandler() {
                @Override
                public void handle(boolean isSuccess) {
                    if (isSuccess) {
                        post(path, params, handler);
                    } else {
                        handler.handle(false);
                    }
                }
            });
        }
    }

//---------------------------------------------------------------------------------------
// public APIs
//----------------------------------------------------------------------------------------
    public void init(Activity act) {
        Log.i(LOG_TAG, "FP Facebook init");
        mActivity = act;
        // sdkInitialize comes first, so the SDK is ready before the callback manager and
        // LoginManager are used.
        FacebookSdk.sdkInitialize(act.getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        // Registers the one callback that both login and the permission requests report to.
        LoginManager.getInstance().registerCallback(mCallbackManager, loginCallback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Before init there is no callback manager, and results are dropped.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void login(LoginHandler handler) {
        Log.i(LOG_TAG, "FP Facebook login called");
        // A second call made before the first is answered replaces the handler, and the first
        // handler is then never called.
        mLoginHandler = handler;
        LoginManager.getInstance().logInWithReadPermissions(mActivity, mPermissionsNeed);
    }

    public void logout() {
        Log.i(LOG_TAG, "logout called");
        LoginManager.getInstance().logOut();
        // Clearing the cached user makes the next getUserData fetch again.
        mUser = null;
    }

    public boolean getIsLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public String getAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null ? token.getToken() : null;
    }

    public boolean hasFriendsPermission() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Checks only the current token's granted set; a null token means false.
        return token != null && token.getPermissions().contains(FRIENDS_PERMISSION);
    }

    public boolean hasPublishPermission() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && token.getPermissions().contains(PUBLISH_PERMISSION);
    }

    public void askFriendsPermission(ObterexFacebookService.AskPermissionResultHandler handler) {
        mPermissionHandler = handler;
        // Recorded so that the login callback can test whether this permission ended up granted.
        mPermissionAsked = FRIENDS_PERMISSION;
        LoginManager.getInstance().logInWithReadPermissions(mActivity, Collections.singletonList(FRIENDS_PERMISSION));
    }

    public void askPublishPermission(ObterexFacebookService.AskPermissionResultHandler handler) {
        mPermissionHandler = handler;
        mPermissionAsked = PUBLISH_PERMISSION;
        // Publish permissions go through the publish login call, unlike read permissions.
        LoginManager.getInstance().logInWithPublishPermissions(mActivity, Collections.singletonList(PUBLISH_PERMISSION));
    }

    public void getUserData(final ObterexFacebookService.UserDataHandler handler) {
        // A cached user is returned at once until logout() clears it.
        if (mUser != null) {
            handler.handle(mUser);
            return;
        }
        Bundle params = new Bundle();
        // Asks for the fields that toUser reads, with picture as a nested object.
        params.putString("fields", "id,name,email,gender,picture");
        graph("me", params, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    Log.i(LOG_TAG, "getUserData error " + response.getError());
                    // A failed fetch leaves the cache empty, so the next call retries.
                    handler.handle(null);
                    return;
                }
                mUser = toUser(response.getJSONObject());
                handler.handle(mUser);
            }
        });
    }

    /**
     * An empty or missing friend list is reported as null, as the VK controller does.
     */
    public void getGameFriends(final ObterexFacebookService.FriendsDataHandler handler) {
        Bundle params = new Bundle();
        // Email is not requested, so each friend built by toUser has a null e-mail.
        params.putString("fields", "id,name,gender,picture");
        graph("me/friends", params, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONArray data = response.getError() == null ? response.getJSONObject().optJSONArray("data") : null;
                if (data == null || data.length() == 0) {
                    handler.handle(null);
                    return;
                }
                List<ObterexFacebookUser> friends = new ArrayList<ObterexFacebookUser>();
                for (int i = 0; i < data.length(); i++) {
                    friends.add(toUser(data.optJSONObject(i)));
                }
                handler.handle(friends);
            }
        });
    }

    public void share(String aTitle, String aMessage, String aLink, String aPic, ObterexFacebookService.ShareResultHandler aHandler) {
        Log.i(LOG_TAG, "share called");
        Bundle params = new Bundle();
        params.putString("name", aTitle);
        params.putString("message", aMessage);
        params.putString("link", aLink);
        params.putString("picture", aPic);
        // useApiOnly is false here, so a missing publish permission is always asked for.
        postWithPublishPermission("me/feed", params, false, aHandler);
    }

    public void shareImage(String aMessage, String aImgPath, String aLink, ObterexFacebookService.ShareResultHandler aHandler) {
        Log.i(LOG_TAG, "shareImage called");
        byte[] image;
        try {
            // Any read failure, a missing file included, answers false before any network call.
            image = Files.readAllBytes(new File(aImgPath).toPath());
        } catch (Exception e) {
            Log.i(LOG_TAG, "There's no photo for the path: " + aImgPath);
            aHandler.handle(false);
            return;
        }
        Bundle params = new Bundle();
        // For example, message "Won!" and link "L" make the caption "Won!" and "L" on two lines.
        params.putString("caption", aMessage + "\n" + aLink);
        params.putByteArray("source", image);
        postWithPublishPermission("me/photos", params, false, aHandler);
    }

    public void publishOpenGraph(String aNamespace, String aAction, String aObject, String aTitle, String aMessage,
                                 String aLink, String aPic, boolean useApiOnly,
                                 final ObterexFacebookService.PublishOpenGraphResultHandler aHandler) {
        Log.i(LOG_TAG, "publishOpenGraph called");
        Bundle params = new Bundle();
        try {
            // Example: with namespace mygame, object level and action beat, the param key is
            // level, holding JSON whose og:type is mygame:level, and the post goes to
            // me/mygame:beat. A put with a null value removes the key, so null fields are left out
            // of the object.
            params.putString(aObject, new JSONObject().put("og:type", aNamespace + ":" + aObject).put("og:title", aTitle)
                    .put("og:description", aMessage).put("og:url", aLink).put("og:image", aPic).toString());
        } catch (JSONException e) {
            // A JSON error answers false and makes no request.
            aHandler.handle(false);
            return;
        }
        // The Open Graph handler is adapted to a ShareResultHandler so that the shared
        // permission-then-post path can be reused.
        postWithPublishPermission("me/" + aNamespace + ":" + aAction, params, useApiOnly,
                new ObterexFacebookService.ShareResultHandler() {
                    @Override
                    public void handle(boolean isSuccess) {
                        aHandler.handle(isSuccess);
                    }
                });
    }

    public void sendRequest(String aPlatformId, String aMessage, final ObterexFacebookService.RequestResultHandler aHandler) {
        Log.i(LOG_TAG, "sendRequest called");
        Bundle params = new Bundle();
        params.putString("to", aPlatformId);
        params.putString("message", aMessage);
        // App requests go straight to post, with no publish-permission check.
        post("me/apprequests", params, new ObterexFacebookService.ShareResultHandler() {
            @Override
            public void handle(boolean isSuccess) {
                aHandler.handle(isSuccess);
            }
        });
    }

    /**
     * Answers whether the user belongs to groupIdForTesting.
     */
    public void checkIsInGroup(final ObterexFacebookService.RequestResultHandler handler) {
        graph("me/groups", null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONArray groups = response.getError() == null ? response.getJSONObject().optJSONArray("data") : null;
                // A failed call or a missing data list skips the loop and answers false, as does a
                // null groupIdForTesting, since equals(null) is false; the first matching id
                // answers true and stops.
                for (int i = 0; groups != null && i < groups.length(); i++) {
                    if (groups.optJSONObject(i).optString("id").equals(groupIdForTesting)) {
                        handler.handle(true);
                        return;
                    }
                }
                handler.handle(false);
            }
        });
    }
}
