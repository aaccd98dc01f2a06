/*
 * Builds the request parameter map for account calls. It fills in language and game id unless the
 * caller set them, adds device identifiers, and picks a default method and extra fields by account
 * and request type. It then appends an MD5 signature under "s" and hands the same map to a
 * ParamsHandler. EXPRESS, EMAIL and unknown types finish before buildParams returns. FACEBOOK and
 * VK move to the UI thread, and their map is signed and handed over only when the social login
 * callback fires.
 */
package com.obterex.account;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.obterex.account.sns.FPFacebookController;
import com.obterex.account.sns.FPVKController;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class FPAParamsModel {

    private static String LOG_TAG = FPAParamsModel.class.getSimpleName();

    public static void buildParams(Map<String, String> params,
                                   FPAccountType accountType,
                                   FPARequestType requestType,
                                   final ParamsHandler handler) {

        // add lang
        if (!params.containsKey("l") || (params.get("l") == null)) {
            // Reached when the key is missing or mapped to null, so a language the caller supplied
            // wins; getLanguage yields a code such as "en".
            String lang = Locale.getDefault().getLanguage();
            Log.d(LOG_TAG, "lang: " + lang);
            params.put("l", lang);
        }

        // add game_id
        if (!params.containsKey("game_id") || (params.get("game_id") == null)) {
            String gameId = FPAController.INSTANCE.getGameId();
            params.put("game_id", gameId);
        }

        // add device identity, android id
        Context context = FPAController.INSTANCE.getActivity();
        // Unlike l and game_id, the device identifiers below are written whatever the caller
        // passed, replacing any value already under android_id, mac or imei.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i(LOG_TAG, "androidId found: " + (androidId != null));
        if (androidId != null) {
            params.put("android_id", androidId);
        }

        // add mac address
        String macAddress = null;
        try {
            // Only SecurityException is caught; when it is thrown, macAddress stays null and no
            // mac key is added.
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            macAddress = info.getMacAddress();
            Log.i(LOG_TAG, "macAddress found: " + (macAddress != null));
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (macAddress != null) {
            params.put("mac", macAddress);
        }

        // add imei if available
        String imei = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone-state permission this throws SecurityException, which is caught,
            // so imei stays null and the key is skipped.
            imei = telephonyManager.getDeviceId();
            Log.i(LOG_TAG, "imei found: " + (imei != null));
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (imei != null) {
            params.put("imei", imei);
        }

        // add fpid
        if (!params.containsKey("fpid") || params.get("fpid") == null) {
            // fpid comes from stored data only for Bind; Login and GetAvailableLoginTypes carry it
            // only if the caller supplied it.
            if (requestType == FPARequestType.Bind) {
                if (FPAHelper.INSTANCE.retrieveFPID() != null) {
                    params.put("fpid", FPAHelper.INSTANCE.retrieveFPID());
                }
            }
        }

        // add method
        if (requestType == FPARequestType.GetAvailableLoginTypes) {
            // Set before the account branches, so their only-if-absent checks keep this method
            // instead of their own default.
            params.put("method", "retrieve_signin_methods");
        }

        if (accountType == FPAccountType.EXPRESS) {
            if (!params.containsKey("method") || params.get("method") == null) {
                params.put("method", "express_signin");
            }
            // deviceId is the Android id followed by the MAC, e.g. "a1" and "m1" give "a1m1"; with
            // no Android id it stays null even when a MAC exists, and that null is what
            // retrieveOrCreateGUID receives.
            String deviceId = null;
            if (androidId != null) {
                deviceId = androidId;
                if (macAddress != null) {
                    deviceId += macAddress;
                }
            }
            String guid = FPAHelper.INSTANCE.retrieveOrCreateGUID(deviceId);
            params.put("guid", guid);

        } else if (accountType == FPAccountType.FACEBOOK) {
            if (!params.containsKey("method") || params.get("method") == null) {
                params.put("method", "login_with_sns");
            }
            // The login completes later on the UI thread, so signing and onComplete happen inside
            // its callback, and buildParams returns without calling the handler itself.
            FPAController.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, "java cordovaGetPlayWithFacebookParams called");
                    FPFacebookController.LoginHandler loginHandler = new FPFacebookController.LoginHandler() {
                        public void handle(boolean success, String userID, String profileName, String accessToken) {
                            String facebookId = null;
                            if (userID != null) {
                                // The user id is prefixed, e.g. "123" becomes "fb:123"; the VK
                                // branch uses "vk:" the same way.
                                facebookId = "fb:" + userID;
                            }
                            params.put("platform_id", facebookId);
                            if (profileName != null) {
                                params.put("platform_email", profileName);
                            }
                            params.put("access_token", accessToken);
                            addSignature(params);
                            handler.onComplete(params);
                        }
                    };
                    FPFacebookController.sharedInstance().logout();
                    FPFacebookController.sharedInstance().login(loginHandler);
                }
            });
            return;
        } else if (accountType == FPAccountType.VK) {
            if (!params.containsKey("method") || params.get("method") == null) {
                params.put("method", "login_with_sns");
            }
            // Same asynchronous pattern as FACEBOOK, using the VK controller.
            FPAController.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FPVKController.LoginHandler loginHandler = new FPVKController.LoginHandler() {
                        public void handle(boolean success, String userID, String profileName, String accessToken) {
                            Log.i(LOG_TAG, "buildParams by VK returned");
                            String vkId = null;
                            if (userID != null) {
                                vkId = "vk:" + userID;
                            }
                            params.put("platform_id", vkId);
                            if (profileName != null) {
                                params.put("platform_email", profileName);
                            }
                            params.put("access_token", accessToken);
                            addSignature(params);
                            // only the keys are logged, the values hold the access token
                            Log.i(LOG_TAG, "xxxx params are " + params.keySet());
                            handler.onComplete(params);
                        }
                    };
                    FPVKController.sharedInstance().logout();
                    FPVKController.sharedInstance().login(loginHandler);
                }
            });
            return;

        }  else if (accountType == FPAccountType.EMAIL) {
            if (!params.containsKey("method") || params.get("method") == null) {
                params.put("method", "signin");
            }
        } else {
            // An unknown type gets no method default but still falls through to signing and
            // onComplete.
            Log.e(LOG_TAG, "Unknown account type or request type");
        }



        // Signing comes last so the signature covers every key added above.
        addSignature(params);
        Log.d(LOG_TAG, "Params: " + params.keySet());

        handler.onComplete(params);
    }

    /**
     * The express login parameters that buildParams makes; for EXPRESS it completes them at once.
     */
    public static HashMap<String, String> getExpressLoginParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // An empty handler suffices because buildParams fills the passed map in place, and the
        // EXPRESS path completes before this call returns.
        buildParams(params, FPAccountType.EXPRESS, FPARequestType.Login, new ParamsHandler() {
            @Override
            public void onComplete(Map<String, String> completed) {
            }
        });
        return params;
    }

    /**
     * Bind adds the stored fpid, GetAvailableLoginTypes fixes method to retrieve_signin_methods,
     * and Login adds neither.
     */
    public enum FPARequestType {
        Login,
        Bind,
        GetAvailableLoginTypes
    }

    /**
     * Decrypts a fixed ciphertext in DESede ECB mode with PKCS5 padding, using a key built from
     * the first 24 bytes of a fixed string; it reruns on every addSignature call.
     */
    private static String decryptSalt() throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        // get the secret key
        DESedeKeySpec keySpec = new DESedeKeySpec("H_uic;t=VQUj`nv%L<qT~%aa3+Qt%,b7p)f;>:".getBytes());
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
        SecretKey deskey = skf.generateSecret(keySpec);

        // get the message to be decrypted, hex digits wrapped in base64
        String magicStr = new String(Base64.decode("ZDU4NTkyODEwMjZlN2Y4MDNiZjVlZTYyZGMwOWJmNDcwMmU1M2EyMTdhYzNkNDU0NzM5YTRiMmIxM2E3ZGRmNWY5OGNkZTZlOTI3MDVhZjU=", 0));
        // The decoded text holds two hex digits per byte, so the byte array is half its length.
        byte[] magicBytes = new byte[magicStr.length() / 2];
        for (int i = 0; i < magicStr.length(); i += 2) {
            // Each pair becomes one byte: "7f" decodes to 127, and "ff" to 255, which the cast
            // stores as -1.
            int x = Integer.decode("0x" + magicStr.substring(i, i + 2));
            magicBytes[i / 2] = (byte) (x & 0xFF);
        }

        Cipher cipher;
        cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, deskey);
        // The plaintext bytes become a String in the platform default charset.
        String plainText = new String(cipher.doFinal(magicBytes));
        return plainText;
    }

    /**
     * Sorts the keys, joins their values with "#", appends "#" and the salt, and stores the MD5 of
     * that string under "s". E.g. {method: signin, l: en, game_id: 7} sorts to game_id, l, method,
     * giving "7#en#signin#" plus the salt. An existing "s" key is joined like any other.
     */
    public static void addSignature(Map<String, String> params) {
        String salt;
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            keys.add(entry.getKey());
        }
        // Sorting makes the signature independent of the map's iteration order.
        Collections.sort(keys);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            String value = params.get(keys.get(i));
            values.add(value);
        }

        String strToBeSigned = TextUtils.join("#", values);

        String signature = "";
        // If decrypting the salt or hashing throws, this logs and returns without adding "s";
        // buildParams still calls onComplete with the unsigned map.
        try {
            salt = decryptSalt();
            signature = FPAHelper.md5(strToBeSigned + "#" + salt);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Error retrieve signature salt");
            return;
        }

        params.put("s", signature);
    }

    /**
     * Receives the same map instance given to buildParams, now filled and signed; for FACEBOOK and
     * VK it runs from the login callback rather than before buildParams returns.
     */
    public interface ParamsHandler {
        void onComplete(Map<String, String> params);
    }

}
