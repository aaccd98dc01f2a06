/*
 * Sends the account operations (express login, email sign-in and sign-up, Facebook and VK login,
 * binding email, Facebook or VK to the current account, and changing or resetting a password) as
 * POST requests to one endpoint, and routes each JSON reply to a matching callback on the account
 * WindowManager. Each public method first shows a blocking progress dialog, then builds a
 * parameter map and queues an ObterexJsonRequest through NetworkUtils. Either the response
 * listener or the error listener closes that dialog before it reports. A reply counts as success
 * only when status is 1. Any other status is read for an "error" code and turned into an
 * FPAccountError, while unreadable bodies and network errors become FailedToParseResponse. The
 * Facebook and VK flows run the platform login first and contact the server only when it succeeds,
 * and every call shares the one static dialog field.
 */
package com.obterex.account;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.account.sns.FPFacebookController;
import com.obterex.account.sns.FPVKController;
import com.obterex.account.views.WindowManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class without an instance. Its only mutable state is
 * requestDialog, which every request in the class reads and writes.
 */
public class Passport {

    private static final String TAG = "Passport";

    /**
     * Every request goes to this single endpoint. The operation is chosen by the "method" value
     * each map carries, such as "signin", "signup", "login_with_sns", "change_password" or
     * "reset_password".
     */
    private static final String PASSPORT_URL = "https://passport.funplusgame.com/client_api.php";

    /**
     * Holds the progress dialog now on screen, or null when none is showing. With two requests in
     * flight, the second showRequestDialog replaces the first dialog, and the first reply to
     * arrive dismisses the one that is left.
     */
    private static ProgressDialog requestDialog;

    /**
     * Dismisses any existing dialog before creating a new one, so the field is never overwritten
     * while its old dialog stays visible with no reference left to close it.
     */
    private static void showRequestDialog() {
        dismissRequestDialog();
        // The last two arguments make the dialog indeterminate and not cancelable, so the user
        // cannot back out of it. Only dismissRequestDialog removes it. The null title means the
        // dialog shows just the wait message, and it needs FPAController's activity to be
        // available.
        requestDialog = ProgressDialog.show(FPAController.INSTANCE.getActivity(), null,
                FPAController.INSTANCE.getActivity().getString(R.string.fp__account_please_wait), true, false);
    }

    /**
     * Can be called any number of times. The null check turns every call after the first into a
     * no-op, which matters because several paths (listener, error listener, early exits) each call
     * it.
     */
    private static void dismissRequestDialog() {
        if (requestDialog != null) {
            requestDialog.dismiss();
            // Clearing the field is what makes a repeated dismiss harmless and lets
            // showRequestDialog see that nothing is left to close.
            requestDialog = null;
        }
    }

    /**
     * Express login
     */
    public static void expressLogin() {
        Log.i(TAG, "expressLogin");
        // The dialog goes up before the map is built, and it stays until one of the two listeners
        // below runs.
        showRequestDialog();
        HashMap<String, String> params = FPAParamsModel.getExpressLoginParams();
        // The parameter map comes entirely from FPAParamsModel; nothing is added to it
        // here.
        ObterexJsonRequest request = new ObterexJsonRequest(Request.Method.POST, PASSPORT_URL,
                                                            params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The response carries the session key, so only the status is logged
                Log.i(TAG, "status: " + jsonObject.optInt("status"));
                // Dismissed before the try block, so the dialog also closes when parsing throws a
                // JSONException.
                dismissRequestDialog();
                try {
                    // getInt throws when "status" is missing or not numeric; that lands in the
                    // catch and is reported as FailedToParseResponse.
                    int status = jsonObject.getInt("status");
                    // Only the exact value 1 is success. For example, status 0 or 2 both fall to
                    // the else branch and read the "error" field.
                    if (status == 1) {
                        // fpid, session_key and session_expire_in are all required. If any one is
                        // missing, getString or getLong throws before onLoginSuccess runs, so the
                        // window never hears of a login with partial data.
                        String fpid = jsonObject.getJSONObject("data").getString("fpid");
                        String sessionKey = jsonObject.getJSONObject("data").getString("session_key");
                        // Read as a long and passed on unchanged; no unit is applied here.
                        // Android's JSONObject also accepts a numeric string, so "3600" reads as
                        // 3600.
                        long sessionExpireIn = jsonObject.getJSONObject("data").getLong("session_expire_in");
                        // The window hears of success before onLoggedIn is called with the new
                        // fpid and session values.
                        WindowManager.getInstance().onLoginSuccess();
                        // The last two arguments are the account email and the platform uid.
                        // Express login supplies neither, so both are null.
                        FPAController.INSTANCE.onLoggedIn(fpid, sessionKey, sessionExpireIn, null, null);
                    } else {
                        // A failure reply that has no numeric "error" field throws here. It is
                        // then reported through the catch as FailedToParseResponse, not as a
                        // server code.
                        int errorCode = jsonObject.getInt("error");
                        // fromInt converts the server's numeric code into an FPAccountError. How
                        // it handles codes it does not know is decided there.
                        WindowManager.getInstance().onLoginError(FPAccountError.fromInt(errorCode));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    WindowManager.getInstance().onLoginError(
                            FPAccountError.FailedToParseResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissRequestDialog();
                volleyError.printStackTrace();
                // Transport and HTTP failures are reported with the same
                // FailedToParseResponse as a bad body, so the window cannot tell them
                // apart.
                WindowManager.getInstance().onLoginError(
                        FPAccountError.FailedToParseResponse);
            }
        });
        // This only queues the request, and the method returns at once. The result arrives later
        // through exactly one of the two listeners.
        NetworkUtils.add(request);
    }

    /**
     * Login with email and password
     *
     * @param email
     * @param password
     */
    public static void emailLogin(final String email, String password) {
        Log.i(TAG, "emailLogin");
        showRequestDialog();
        // The map is filled field by field. addSignature is called only after every field has been
        // put, so it receives the complete set of parameters.
        HashMap<String, String> params = new HashMap<>();
        // "signin" selects sign-in on the shared endpoint. register sends the same email and
        // password fields under "signup".
        params.put("method", "signin");
        params.put("game_id", FPAController.INSTANCE.getGameId());
        params.put("email", email);
        // The password travels only in the POST body. The log line above records just the method
        // name.
        params.put("password", password);
        FPAParamsModel.addSignature(params);
        ObterexJsonRequest request = new ObterexJsonRequest(Request.Method.POST, PASSPORT_URL,
                                                            params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i(TAG, "status: " + jsonObject.optInt("status"));
                dismissRequestDialog();
                try {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        String fpid = jsonObject.getJSONObject("data").getString("fpid");
                        String sessionKey = jsonObject.getJSONObject("data").getString("session_key");
                        long sessionExpireIn = jsonObject.getJSONObject("data").getLong("session_expire_in");
                        WindowManager.getInstance().onLoginSuccess();
                        // email is final so that the anonymous listener can capture it. It is
                        // passed as the account email, with null in place of a platform uid.
                        FPAController.INSTANCE.onLoggedIn(fpid, sessionKey, sessionExpireIn, email, null);
                    } else {
                        int errorCode = jsonObject.getInt("error");
                        WindowManager.getInstance().onLoginError(FPAccountError.fromInt(errorCode));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    WindowManager.getInstance().onLoginError(
                            FPAccountError.FailedToParseResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissRequestDialog();
                volleyError.printStackTrace();
                // Network and HTTP failures take the same path as in expressLogin: the dialog is
                // closed and FailedToParseResponse is reported.
                WindowManager.getInstance().onLoginError(
                        FPAccountError.FailedToParseResponse);
            }
        });
        NetworkUtils.add(request);
    }


    /**
     * Facebook login
     */
    public static void facebookLogin() {
        Log.i(TAG, "facebookLogin");
        // The dialog is shown before the Facebook login starts and covers both stages. It is
        // closed only by the server reply or by a failed Facebook login.
        showRequestDialog();
        // The flow has two stages. The Facebook login runs first, and only its handler, when
        // isLoggedIn is true, builds and sends the server request. facebookLogin itself returns
        // before either stage finishes.
        FPFacebookController.sharedInstance().login(new FPFacebookController.LoginHandler() {
            @Override
            public void handle(boolean isLoggedIn, String uid, final String email, String accessToken) {
                if (isLoggedIn) {
                    HashMap<String, String> params = new HashMap<>();
                    // "login_with_sns" carries no fpid in this flow. bindFacebook sends the same
                    // method with the current fpid added.
                    params.put("method", "login_with_sns");
                    params.put("game_id", FPAController.INSTANCE.getGameId());
                    // The uid gets a platform prefix, so uid 12345 is sent as "fb:12345". The VK
                    // flows put "vk:" in the same key.
                    params.put("platform_id", "fb:" + uid);
                    params.put("access_token", accessToken);
                    // The email is optional from the Facebook step. When it is null the key is
                    // left out of the map entirely rather than sent with an empty value.
                    if (email != null) {
                        params.put("platform_email", email);
                    }
                    FPAParamsModel.addSignature(params);
                    ObterexJsonRequest request = new ObterexJsonRequest(Request.Method.POST, PASSPORT_URL,
                                                                        params, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            Log.i(TAG, "status: " + jsonObject.optInt("status"));
                            dismissRequestDialog();
                            try {
                                int status = jsonObject.getInt("status");
                                if (status == 1) {
                                    String fpid = jsonObject.getJSONObject("data").getString("fpid");
                                    String sessionKey = jsonObject.getJSONObject("data").getString("session_key");
                                    long sessionExpireIn = jsonObject.getJSONObject("data").getLong("session_expire_in");
                                    WindowManager.getInstance().onLoginSuccess();
                                    // Passes both the Facebook email, which may be null, and the
                                    // uid, so the stored login records the platform account.
                                    FPAController.INSTANCE.onLoggedIn(fpid, sessionKey, sessionExpireIn, email, uid);
                                } else {
                                    int errorCode = jsonObject.getInt("error");
                                    WindowManager.getInstance().onLoginError(FPAccountError.fromInt(errorCode));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                WindowManager.getInstance().onLoginError(
                                        FPAccountError.FailedToParseResponse);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            dismissRequestDialog();
                            volleyError.printStackTrace();
                            WindowManager.getInstance().onLoginError(
                                    FPAccountError.FailedToParseResponse);
                        }
                    });
                    NetworkUtils.add(request);
                } else {
                    // The server is never contacted here. The dialog must be closed on this branch
                    // because no request listener will run to close it.
                    dismissRequestDialog();
                    WindowManager.getInstance().onLoginError(
                            FPAccountError.FacebookLoginFailed);
                }
            }
        });
    }

    public static void vkLogin(){
        Log.i(TAG, "vkLogin");
        showRequestDialog();

        // Same two-stage flow as facebookLogin, using the VK controller. The server request is
        // sent only after the VK login reports success.
        FPVKController.sharedInstance().login(new FPVKController.LoginHandler() {
            @Override
            public void handle(boolean isLoggedIn, String uid, final String email, String accessToken) {
                if (isLoggedIn) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("method", "login_with_sns");
                    params.put("game_id", FPAController.INSTANCE.getGameId());
                    // The uid is prefixed with "vk:", so uid 12345 is sent as "vk:12345" in the
                    // same platform_id key used for Facebook.
                    params.put("platform_id", "vk:" + uid);
                    params.put("access_token", accessToken);
                    // As with Facebook, a null email from the VK step leaves the platform_email
                    // key out of the map.
                    if (email != null) {
                        params.put("platform_email", email);
                    }
                    FPAParamsModel.addSignature(params);
                    ObterexJsonRequest request = new ObterexJsonRequest(Request.Method.POST, PASSPORT_URL,
                            params, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            Log.i(TAG, "status: " + jsonObject.optInt("status"));
                            dismissRequestDialog();
                            try {
                                int status = jsonObject.getInt("status");
                                if (status == 1) {
                                    String fpid = jsonObject.getJSONObject("data").getString("fpid");
                                    String sessionKey = jsonObject.getJSONObject("data").getString("session_key");
                                    long sessionExpireIn = jsonObject.getJSONObject("data").getLong("session_expire_in");
                                    WindowManager.getInstance().onLoginSuccess();
                                    // The VK email and uid are passed the same way as in
                                    // facebookLogin.
                                    FPAController.INSTANCE.onLoggedIn(fpid, sessionKey, sessionExpireIn, email, uid);
                                } else {
                                    int errorCode = jsonObject.getInt("error");
                                    WindowManager.getInstance().onLoginError(FPAccountError.fromInt(errorCode));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                WindowManager.getInstance().onLoginError(
                                        FPAccountError.FailedToParseResponse);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            dismissRequestDialog();
                            volleyError.printStackTrace();
                            WindowManager.getInstance().onLoginError(
                                    FPAccountError.FailedToParseResponse);
                        }
                    });
                    NetworkUtils.add(request);
                } else {
                    // A failed VK step closes the dialog here and reports VkLoginFailed, not the
                    // Facebook error.
                    dismissRequestDialog();
                    WindowManager.getInstance().onLoginError(
                            FPAccountError.VkLoginFailed);
                }
            }
        });
    }

    /******************************** Account Management ******************************************/

    /**
     * Register with email and password
     *
     * @param email
     * @param password
     */
    public static void register(final String email, String password) {
        Log.i(TAG, "register");
        showRequestDialog();
        HashMap<String, String> params = new HashMap<>();
        // "signup" is sent here without an fpid. bindEmail sends the same method with the stored
        // fpid added.
        params.put("method", "signup");
        params.put("game_id", FPAController.INSTANCE.getGameId());
        params.put("email", email);
        params.put("password", password);
        FPAParamsModel.addSignature(params);
        ObterexJsonRequest request = new ObterexJsonRequest(Request.Method.POST, PASSPORT_URL, params,
                                                            new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i(TAG, "status: " + jsonObject.optInt("status"));
                dismissRequestDialog();
                try {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        String fpid = jsonObject.getJSONObject("data").getString("fpid");
                        String sessionKey = jsonObject.getJSONObject("data").getString("session_key");
                        long sessionExpireIn = jsonObject.getJSONObject("data").getLong("session_expire_in");
                        // A successful sign-up is handled exactly like a sign-in: the window gets
                        // onLoginSuccess and the controller gets the new session along with the
                        // email.
                        WindowManager.getInstance().onLoginSuccess();
                        FPAController.INSTANCE.onLoggedIn(fpid, sessionKey, sessionExpireIn, email, null);
                    } else {
                        int errorCode = jsonObject.getInt("error");
                        WindowManager.getInstance().onLoginError(FPAccountError.fromInt(errorCode));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    WindowManager.getInstance().onLoginError(
                            FPAccountError.FailedToParseResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissRequestDialog();
                volleyError.printStackTrace();
                WindowManager.getInstance().onLoginError(
                        FPAccountError.FailedToParseResponse);
            }
        });
        NetworkUtils.add(request);
    }

    /**
     * Bind a guest account with email
     *
     * @param email
     * @param password
     */
    public static void bindEmail(final String email, String password) {
        Log.i(TAG, "bindEmail");
        showRequestDialog();
        // Reads the fpid stored for the current account. Null means no account is logged in, and
        // the request is not sent.
        String fpid = FPAHelper.INSTANCE.retrieveFPID();
        HashMap<String, String> params = new HashMap<>();
        // Without an fpid, the dialog that was just shown is closed and a toast asks for login. No
        // request is queued and no window callback runs.
        if (fpid == null) {
            dismissRequestDialog();
            Toast.makeText(FPAController.INSTANCE.getActivity(), "Login required", Toast.LENGTH_LONG).show();
        } else {
            params.put("method", "signup");
            params.put("game_id", FPAController.INSTANCE.getGameId());
            // Adding the fpid is the only difference from the parameters register sends.
            params.put("fpid", fpid);
            params.put("email", email);
            params.put("password", password);
            FPAParamsModel.addSignature(params);
            ObterexJsonRequest request = new ObterexJsonRequest(Request.Method.POST, PASSPORT_URL, params,
                                                                new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // The dialog is closed before logging here, the reverse of the login handlers.
                    // Both steps come before parsing, so the order does not change the result.
                    dismissRequestDialog();
                    Log.i(TAG, "status: " + jsonObject.optInt("status"));
                    try {
                        int status = jsonObject.getInt("status");
                        if (status == 1) {
                            // This local fpid shadows the outer one. The value passed on is the
                            // one in the reply, not the one that was sent.
                            String fpid = jsonObject.getJSONObject("data").getString("fpid");
                            String sessionKey = jsonObject.getJSONObject("data").getString("session_key");
                            long sessionExpireIn = jsonObject.getJSONObject("data").getLong("session_expire_in");
                            // Success goes to onBindAccountSuccess with the full session.
                            // onLoginSuccess and FPAController.onLoggedIn are not called from this
                            // method.
                            WindowManager.getInstance().onBindAccountSuccess(fpid, sessionKey, sessionExpireIn,
                                                                             email, null);
                        } else {
                            int errorCode = jsonObject.getInt("error");
                            // Server errors and parse or network failures all go to the bind error
                            // callback, not the login one.
                            WindowManager.getInstance().onBindAccountError(FPAccountError.fromInt(errorCode));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        WindowManager.getInstance().onBindAccountError(
                                FPAccountError.FailedToParseResponse);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    dismissRequestDialog();
                    volleyError.printStackTrace();
                    WindowManager.getInstance().onBindAccountError(
                            FPAccountError.FailedToParseResponse);
                }
            });
            NetworkUtils.add(request);
        }
    }

    /**
     * Bind a Facebook account
     */
    public static void bindFacebook() {
        // Same Facebook-then-server flow as facebookLogin, but the results go to the bind
        // callbacks.
        Log.i(TAG, "bindFacebook");
        showRequestDialog();
        FPFacebookController.sharedInstance().login(new FPFacebookController.LoginHandler() {
            @Override
            public void handle(boolean isLoggedIn, String uid, final String email, String accessToken) {
                if (isLoggedIn) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("method", "login_with_sns");
                    params.put("game_id", FPAController.INSTANCE.getGameId());
                    // The current fpid is added to the login_with_sns request, and it is placed
                    // into the map as read. This key is what sets this request apart from
                    // facebookLogin's.
                    params.put("fpid", FPAHelper.INSTANCE.retrieveFPID());
                    params.put("platform_id", "fb:" + uid);
                    params.put("access_token", accessToken);
                    if (email != null) {
                        params.put("platform_email", email);
                    }
                    FPAParamsModel.addSignature(params);
                    ObterexJsonRequest request = new ObterexJsonRequest(Request.Method.POST, PASSPORT_URL,
                                                                        params, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            Log.i(TAG, "status: " + jsonObject.optInt("status"));
                            dismissRequestDialog();
                            try {
                                int status = jsonObject.getInt("status");
                                if (status == 1) {
                                    String fpid = jsonObject.getJSONObject("data").getString("fpid");
                                    String sessionKey = jsonObject.getJSONObject("data").getString("session_key");
                                    long sessionExpireIn = jsonObject.getJSONObject("data").getLong("session_expire_in");
                                    // Both the Facebook email, which may be null, and the uid are
                                    // handed to the bind success callback.
                                    WindowManager.getInstance().onBindAccountSuccess(fpid, sessionKey, sessionExpireIn,
                                                                                     email, uid);
                                } else {
                                    int errorCode = jsonObject.getInt("error");

                                    // The server's error code goes to the bind error callback.
                                    // facebookLogin sends the same kind of code to the login one.
                                    WindowManager.getInstance().onBindAccountError(FPAccountError.fromInt(errorCode));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                WindowManager.getInstance().onBindAccountError(
                                        FPAccountError.FailedToParseResponse);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            dismissRequestDialog();
                            volleyError.printStackTrace();
                            WindowManager.getInstance().onBindAccountError(
                                    FPAccountError.FailedToParseResponse);
                        }
                    });
                    NetworkUtils.add(request);
                } else {
                    // When the Facebook step fails, the server is not contacted and
                    // FacebookLoginFailed is reported to the bind error callback.
                    dismissRequestDialog();
                    WindowManager.getInstance().onBindAccountError(
                            FPAccountError.FacebookLoginFailed);
                }
            }
        });
    }

    public static void bindVK() {
        Log.i(TAG, "bindVk");
        showRequestDialog();
        // Mirrors bindFacebook, using the VK controller, the "vk:" prefix and VkLoginFailed.
        FPVKController.sharedInstance().login(new FPVKController.LoginHandler() {
            @Override
            public void handle(boolean isLoggedIn, String uid, final String email, String accessToken) {
                if (isLoggedIn) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("method", "login_with_sns");
                    params.put("game_id", FPAController.INSTANCE.getGameId());
                    // As in bindFacebook, the stored fpid is added as read, and it sets this
                    // request apart from vkLogin's.
                    params.put("fpid", FPAHelper.INSTANCE.retrieveFPID());
                    params.put("platform_id", "vk:" + uid);
                    params.put("access_token", accessToken);
                    if (email != null) {
                        params.put("platform_email", email);
                    }
                    FPAParamsModel.addSignature(params);
                    ObterexJsonRequest request = new ObterexJsonRequest(Request.Method.POST, PASSPORT_URL,
                            params, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            Log.i(TAG, "status: " + jsonObject.optInt("status"));
                            dismissRequestDialog();
                            try {
                                int status = jsonObject.getInt("status");
                                if (status == 1) {
                                    String fpid = jsonObject.getJSONObject("data").getString("fpid");
                                    String sessionKey = jsonObject.getJSONObject("data").getString("session_key");
                                    long sessionExpireIn = jsonObject.getJSONObject("data").getLong("session_expire_in");
                                    // The VK email and uid are passed to the bind success callback
                                    // in the same order as for Facebook.
                                    WindowManager.getInstance().onBindAccountSuccess(fpid, sessionKey, sessionExpireIn,
                                            email, uid);
                                } else {
                                    int errorCode = jsonObject.getInt("error");

                                    WindowManager.getInstance().onBindAccountError(FPAccountError.fromInt(errorCode));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                WindowManager.getInstance().onBindAccountError(
                                        FPAccountError.FailedToParseResponse);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            dismissRequestDialog();
                            volleyError.printStackTrace();
                            WindowManager.getInstance().onBindAccountError(
                                    FPAccountError.FailedToParseResponse);
                        }
                    });
                    NetworkUtils.add(request);
                } else {
                    // A failed VK step closes the dialog and reports VkLoginFailed through the
                    // bind error callback.
                    dismissRequestDialog();
                    WindowManager.getInstance().onBindAccountError(
                            FPAccountError.VkLoginFailed);
                }
            }
        });
    }

    /**
     * Change a password
     *
     * @param oldPassword
     * @param newPassword
     */
    public static void changePassword(String oldPassword, String newPassword) {
        Log.i(TAG, "changePassword");
        showRequestDialog();
        // The fpid and the session key are both read before the check. Only fpid is tested for
        // null, and the session key is put into the map as it was read.
        String fpid = FPAHelper.INSTANCE.retrieveFPID();
        String sessionKey = FPAHelper.INSTANCE.retrieveSessionKey();
        HashMap<String, String> params = new HashMap<>();
        // Without an fpid, the dialog is closed, a toast asks for login, and nothing is sent.
        if (fpid == null) {
            dismissRequestDialog();
            Toast.makeText(FPAController.INSTANCE.getActivity(), "Login required", Toast.LENGTH_LONG).show();
        } else {
            params.put("method", "change_password");
            params.put("game_id", FPAController.INSTANCE.getGameId());
            params.put("fpid", fpid);
            // The request carries the current session_key along with the fpid, unlike the login
            // and bind calls.
            params.put("session_key", sessionKey);
            params.put("old_password", oldPassword);
            params.put("new_password", newPassword);
            FPAParamsModel.addSignature(params);
            ObterexJsonRequest request = new ObterexJsonRequest(Request.Method.POST, PASSPORT_URL,
                                                                params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    // Logs the whole reply here, whereas the login handlers log only the status.
                    Log.i(TAG, jsonObject.toString());
                    dismissRequestDialog();
                    try {
                        int status = jsonObject.getInt("status");
                        if (status == 1) {
                            // Only data.fpid is read. A success here brings no new session, and
                            // the window is told through onChangePasswordPending.
                            String fpid = jsonObject.getJSONObject("data").getString("fpid");
                            WindowManager.getInstance().onChangePasswordPending(fpid);
                        } else {
                            int errorCode = jsonObject.getInt("error");
                            // A failure status is reported through the change-password error
                            // callback with the code converted by fromInt.
                            WindowManager.getInstance().onChangePasswordError(FPAccountError.fromInt(errorCode));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        WindowManager.getInstance().onChangePasswordError(
                                FPAccountError.FailedToParseResponse);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    dismissRequestDialog();
                    volleyError.printStackTrace();
                    WindowManager.getInstance().onChangePasswordError(
                            FPAccountError.FailedToParseResponse);
                }
            });
            NetworkUtils.add(request);
        }
    }

    /**
     * Reset the password
     *
     * @param email
     */
    public static void resetPassword(String email) {
        Log.i(TAG, "resetPassword");
        showRequestDialog();
        HashMap<String, String> params = new HashMap<>();
        // Sent with only the game id and the email, with no fpid or session key, so this call does
        // not depend on a stored login.
        params.put("method", "reset_password");
        params.put("game_id", FPAController.INSTANCE.getGameId());
        params.put("email", email);
        FPAParamsModel.addSignature(params);
        ObterexJsonRequest request = new ObterexJsonRequest(Request.Method.POST, PASSPORT_URL,
                                                            params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i(TAG, jsonObject.toString());
                dismissRequestDialog();
                try {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        // A success reply must still contain data.fpid. Without it, even status 1
                        // ends in the catch and is reported as FailedToParseResponse.
                        String fpid = jsonObject.getJSONObject("data").getString("fpid");
                        WindowManager.getInstance().onResetPasswordPending(fpid);
                    } else {
                        int errorCode = jsonObject.getInt("error");
                        // A failure status goes to the reset-password error callback with the code
                        // converted by fromInt.
                        WindowManager.getInstance().onResetPasswordError(FPAccountError.fromInt(errorCode));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    WindowManager.getInstance().onResetPasswordError(
                            FPAccountError.FailedToParseResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissRequestDialog();
                volleyError.printStackTrace();
                WindowManager.getInstance().onResetPasswordError(
                        FPAccountError.FailedToParseResponse);
            }
        });
        // Queues the request and returns. The outcome reaches the window only through
        // onResetPasswordPending or onResetPasswordError.
        NetworkUtils.add(request);
    }

}
