/*
 * Accounts, sessions and sign-in methods live only in this object's maps, so they last only as
 * long as the test process and start empty in each one.
 */
package standin;

import com.facebook.AccessToken;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the passport server (a sign-in service, not rebuilt), at the path of both
 * PASSPORT_URLs. Accounts live in memory with digit fpids. It ignores the signature "s" and accepts
 * the social tokens that the SDK stand-ins issued for the platform id. The sign-in methods are those
 * registered for the request's game_id, none for an unknown game. Success answers
 * {"status":1,"data":{...}}, failure {"status":0,"error":code} with FPAccountError's codes.
 */
public final class PassportService implements StandInServer.Service {
    private static final int WRONG_PASSWORD = 1105;
    private static final int EMAIL_EXISTED = 1107;
    private static final int EMAIL_NOT_FOUND = 1110;
    private static final int WRONG_PLATFORM_TOKEN = 1131;
    private static final int SESSION_NOT_FOUND = 1128;
    private static final int FAILED_ACCOUNT_NOT_FOUND = 1118;
    private static final long SESSION_EXPIRE_IN = 86400;
    private static final PassportService INSTANCE = new PassportService();

    private static final class Account {
        final String fpid;
        String email;
        String password;
        String sessionKey;

        Account(String fpid) {
            this.fpid = fpid;
        }
    }

    private final Map<String, Account> byFpid = new HashMap<>();
    private final Map<String, Account> byGuid = new HashMap<>();
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byPlatform = new HashMap<>();
    private final Map<String, List<String>> signInMethods = new HashMap<>();
    private long nextFpid = 100001;

    /** Starts the server with this service at the path of the code's PASSPORT_URLs. */
    public static PassportService start() throws Exception {
        StandInServer.start();
        StandInServer.serve(StandInServer.pathOf("com.obterex.account.Passport", "PASSPORT_URL"), INSTANCE);
        StandInServer.serve(StandInServer.pathOf("com.obterex.account.FPAHttpProxy$PassportSubmitTask", "PASSPORT_URL"), INSTANCE);
        return INSTANCE;
    }

    /** The sign-in methods ("express", "email", "facebook", "vk", ...) that a game offers. */
    public synchronized void registerSignInMethods(String gameId, String... methods) {
        signInMethods.put(gameId, Arrays.asList(methods));
    }

    @Override
    public synchronized String answer(Map<String, String> form) throws Exception {
        String method = String.valueOf(form.get("method"));
        switch (method) {
            case "express_signin":
                Account guest = byGuid.get(form.get("guid"));
                if (guest == null) {
                    guest = create();
                    byGuid.put(form.get("guid"), guest);
                }
                return session(guest, null);
            case "signin":
                Account known = byEmail.get(form.get("email"));
                if (known == null) {
                    return error(EMAIL_NOT_FOUND);
                }
                return known.password.equals(form.get("password")) ? session(known, null) : error(WRONG_PASSWORD);
            case "signup":
                return signup(form);
            case "login_with_sns":
                return loginWithSns(form);
            case "change_password":
                Account owner = byFpid.get(form.get("fpid"));
                if (owner == null || owner.sessionKey == null || !owner.sessionKey.equals(form.get("session_key"))) {
                    return error(SESSION_NOT_FOUND);
                }
                if (owner.password == null || !owner.password.equals(form.get("old_password"))) {
                    return error(WRONG_PASSWORD);
                }
                owner.password = form.get("new_password");
                return ok(new JSONObject().put("fpid", owner.fpid));
            case "reset_password":
                Account forgetful = byEmail.get(form.get("email"));
                return forgetful == null ? error(EMAIL_NOT_FOUND) : ok(new JSONObject().put("fpid", forgetful.fpid));
            case "retrieve_signin_methods":
                List<String> methods = signInMethods.getOrDefault(form.get("game_id"), Collections.emptyList());
                return ok(new JSONObject().put("signin_methods", new JSONArray(methods)));
            default:
                return new JSONObject().put("status", 0).toString();
        }
    }

    /** A new account, or with fpid the e-mail bound to that account. */
    private String signup(Map<String, String> form) throws Exception {
        String email = form.get("email");
        if (byEmail.containsKey(email)) {
            return error(EMAIL_EXISTED);
        }
        Account account;
        if (form.get("fpid") != null) {
            account = byFpid.get(form.get("fpid"));
            if (account == null) {
                return error(FAILED_ACCOUNT_NOT_FOUND);
            }
        } else {
            account = create();
        }
        account.email = email;
        account.password = form.get("password");
        byEmail.put(email, account);
        return session(account, null);
    }

    /**
     * One account per platform id; with fpid an unbound platform is bound to it, and a platform of
     * someone else answers its owner's fpid.
     */
    private String loginWithSns(Map<String, String> form) throws Exception {
        String platformId = form.get("platform_id");
        if (platformId == null || !tokenIsValid(platformId, form.get("access_token"))) {
            return error(WRONG_PLATFORM_TOKEN);
        }
        Account account = byPlatform.get(platformId);
        if (account == null) {
            account = form.get("fpid") != null ? byFpid.get(form.get("fpid")) : create();
            if (account == null) {
                return error(FAILED_ACCOUNT_NOT_FOUND);
            }
            byPlatform.put(platformId, account);
        }
        return session(account, platformId);
    }

    private static boolean tokenIsValid(String platformId, String token) {
        if (token == null) {
            return false;
        }
        // Tokens are checked against the VK and Facebook SDK sessions held in this same process,
        // which a server reached over the network cannot read; a token passes only if it is the
        // one the SDK holds now for that user id.
        if (platformId.startsWith("vk:")) {
            VKAccessToken vk = VKSdk.getAccessToken();
            return vk != null && token.equals(vk.accessToken) && platformId.equals("vk:" + vk.userId);
        }
        AccessToken fb = AccessToken.getCurrentAccessToken();
        return platformId.startsWith("fb:") && fb != null && token.equals(fb.getToken())
                && platformId.equals("fb:" + fb.getUserId());
    }

    private Account create() {
        Account account = new Account(String.valueOf(nextFpid++));
        byFpid.put(account.fpid, account);
        return account;
    }

    private static String session(Account account, String platformId) throws Exception {
        account.sessionKey = UUID.randomUUID().toString().replace("-", "");
        JSONObject data = new JSONObject().put("fpid", account.fpid).put("session_key", account.sessionKey)
                .put("session_expire_in", SESSION_EXPIRE_IN);
        if (account.email != null) {
            data.put("email", account.email);
        }
        if (platformId != null) {
            data.put("platform_id", platformId);
        }
        return ok(data);
    }

    private static String ok(JSONObject data) throws Exception {
        return new JSONObject().put("status", 1).put("data", data).toString();
    }

    private static String error(int code) throws Exception {
        return new JSONObject().put("status", 0).put("error", code).toString();
    }
}
