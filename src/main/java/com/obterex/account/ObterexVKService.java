/*
 * Offers static access to the VK controller singleton, logging each call before forwarding it to
 * FPVKController.sharedInstance(). Login checks and the access token are returned directly, while
 * sharing, requests, user data and friends report asynchronously through the handler interfaces
 * declared here. The service keeps no state of its own; every call reaches the same shared
 * controller.
 */
package com.obterex.account;

import android.util.Log;

import com.obterex.account.sns.FPVKController;

import java.util.List;

public class ObterexVKService {
	private static String LOG_TAG = "FP VK Service";

	
	public static boolean getIsLoggedIn() {	
		Log.i(LOG_TAG, "getIsLoggedIn called");
		return FPVKController.sharedInstance().getIsLoggedIn();
	}
	
	public static String getAccessToken() {
		Log.i(LOG_TAG, "getAccessToken called");
		return FPVKController.sharedInstance().getAccessToken();
	}
	
	/**
	 * Receives success or failure for share, shareImage and sendRequest.
	 */
	public interface VKShareResultHandler {
		public void handle(boolean isSuccess);
	}
	
	/**
	 * Receives the current VK user from getUserData.
	 */
	public interface VKUserDataHandler {
		public void handle(ObterexVKUser user);
	}
	
	/**
	 * Receives the list of game friends from getGameFriends.
	 */
	public interface VKFriendsDataHandler {
		public void handle(List<ObterexVKUser> data);
	}
	
	public static void share(String aTitle, String aMessage, String aLink, String aImgPath, ObterexVKService.VKShareResultHandler aHandler) {
		Log.i(LOG_TAG, "Share called");
		FPVKController.sharedInstance().share(aTitle, aMessage, aLink, aImgPath, aHandler);
	}
	
	/**
	 * Unlike share, this takes no title or link, only the message and image path.
	 */
	public static void shareImage(String aMessage, String aImgPath, ObterexVKService.VKShareResultHandler handler) {
		Log.i(LOG_TAG, "ShareImage called");
		FPVKController.sharedInstance().shareImage(aMessage, aImgPath, handler);
	}
	
	/**
	 * Reuses the share result handler type to report whether the request was sent.
	 */
	public static void sendRequest(String aUserId, String aMessage, String aLink, ObterexVKService.VKShareResultHandler aHandler) {
		Log.i(LOG_TAG, "sendRequest called");
		FPVKController.sharedInstance().sendRequest(aUserId, aMessage, aLink, aHandler);
	}
	

	public static void getUserData(final ObterexVKService.VKUserDataHandler handler) {
		Log.i(LOG_TAG, "getUserData called");
		FPVKController.sharedInstance().getUserData(handler);
	}
	
	public static void getGameFriends(final ObterexVKService.VKFriendsDataHandler handler) {
		Log.i(LOG_TAG, "getGameFriends called");
		FPVKController.sharedInstance().getGameFriends(handler);
	}
	
}
