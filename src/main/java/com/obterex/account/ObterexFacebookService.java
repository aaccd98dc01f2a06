/*
 * Exposes the Facebook social calls to game code as static methods, together with the callback
 * interfaces through which FPFacebookController answers. Nothing is held here: the login state,
 * the cached user and the pending handlers all live in the shared controller.
 */
package com.obterex.account;

import android.util.Log;

import com.obterex.account.sns.FPFacebookController;

import java.util.List;

/**
 * Static wrappers around FPFacebookController.sharedInstance(). Each call logs and then forwards
 * its arguments and handler unchanged.
 */
public class ObterexFacebookService {
	private static String LOG_TAG = "FP Facebook Service";

	/**
	 * Answered true only when the permission asked for appears in the token after the login
	 * dialog; a cancel or an error answers false.
	 */
	public interface AskPermissionResultHandler {
		public void handle(boolean isSuccess);
	}

	/**
	 * Receives null when the profile request fails; a user fetched once is handed back from the
	 * cache until logout.
	 */
	public interface UserDataHandler {
		public void handle(ObterexFacebookUser user);
	}

	/**
	 * Receives null rather than an empty list when the friend list is missing or empty, or when
	 * the request failed.
	 */
	public interface FriendsDataHandler {
		public void handle(List<ObterexFacebookUser> friends);
	}

	/**
	 * False when the image file cannot be read, when publish permission is refused, or when the
	 * graph post reports an error.
	 */
	public interface ShareResultHandler {
		public void handle(boolean isSuccess);
	}

	/**
	 * With useApiOnly set and no publish permission, it is answered false without asking.
	 */
	public interface PublishOpenGraphResultHandler {
		public void handle(boolean isSuccess);
	}

	/**
	 * Answers the post result of sendRequest and, in the controller, the group-membership check.
	 */
	public interface RequestResultHandler {
		public void handle(boolean isSuccess);
	}

	public static boolean getIsLoggedIn() {
		Log.i(LOG_TAG, "getIsLoggedIn called");
		// False whenever the Facebook SDK holds no current access token.
		return FPFacebookController.sharedInstance().getIsLoggedIn();
	}

	public static String getAccessToken() {
		Log.i(LOG_TAG, "getAccessToken called");
		// Null when no one is logged in.
		return FPFacebookController.sharedInstance().getAccessToken();
	}

	public static boolean hasFriendsPermission() {
		Log.i(LOG_TAG, "hasFriendsPermission called");
		return FPFacebookController.sharedInstance().hasFriendsPermission();
	}

	public static void askFriendsPermission(AskPermissionResultHandler handler) {
		Log.i(LOG_TAG, "askFriendsPermission called");
		// Runs a Facebook login asking for user_friends alone; a pending login handler is answered
		// by the same login result.
		FPFacebookController.sharedInstance().askFriendsPermission(handler);
	}

	public static boolean hasPublishPermission() {
		Log.i(LOG_TAG, "hasPublishPermission called");
		return FPFacebookController.sharedInstance().hasPublishPermission();
	}

	public static void askPublishPermission(AskPermissionResultHandler handler) {
		Log.i(LOG_TAG, "askPublishPermission called");
		FPFacebookController.sharedInstance().askPublishPermission(handler);
	}

	public static void getUserData(UserDataHandler handler) {
		Log.i(LOG_TAG, "getUserData called");
		FPFacebookController.sharedInstance().getUserData(handler);
	}

	public static void getGameFriends(FriendsDataHandler handler) {
		Log.i(LOG_TAG, "getGameFriends called");
		FPFacebookController.sharedInstance().getGameFriends(handler);
	}

	public static void share(String aTitle, String aMessage, String aLink, String aPic, ShareResultHandler aHandler) {
		Log.i(LOG_TAG, "share called");
		FPFacebookController.sharedInstance().share(aTitle, aMessage, aLink, aPic, aHandler);
	}

	public static void shareImage(String aMessage, String aImgPath, String aLink, ShareResultHandler aHandler) {
		Log.i(LOG_TAG, "shareImage called");
		FPFacebookController.sharedInstance().shareImage(aMessage, aImgPath, aLink, aHandler);
	}

	public static void publishOpenGraph(String aNamespace, String aAction, String aObject, String aTitle, String aMessage,
										String aLink, String aPic, boolean useApiOnly, PublishOpenGraphResultHandler aHandler) {
		Log.i(LOG_TAG, "publishOpenGraph called");
		FPFacebookController.sharedInstance().publishOpenGraph(aNamespace, aAction, aObject, aTitle, aMessage, aLink, aPic, useApiOnly, aHandler);
	}

	public static void sendRequest(String aPlatformId, String aMessage, RequestResultHandler aHandler) {
		Log.i(LOG_TAG, "sendRequest called");
		FPFacebookController.sharedInstance().sendRequest(aPlatformId, aMessage, aHandler);
	}
}
