/*
 * Exposes account and Facebook features to native code through static methods that each take a
 * long ptrToCallback identifying a native callback. Each method builds a handler, starts the work
 * through ObterexAccount or ObterexFacebookService, and when the handler fires, turns the result
 * into a boolean or a JSON string and calls one of the native methods on a lazily created shared
 * instance. A ptrToCallback of 0 means the result is dropped without calling native code. All
 * login-style flows share _onCallback, which serializes state, error code, fpid and session key
 * into one JSON object.
 */
package com.obterex.account;

import android.util.Log;

import com.obterex.account.sns.FPFacebookController;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexAccountBridge {

    /**
     * Exists only so that the native instance methods have a receiver; it is created the first
     * time a response has to be delivered.
     */
    private static ObterexAccountBridge s_instance = null;
    private static String LOG_TAG = "ObterexAccountBridge";

    private static ObterexAccountBridge sharedInstance() {
        if (s_instance == null) {
            s_instance = new ObterexAccountBridge();
        }
        return s_instance;
    }

    // login state

    public static boolean getIsLoggedIn() {
        return ObterexFacebookService.getIsLoggedIn();
    }


    // permission

    public static boolean hasFriendsPermission() {
        boolean hasPermission = ObterexFacebookService.hasFriendsPermission();
        Log.i(LOG_TAG, "has friends permission: " + hasPermission);
        return hasPermission;
    }

    /**
     * The handler logs the result and passes it to native code; exceptions raised while delivering
     * it are caught and printed, so they never reach the Facebook service.
     */
    public static void askFriendsPermission(final long ptrToCallback) {
        ObterexFacebookService.AskPermissionResultHandler handler = new ObterexFacebookService.AskPermissionResultHandler() {
            @Override
            public void handle(boolean isSuccess) {
                try {
                    Log.i(LOG_TAG, "FB askFriendsPermission,  " + isSuccess);
                    if (ptrToCallback != 0) {
                        sharedInstance().onAskPermissionResponse(ptrToCallback, isSuccess);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        ObterexFacebookService.askFriendsPermission(handler);
    }

    public static boolean hasPublishPermission() {
        boolean hasPermission = ObterexFacebookService.hasPublishPermission();
        Log.i(LOG_TAG, "has publish permission: " + hasPermission);
        return hasPermission;
    }

    /**
     * Follows the same pattern as askFriendsPermission but asks for publish permission; both
     * report through onAskPermissionResponse.
     */
    public static void askPublishPermission(final long ptrToCallback) {
        ObterexFacebookService.AskPermissionResultHandler handler = new ObterexFacebookService.AskPermissionResultHandler() {
            @Override
            public void handle(boolean isSuccess) {
                try {
                    Log.i(LOG_TAG, "FB askPublishPermission,  " + isSuccess);
                    if (ptrToCallback != 0) {
                        sharedInstance().onAskPermissionResponse(ptrToCallback, isSuccess);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        ObterexFacebookService.askPublishPermission(handler);
    }


    // user data

    public static void getUserData(final long ptrToCallback) {
        ObterexFacebookService.UserDataHandler handler = new ObterexFacebookService.UserDataHandler() {
            @Override
            public void handle(ObterexFacebookUser fbUser) {
                String jsonData = "";
                if (fbUser != null) {
                    try {
                        JSONObject userData = new JSONObject();
                        userData.put("platformId", fbUser.getUid());
                        userData.put("platformName", fbUser.getName());
                        userData.put("platformEmail", fbUser.getEmail());
                        userData.put("platformPic", fbUser.getPic());
                        userData.put("platformGender", fbUser.getGender());
                        userData.put("platformAccessToken", ObterexFacebookService.getAccessToken());

                        jsonData = userData.toString();
                    } catch (JSONException e) {
                        Log.i(LOG_TAG, "JSON error " + e.getMessage());
                    }
                }
                if (ptrToCallback != 0) {
                    sharedInstance().onGetUserDataResponse(ptrToCallback, jsonData);
                }
            }
        };

        ObterexFacebookService.getUserData(handler);
    }

    /**
     * Sends a JSON array with one object per friend, using the same keys as getUserData but
     * without the token; an empty list gives "[]". If anything throws, including a null list, the
     * exception is printed and native code receives the empty string, because toString is never
     * reached.
     */
    public static void getGameFriends(final long ptrToCallback) {
        ObterexFacebookService.FriendsDataHandler handler = new ObterexFacebookService.FriendsDataHandler() {
            public void handle(List<ObterexFacebookUser> friends) {
                Log.i(LOG_TAG, "FB java gotFriendsData: " + friends);
                String jsonData = "";
                try {
                    JSONArray friendsArray = new JSONArray();

                    for (ObterexFacebookUser item : friends) {
                        JSONObject friendObj = new JSONObject();

                        friendObj.put("platformId", item.getUid());
                        friendObj.put("platformName", item.getName());
                        friendObj.put("platformEmail", item.getEmail());
                        friendObj.put("platformPic", item.getPic());
                        friendObj.put("platformGender", item.getGender());

                        friendsArray.put(friendObj);
                    }

                    jsonData = friendsArray.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // call the c++ implementation
                if (ptrToCallback != 0) {
                    sharedInstance().onGetFriendsResponse(ptrToCallback, jsonData);
                }
            }
        };

        ObterexFacebookService.getGameFriends(handler);
    }


    // login

    private static void _onCallback(FPAccountState state, FPAccountError errorCode, String fpid, String sessionKey, long ptrToCallback) {
        String jsonData = "";
        try {
            JSONObject resultObj = new JSONObject();
            resultObj.put("state", state.getIntValue());
            resultObj.put("errorCode", errorCode.getIntValue());
            resultObj.put("fpid", fpid);
            resultObj.put("sessionKey", sessionKey);

            jsonData = resultObj.toString();
        } catch (JSONException e) {
            Log.i(LOG_TAG, "JSON error " + e.getMessage());
        }
        if (ptrToCallback != 0) {
            sharedInstance().onLoginResponse(ptrToCallback, jsonData);
        }
    }

    /**
     * Starts the login flow that shows UI, and delivers its result through _onCallback.
     */
    public static void login(final long ptrToCallback) {
        Log.i(LOG_TAG, "login called");
        ObterexAccount.login(new ObterexAccount.StateHandler() {

            @Override
            public void onComplete(FPAccountState state, FPAccountError errorCode,
                    String fpid, String sessionKey) {
                Log.i(LOG_TAG, "login complete");
                _onCallback(state, errorCode, fpid, sessionKey, ptrToCallback);
            }
        });
    }

    /**
     * No callback is passed to native code, because ObterexAccount.logout reports nothing.
     */
    public static void logout() {
        Log.i(LOG_TAG, "logout called");
        ObterexAccount.logout();
    }


    /**
     * Maps native integers to account types: 0 EXPRESS, 1 FACEBOOK, 2 EMAIL, 3 WECHAT, 4 VK. Any
     * other value, such as 7 or -1, falls back to EXPRESS, so UNKOWN is never returned.
     */
    private static FPAccountType getAccountType(int nAccountType) {
        FPAccountType accountType = FPAccountType.EXPRESS;
        switch (nAccountType) {
            case 0: accountType = FPAccountType.EXPRESS; break;
            case 1: accountType = FPAccountType.FACEBOOK; break;
            case 2: accountType = FPAccountType.EMAIL; break;
            case 3: accountType = FPAccountType.WECHAT; break;
            case 4: accountType = FPAccountType.VK; break;
            default: accountType = FPAccountType.EXPRESS; break;
        }

        return accountType;
    }

    /**
     * Passes an empty groupId, so the Facebook test group is left unchanged; gameId is accepted
     * but not passed on.
     */
    public static void loginWithoutUI(int nAccountType, String gameId, final long ptrToCallback) {
        Log.i(LOG_TAG, "loginWithoutUI called 3 params");
        loginWithoutUI(nAccountType, gameId, ptrToCallback, "");
    }


    /**
     * groupId must not be null because length() is called on it. A non-empty value is stored on
     * the shared FPFacebookController before login starts, and it stays there for later calls.
     */
    public static void loginWithoutUI(int nAccountType, String gameId, final long ptrToCallback, String groupId) {
        Log.i(LOG_TAG, "loginWithoutUI called 4 params");
        FPAccountType accountType = getAccountType(nAccountType);

        if (groupId.length() != 0) {
            Log.i(LOG_TAG, "set group id is " + groupId);
            FPFacebookController.sharedInstance().groupIdForTesting = groupId;
        }

        ObterexAccount.loginWithoutUI(accountType, new ObterexAccount.StateHandler() {

            @Override
            public void onComplete(FPAccountState state, FPAccountError errorCode,
                    String fpid, String sessionKey) {
                Log.i(LOG_TAG, "loginWithoutUI complete");
                _onCallback(state, errorCode, fpid, sessionKey, ptrToCallback);
            }
        });
    }

    /**
     * Asks the controller for the current state; the answer arrives in the same JSON shape as a
     * login result.
     */
    public static void getLoginState(final long ptrToCallback) {
        Log.i(LOG_TAG, "getLoginState called");
        ObterexAccount.getLoginState(new ObterexAccount.StateHandler() {

            @Override
            public void onComplete(FPAccountState state, FPAccountError errorCode,
                                   String fpid, String sessionKey) {
                Log.i(LOG_TAG, "getLoginState complete");
                _onCallback(state, errorCode, fpid, sessionKey, ptrToCallback);
            }
        });
    }

    /**
     * Uses the same integer mapping as loginWithoutUI, so unknown values try to bind EXPRESS.
     */
    public static void bindAccountWithoutUI(int nAccountType, final long ptrToCallback) {
        Log.i(LOG_TAG, "bindAccountWithoutUI called");
        FPAccountType accountType = getAccountType(nAccountType);
        ObterexAccount.bindAccountWithoutUI(accountType, new ObterexAccount.StateHandler() {

            @Override
            public void onComplete(FPAccountState state, FPAccountError errorCode,
                                   String fpid, String sessionKey) {
                Log.i(LOG_TAG, "bindWithoutUI complete");
                _onCallback(state, errorCode, fpid, sessionKey, ptrToCallback);
            }
        });
    }

    /**
     * Opens the account-info screen; closing or changing it is reported through _onCallback.
     */
    public static void showAccountInfo(final long ptrToCallback) {
        Log.i(LOG_TAG, "showAccountInfo called");
        ObterexAccount.showAccountInfo(new ObterexAccount.StateHandler() {

            @Override
            public void onComplete(FPAccountState state, FPAccountError errorCode,
                                   String fpid, String sessionKey) {
                Log.i(LOG_TAG, "showAccountInfo complete");
                _onCallback(state, errorCode, fpid, sessionKey, ptrToCallback);
            }
        });
    }

    /**
     * Passes server, user id and VIP level with the account-info request.
     */
    public static void showAccountInfo(String serverId, String userId, String vipLevel, final long ptrToCallback) {
        Log.i(LOG_TAG, "showAccountInfo with vip level called");
        ObterexAccount.showAccountInfo(serverId, userId, vipLevel, new ObterexAccount.StateHandler() {

            @Override
            public void onComplete(FPAccountState state, FPAccountError errorCode,
                    String fpid, String sessionKey) {
                Log.i(LOG_TAG, "showAccountInfo complete");
                _onCallback(state, errorCode, fpid, sessionKey, ptrToCallback);
            }
        });
    }


    // share
    public static void share(String title, String message, String link, String pic, final long ptrToCallback) {
        Log.i(LOG_TAG, "share called");
        ObterexFacebookService.ShareResultHandler handler = new ObterexFacebookService.ShareResultHandler() {
            @Override
            public void handle(boolean isSuccess) {
                try {
                    Log.i(LOG_TAG, "FB share,  " + isSuccess);
                    if (ptrToCallback != 0) {
                        sharedInstance().onShareResponse(ptrToCallback, isSuccess);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        ObterexFacebookService.share(title, message, link, pic, handler);
    }

    /**
     * Shares a local image file with a message and link; it reports through onShareResponse, like
     * share.
     */
    public static void shareImage(String message, String imagePath, String link, final long ptrToCallback) {
        Log.i(LOG_TAG, "shareImage called");
        ObterexFacebookService.ShareResultHandler handler = new ObterexFacebookService.ShareResultHandler() {
            @Override
            public void handle(boolean isSuccess) {
                try {
                    Log.i(LOG_TAG, "FB shareImage, " + isSuccess);
                    if (ptrToCallback != 0) {
                        sharedInstance().onShareResponse(ptrToCallback, isSuccess);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        ObterexFacebookService.shareImage(message, imagePath, link, handler);
    }

    // publish open graph

    public static void publishOpenGraph(String namespace, String action, String object,
            String title, String message, String link, String pic, boolean useApiOnly,
            final long ptrToCallback) {
        Log.i(LOG_TAG, "publishImage called");
        ObterexFacebookService.PublishOpenGraphResultHandler handler = new ObterexFacebookService.PublishOpenGraphResultHandler() {
            @Override
            public void handle(boolean isSuccess) {
                try {
                    Log.i(LOG_TAG, "FB publishOpenGraph, " + isSuccess);
                    if (ptrToCallback != 0) {
                        sharedInstance().onShareResponse(ptrToCallback, isSuccess);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        ObterexFacebookService.publishOpenGraph(namespace, action, object, title, message, link, pic, useApiOnly, handler);
    }

    // send request

    public static void sendRequest(String platformId, String message, final long ptrToCallback) {
        Log.i(LOG_TAG, "sendRequest called");
        ObterexFacebookService.RequestResultHandler handler = new ObterexFacebookService.RequestResultHandler() {
            @Override
            public void handle(boolean isSuccess) {
                try {
                    Log.i(LOG_TAG, "FB sendRequest,  " + isSuccess);
                    if (ptrToCallback != 0) {
                        sharedInstance().onRequestResponse(ptrToCallback, isSuccess);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        ObterexFacebookService.sendRequest(platformId, message, handler);
    }


    // JNI Interfaces
    public native long onAskPermissionResponse(long ptrToCallback, boolean isSuccess);

    public native long onGetUserDataResponse(long ptrToCallback, String userDataStr);

    public native long onGetFriendsResponse(long ptrToCallback, String friendsStr);

    public native long onLoginResponse(long ptrToCallback, String loginResult);

    public native long onShareResponse(long ptrToCallback, boolean isSuccess);

    public native long onPublishOpenGraphResponse(long ptrToCallback, boolean isSuccess);

    public native long onRequestResponse(long ptrToCallback, boolean isSuccess);

}
