/*
 * Wraps the VK Android SDK in one process-wide controller through which an app logs in to VK,
 * shares a post with an image, uploads an image to the user's wall, sends a message to a user, and
 * loads the user's profile and friend list. The host activity must go through init first. init
 * reads the VK app id from the manifest meta-data and registers sdkListener, and onResume,
 * onDestroy and onActivityResult pass lifecycle events on to VKUIHelper. Each operation stores its
 * caller's handler in a field, starts an asynchronous SDK call, and has the listener answer that
 * field. A second call of the same kind made before the first returns therefore replaces the
 * pending handler. logout clears the stored share, user and friend handlers and the cached user.
 */
package com.obterex.account.sns;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.obterex.account.FPAHelper;
import com.obterex.account.ObterexVKService;
import com.obterex.account.ObterexVKUser;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKUsersArray;
import com.vk.sdk.api.model.VKWallPostResult;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Usually reached through sharedInstance; building an instance directly also makes it the shared
 * one.
 */
public class FPVKController {

    /**
     * Receives the outcome of login; on failure all three strings are null, on success they are
     * taken from the new VK access token.
     */
    public interface LoginHandler {
        public void handle(boolean success, String userId, String email, String accessToken);
    }

    /**
     * Assigned by every constructor call, so sharedInstance returns the most recently built
     * controller.
     */
    static FPVKController mInstance;

    /**
     * Manifest meta-data key whose string value init passes to VKSdk.initialize as the app id.
     */
    private static String META_DATA_KEY_VK_APP_ID = "com.obterex.account.VKAppID";
    private String LOG_TAG = "FP VK controller";
    /**
     * Set only once an app id was found and the SDK initialized; it makes repeated init calls
     * return early and lets logout skip VKSdk.logout when the SDK was never set up.
     */
    private boolean isInited = false;
    /**
     * Scopes requested both by login and by re-authorization when a token expires.
     */
    private final static String[] mPermissionsNeed = new String[]{"friends", "wall", "photos"};

    /**
     * Host activity used for VKUIHelper lifecycle calls and for showing the share dialog, which
     * casts it to FragmentActivity.
     */
    private Activity mActivity;
    private LoginHandler mLoginHandler;
    private ObterexVKService.VKShareResultHandler mShareHandler;
    private ObterexVKService.VKUserDataHandler mUserDataHandler;
    private ObterexVKService.VKFriendsDataHandler mFriendDataHandler;
    /**
     * Profile cached by getUserData so later calls answer without a request; cleared by logout.
     */
    private ObterexVKUser mUser;


    public FPVKController() {
        FPVKController.mInstance = this;
    }

    /**
     * Returns null when the file does not exist, when BitmapFactory cannot decode it, or when any
     * exception is thrown (a null path fails in the File constructor); callers treat null as
     * having no image and report failure.
     */
    private Bitmap _getPhoto(String aImgPath) {
        Bitmap b = null;
        try {
            File imgFile = new File(aImgPath);
            if (imgFile.exists()) {
               b = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Takes the platform id held by FPAHelper and drops its first three characters to get the wall
     * owner id. For example, "abc12345" becomes "12345". An id shorter than three characters
     * throws StringIndexOutOfBoundsException.
     */
    private String _getUserId() {
        Log.i(LOG_TAG, "user id is " + FPAHelper.INSTANCE.retrievePlatformId());
        return FPAHelper.INSTANCE.retrievePlatformId().substring(3);
    }

//---------------------------------------------------------------------------------------
// callbacks
//----------------------------------------------------------------------------------------
    private final VKSdkListener sdkListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError captchaError) {
            if (mLoginHandler != null) {
                mLoginHandler.handle(false, null, null, null);
                mLoginHandler = null;

            }
        }

        // Asks for authorization again with the same scopes instead of reporting failure, so the
        // pending login handler waits for a later callback.
        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            VKSdk.authorize(mPermissionsNeed);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
            Log.i(LOG_TAG, "FP VK onAccessDenied callback");

            if (mLoginHandler != null) {
                mLoginHandler.handle(false, null, null, null);
                mLoginHandler = null;
            }
        }

        // A null token is reported to the login handler as a failure rather than passed on.
        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            Log.i(LOG_TAG, "FP VK onReceiveNewToken callback");

            if (mLoginHandler != null) {
                if (newToken != null) {
                    mLoginHandler.handle(true, newToken.userId, newToken.email, newToken.accessToken);
                } else {
                    mLoginHandler.handle(false, null, null, null);
                }
                mLoginHandler = null;
            } else {
                Log.i(LOG_TAG, "login handler is null");
            }
        }

        // Only logs; no handler is answered from here.
        @Override
        public void onAcceptUserToken(VKAccessToken token) {
            Log.i(LOG_TAG, "FP VK onAcceptUserToken callback");

        }
    };

//---------------------------------------------------------------------------------------
// public APIs
//----------------------------------------------------------------------------------------
    public void setActivity(Activity act) {
        mActivity = act;
    }
    public Activity getActivity() { return mActivity; }

    /**
     * Creates the controller lazily on first use with a plain null check.
     */
    public static FPVKController sharedInstance() {
        if (mInstance == null) {
            mInstance = new FPVKController();
        }

        return mInstance;
    }

    /**
     * mActivity must already be set by init or setActivity, or these forwards pass null to
     * VKUIHelper.
     */
    public void onResume() {
        Log.i(LOG_TAG, "FP VK onResume");
        VKUIHelper.onResume(mActivity);
    }

    public void onDestroy() {
        VKUIHelper.onDestroy(mActivity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        VKUIHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After one successful call, later calls return at once even with another activity, so
     * mActivity keeps the first one. If no app id is found, isInited stays false and the next call
     * tries again. setActivity and VKUIHelper.onCreate run before the lookup, so they take effect
     * even when initialization fails.
     */
    public void init(Activity act) {
        Log.i(LOG_TAG, "FP VK init");
        if (isInited) {
            return;
        }

        setActivity(act);
        VKUIHelper.onCreate(act);

        String VKAppID = null;
        try {
            ApplicationInfo ai = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            VKAppID = bundle.getString(META_DATA_KEY_VK_APP_ID);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        // Without an app id the SDK is left uninitialized, and logout then skips VKSdk.logout.
        if (VKAppID != null) {

            VKSdk.initialize(sdkListener, VKAppID);
            isInited = true;
        } else {
            Log.e(LOG_TAG, "Failed to get VK App ID from AndroidManifest -> com.obterex.account.VKAppID, please add it.");
        }
    }

    /**
     * The handler is stored before logout runs, because logout clears the other handlers but not
     * mLoginHandler. Logging out first drops any existing session, so authorize starts a fresh
     * login whose result reaches the handler through sdkListener.
     */
    public void login(LoginHandler handler) {
        Log.i(LOG_TAG, "FP VK login called");
        mLoginHandler = handler;
        this.logout();
        VKSdk.authorize(mPermissionsNeed, true, false);
    }

    /**
     * mLoginHandler is left alone here so that login can call this method without losing its own
     * handler.
     */
    public void logout() {
        Log.i(LOG_TAG, "logout called");
        if (isInited) {
            VKSdk.logout();
        }
        mFriendDataHandler = null;
        mUserDataHandler = null;
        mShareHandler = null;
        mUser = null;
    }

    public boolean getIsLoggedIn() {
        Log.i(LOG_TAG, "getIsLoggedIn called");
        // If a stored session is restored, user data is fetched to fill mUser, for the pending
        // handler if there is one. isLoggedIn() can therefore return true before getUser() has a
        // value.
        boolean isWakedUp = VKSdk.wakeUpSession();
        if(isWakedUp) {
            getUserData(mUserDataHandler);
        }

        // Reports the SDK's state after the wake-up attempt above; sendRequest relies on this, so
        // checking may also start a user-data request.
        return VKSdk.isLoggedIn();
    }

    /**
     * Expects the SDK to hold a current token, so call it only after a login has succeeded.
     */
    public String getAccessToken() {
        return VKSdk.getAccessToken().accessToken;
    }

    public ObterexVKUser getUser() {
        return mUser;
    }

    /**
     * Shows the VK share dialog with the message, one image attached as PNG, and the link with its
     * title. The result arrives through the dialog listener, which recycles the bitmap and answers
     * the stored handler true on completion and false on cancel.
     */
    public void share(String aTitle, String aMessage, String aLink, final String aImgPath, ObterexVKService.VKShareResultHandler aHandler) {
        Log.i(LOG_TAG, "share called");

        final Bitmap photo = _getPhoto(aImgPath);
        // With no readable image, share answers aHandler false at once.
        if (photo == null) {
            Log.i(LOG_TAG, "There's no photo for the path: " + aImgPath);
            if (aHandler != null) {
                aHandler.handle(false);
            }
            return;
        }

        mShareHandler = aHandler;
        new VKShareDialog()
            .setText(aMessage)
            .setAttachmentImages(new VKUploadImage[] {
                    new VKUploadImage(photo, VKImageParameters.pngImage())
            })
            .setAttachmentLink(aTitle, aLink)
            .setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
                @Override
                public void onVkShareComplete(int postId) {
                    Log.i(LOG_TAG, "shared, post_id: " + postId);
                    photo.recycle();
                    if(mShareHandler != null) {
                        mShareHandler.handle(true);
                    }
                }
                @Override
                public void onVkShareCancel() {
                    photo.recycle();
                    if(mShareHandler != null) {
                        mShareHandler.handle(false);
                    }
                }
            }).show(((FragmentActivity)getActivity()).getSupportFragmentManager(), "VK_SHARE_DIALOG");

    }

    /**
     * Works in two steps: it uploads the image as a JPEG at quality 0.9 for the wall, then posts
     * the message to the wall with the uploaded photo attached. Without a handler nothing is sent.
     * Every path that ends the flow answers the handler once and clears it.
     */
    public void shareImage(String aMessage, String aImgPath, ObterexVKService.VKShareResultHandler aHandler) {
        Log.i(LOG_TAG, "shareImage called");
        if(aHandler != null) {
            this.mShareHandler = aHandler;
            final Bitmap photo = _getPhoto(aImgPath);
            if (photo == null) {
                Log.i(LOG_TAG, "There's no photo for the path: " + aImgPath);
                mShareHandler.handle(false);
                mShareHandler = null;
                return;
            }
            VKRequest request = VKApi.uploadWallPhotoRequest(new VKUploadImage(photo, VKImageParameters.jpgImage(0.9f)), 0, 0);
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    photo.recycle();
                    // The upload response is read as a photo array, and only its first photo is
                    // attached to the post.
                    VKApiPhoto photoModel = ((VKPhotoArray) (response.parsedModel)).get(0);
                    // The post goes to the wall whose owner id _getUserId derives from FPAHelper's
                    // platform id.
                    VKRequest post = VKApi.wall().post(VKParameters.from("owner_id", _getUserId(), "attachments", new VKAttachments(photoModel), "message", aMessage));
                    post.setModelClass(VKWallPostResult.class);
                    post.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            photo.recycle();
                            if (mShareHandler != null) {
                                mShareHandler.handle(true);
                            }
                            mShareHandler = null;
                        }

                        @Override
                        public void onError(VKError error) {
                            Log.i(LOG_TAG, "make post error: " + error.toString());
                            photo.recycle();
                            if (mShareHandler != null) {
                                mShareHandler.handle(false);
                            }
                            mShareHandler = null;
                        }
                    });
                }
                @Override
                public void onError(VKError error) {
                    Log.i(LOG_TAG, "shareImage error");
                    photo.recycle();
                    if (mShareHandler != null) {
                        mShareHandler.handle(false);
                    }
                    mShareHandler = null;
                }
            });

        } else {
            Log.i(LOG_TAG, "shareImage need a handler");
        }

    }

    /**
     * Sends a private VK message through the raw messages.send method, and does nothing without a
     * handler. The login check runs first, so a restored session may also begin a getUserData
     * request. When not logged in, the handler gets false synchronously.
     */
    public void sendRequest(String aUserId, String aMessage, String aLink, ObterexVKService.VKShareResultHandler handler) {
        Log.i(LOG_TAG, "sendRequest called");

        if (handler != null) {
            mShareHandler = handler;
            if(!getIsLoggedIn()) {
                mShareHandler.handle(false);
                mShareHandler = null;
                return;
            }
            // The link is placed on its own line after the text. For example, "Join me" and "L"
            // give "Join me\nL".
            String newMsg = aMessage + "\n" + aLink;
            VKRequest req = new VKRequest("messages.send", VKParameters.from("user_id", aUserId, "message", newMsg));
            req.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    if (mShareHandler != null) {
                        mShareHandler.handle(true);
                    }
                    mShareHandler = null;
                }

                @Override
                public void onError(VKError error) {
                    Log.i(LOG_TAG, "send request via VK error:  " + error.toString());
                    if (mShareHandler != null) {
                        mShareHandler.handle(false);
                    }
                    mShareHandler = null;
                }
            });

        } else {
            Log.i(LOG_TAG, "sendRequest need a handler");
        }
    }

    /**
     * With a cached user it answers synchronously and sends no request. Otherwise it calls
     * users.get for the logged-in user and fills mUser. A null handler is allowed, and then the
     * call only refreshes the cache. On error the handler gets null and mUser stays unset.
     */
    public void getUserData(ObterexVKService.VKUserDataHandler handler) {
        Log.i(LOG_TAG, "getUserData called");

        mUserDataHandler = handler;
        if (mUser != null) {
            if (handler != null) {
                handler.handle(mUser);
            }

            mUserDataHandler = null;
        } else {
            VKRequest request = VKApi.users().get(VKParameters.from("fields", "id,last_name,sex,photo_50"));
            // Sends the request securely, and not in the system language.
            request.secure = true;
            request.useSystemLanguage = false;
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    // users.get without a user id returns a list holding the current user, so its
                    // first element is used.
                    VKApiUserFull resUser = (VKApiUserFull)((VKList) (response.parsedModel)).get(0);

                    ObterexVKUser user = new ObterexVKUser();
                    // Gender is mapped from the numeric field: 0 gives an empty string, 1 gives
                    // "female" and any other value gives "male"; the name joins first and last
                    // name with one space.
                    if (resUser.sex == 0) {
                        user.setGender("");
                    } else {
                        user.setGender(resUser.sex == 1 ? "female" : "male");
                    }
                    user.setName(resUser.first_name + " " + resUser.last_name);
                    user.setPic(resUser.photo_50);
                    user.setUid(String.valueOf(resUser.id));

                    // The cache is filled before the handler is answered, so a handler that calls
                    // getUser already sees the new value.
                    mUser = user;
                    if (mUserDataHandler != null) {
                        mUserDataHandler.handle(user);
                        mUserDataHandler = null;
                    }

                }

                @Override
                public void onError(VKError error) {
                    Log.i(LOG_TAG, "getUserData error" + error.toString());
                    if (mUserDataHandler != null) {
                        mUserDataHandler.handle(null);
                        mUserDataHandler = null;
                    }
                }
            });
        }
    }

    /**
     * Loads the logged-in user's friends with picture, names and sex, and turns each into an
     * ObterexVKUser the same way getUserData does. It does nothing without a handler.
     */
    public void getGameFriends(ObterexVKService.VKFriendsDataHandler handler) {
        Log.i(LOG_TAG, "getGameFriends called");
        if (handler != null) {
            this.mFriendDataHandler = handler;

            VKRequest request = VKApi.friends().get(VKParameters.from("fields", "id,photo_50,first_name,last_name,sex"));
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    VKUsersArray usersArray = (VKUsersArray) response.parsedModel;
                    // A missing or empty list is answered with null rather than an empty list, so
                    // callers must check for null.
                    if (usersArray == null || usersArray.size() == 0) {
                        if (mFriendDataHandler != null) {
                            mFriendDataHandler.handle(null);
                        }
                        return ;
                    }
                    List<ObterexVKUser> gameFriends = new ArrayList<ObterexVKUser>();
                    for (int i = 0; i < usersArray.size(); ++i) {
                        ObterexVKUser tempUser = new ObterexVKUser();
                        VKApiUserFull resUser = usersArray.get(i);
                        if (resUser.sex == 0) {
                            tempUser.setGender("");
                        } else {
                            tempUser.setGender(resUser.sex == 1 ? "female" : "male");
                        }
                        tempUser.setName(resUser.first_name + " " + resUser.last_name);
                        tempUser.setPic(resUser.photo_50);
                        tempUser.setUid(String.valueOf(resUser.id));

                        gameFriends.add(tempUser);
                    }
                    if (mFriendDataHandler != null) {
                        mFriendDataHandler.handle(gameFriends);

                    }
                    // Cleared only after a non-empty list was delivered.
                    mFriendDataHandler = null;
                }

                @Override
                public void onError(VKError error) {
                    Log.i(LOG_TAG, "getGameFriends error" + error.toString());
                    // On error the handler is answered null, as for an empty list.
                    if (mFriendDataHandler != null) {
                        mFriendDataHandler.handle(null);
                    }
                    mFriendDataHandler = null;
                }
            });

        } else {
            Log.i(LOG_TAG, "getGameFriends need a handler");
        }
    }
}
