/*
 * Connects a Cocos2d C++ layer to the VK account service. Each static entry point logs the call
 * and starts an asynchronous ObterexVKService request. The request's handler turns the result into
 * a JSON string, or passes a boolean for sharing, and hands it to a native method along with the
 * caller's callback pointer. Because the native methods are instance methods, they are reached
 * through a lazily created shared instance.
 */
package com.obterex.account;

import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexVKServiceBridge4Cocos2d {

    /**
     * Created on the first native callback by sharedInstance and reused after that.
     */
    private static ObterexVKServiceBridge4Cocos2d s_instance = null;
    private static String LOG_TAG = "FunplusVKServiceBridge4Cocos2d";

    /**
     * Used only to get an object on which the instance-level native methods can be invoked.
     */
    private static ObterexVKServiceBridge4Cocos2d sharedInstance() {
        if (s_instance == null) s_instance = new ObterexVKServiceBridge4Cocos2d();
        return s_instance;
    }

    public static boolean getIsLoggedIn() {
        Log.i(LOG_TAG, "getIsLoggedIn called");
        return ObterexVKService.getIsLoggedIn();
    }

    /**
     * aPtrToCallback is an opaque native address that is passed back unchanged; zero means no
     * callback is wanted.
     */
    public static void getUserData(final long aPtrToCallback) {
        Log.i(LOG_TAG, "getUserData called");
        ObterexVKService.getUserData(new ObterexVKService.VKUserDataHandler() {
            @Override
            public void handle(ObterexVKUser aUser) {
                // Stays empty when aUser is null or a put throws, so the native side receives ""
                // instead of a JSON object.
                String jsonData = "";
                try {
                    if (aUser != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("platformId", aUser.getUid());
                        obj.put("platformName", aUser.getName());
                        obj.put("platformEmail", aUser.getEmail());
                        obj.put("platformPic", aUser.getPic());
                        obj.put("platformGender", aUser.getGender());
                        // The access token comes from the service, not from the user object, and
                        // appears only in this single-user payload.
                        obj.put("platformAccessToken", ObterexVKService.getAccessToken());
                        jsonData = obj.toString();
                    }
                } catch (JSONException e) {
                    Log.i(LOG_TAG, "JSON error " + e.getMessage());
                }
                // The JSON is still built when the pointer is zero, but nothing is delivered.
                if (aPtrToCallback != 0)
                    sharedInstance().onGetUserDataResponse(aPtrToCallback, jsonData);
            }
        });
    }

    // native callback to c++
    public native long onGetUserDataResponse(long aPtrToCallback, String aJsonUserData);

    public static void getGameFriends(final long aPtrToCallback) {
        Log.i(LOG_TAG, "getGameFriends called");
        ObterexVKService.getGameFriends(new ObterexVKService.VKFriendsDataHandler() {
            @Override
            public void handle(List<ObterexVKUser> aFriends) {

                Log.i(LOG_TAG, "FB java gotFriendsData: " + aFriends);

                // Stays empty if anything in the loop throws, including a null list, since every
                // Exception is caught.
                String jsonData = "";
                try {
                    JSONArray friendsArray = new JSONArray();
                    for (ObterexVKUser friend : aFriends) {
                        JSONObject obj = new JSONObject();
                        obj.put("platformId", friend.getUid());
                        obj.put("platformName", friend.getName());
                        obj.put("platformEmail", friend.getEmail());
                        obj.put("platformPic", friend.getPic());
                        obj.put("platformGender", friend.getGender());
                        friendsArray.put(obj);
                    }
                    // Two friends give a JSON array of two objects, each with the same five
                    // platform keys.
                    jsonData = friendsArray.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (aPtrToCallback != 0)
                    sharedInstance().onGetFriendsResponse(aPtrToCallback, jsonData);
            }
        });
    }

    // native callback to c++ with the friends list as JSON
    public native long onGetFriendsResponse(long aPtrToCallback, String aJsonFriendsData);

    /**
     * The image name and link are forwarded unchanged, and only the completion flag comes back to
     * native code.
     */
    public static void share(final String aTitle, final String aMessage, final String aLinkUrl, final String aLocalImageName, final long aPtrToCallback) {
        Log.i(LOG_TAG, "share called");
        ObterexVKService.share(aTitle, aMessage, aLinkUrl, aLocalImageName, new ObterexVKService.VKShareResultHandler() {
            @Override
            public void handle(final boolean aCompleted) {

                try {
                    Log.i(LOG_TAG, "FB shareImage, " + aCompleted);
                    // Any exception from the native call is caught here and printed, so it does
                    // not leave the handler.
                    if (aPtrToCallback != 0)
                        sharedInstance().onShareResponse(aPtrToCallback, aCompleted);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // native callback to c++ with the share result
    public native long onShareResponse(long aPtrToCallback, boolean aCompleted);
}
