package com.obterex.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * The account's storage: the session (fpid, session key, e-mail, platform id with its "fb:" or
 * "vk:" prefix) and the guest GUID, kept in SharedPreferences of the context handed to init.
 */
public enum FPAHelper {
    INSTANCE;

    private static final String PREFS = "fp__account";
    private static final String FPID = "fpid";
    private static final String SESSION_KEY = "session_key";
    private static final String SESSION_EXPIRE_IN = "session_expire_in";
    private static final String EMAIL = "email";
    private static final String PLATFORM_ID = "platform_id";
    private static final String GUID = "guid";

    private SharedPreferences prefs;

    public void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String retrieveFPID() {
        return prefs.getString(FPID, null);
    }

    public String retrieveSessionKey() {
        return prefs.getString(SESSION_KEY, null);
    }

    public String retrieveEmail() {
        return prefs.getString(EMAIL, null);
    }

    public String retrievePlatformId() {
        return prefs.getString(PLATFORM_ID, null);
    }

    /**
     * Keeps a session; a null e-mail or platform id removes the one kept before.
     */
    public void storeSession(String fpid, String sessionKey, long sessionExpireIn, String email, String platformId) {
        prefs.edit().putString(FPID, fpid).putString(SESSION_KEY, sessionKey)
                .putLong(SESSION_EXPIRE_IN, sessionExpireIn).putString(EMAIL, email)
                .putString(PLATFORM_ID, platformId).commit();
    }

    /**
     * Ends the session; the GUID stays, so the next guest login is the same account.
     */
    public void clearSession() {
        prefs.edit().remove(FPID).remove(SESSION_KEY).remove(SESSION_EXPIRE_IN).remove(EMAIL)
                .remove(PLATFORM_ID).commit();
    }

    /**
     * The guest GUID, kept once made: from the device id when there is one, so that the same device
     * keeps its guest account, else random.
     */
    public String retrieveOrCreateGUID(String deviceId) {
        String guid = prefs.getString(GUID, null);
        if (guid == null) {
            guid = deviceId != null ? md5(deviceId) : md5(UUID.randomUUID().toString());
            prefs.edit().putString(GUID, guid).commit();
        }
        return guid;
    }

    /**
     * Lower-case hex of the MD5 of the UTF-8 text.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
