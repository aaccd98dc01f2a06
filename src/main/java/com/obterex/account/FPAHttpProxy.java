/*
 * Sends account requests (express login, Facebook and VK login and bind, and a query for available
 * sign-in methods) to a passport server and passes the outcome to FPAController or to a caller's
 * handler. Every public send method calls FPAParamsModel.buildParams with an empty map, an account
 * type and a request type, and does its work in the ParamsHandler callback. That callback builds a
 * fresh PassportSubmitTask with a ResponseHandler. The task posts the params on a background
 * thread, parses the reply as JSON, and turns it into an FPAccountError plus the reply's "data"
 * object on the UI thread. The response handler reads session fields from that object and reports
 * them.
 */
package com.obterex.account;

import android.os.AsyncTask;
import android.util.Log;

import com.obterex.account.sns.FPFacebookController;
import com.obterex.account.sns.FPVKController;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-element enum used as a process-wide singleton; callers reach it through INSTANCE and it
 * holds no per-request state, since every request keeps its state in its own PassportSubmitTask.
 */
public enum FPAHttpProxy
{
    INSTANCE;

    /**
     * Tag shared by every log call in this class and its nested classes.
     */
    private static String LOG_TAG = "FPAHttpProxy";

    /**
     * Callback that PassportSubmitTask.handleResult invokes exactly once per submitted task, on
     * the thread that runs onPostExecute. requestParams is the same map the task was built with,
     * so handlers can fall back to values they sent when the reply lacks them.
     */
    private interface ResponseHandler
    {
        /**
         * @param errorCode the error code, FPAccountError.None on success
         * @param data null if there is no data in the response
         */
        void onResult(FPAccountError errorCode, Map<String, String> requestParams, JSONObject data);
    }

    /**
     * One-shot AsyncTask that form-posts a parameter map to the passport server and reports the
     * parsed reply. An AsyncTask can be executed only once, so every request creates a new
     * instance instead of reusing one.
     */
    private class PassportSubmitTask extends AsyncTask<String, Void, JSONObject>
    {
        private static final String PASSPORT_URL = "https://passport.acme.example/client_api.php";

        /**
         * Form fields to post; set by the constructor and also handed back to the ResponseHandler
         * with the result.
         */
        private Map<String, String> requestParams = null;
        /**
         * Must be set through submit before the task runs, because handleResult calls it without a
         * null check.
         */
        private ResponseHandler responseHandler = null;


        /**
         * Stores the map without copying it, so changes the caller makes before the background
         * post runs show up in the request.
         */
        public PassportSubmitTask(Map<String, String> params) {
            super();
            setRequestParams(params);
        }

        /**
         * Stores the handler and starts the request in the background
         * @param handler the handler to handle response from passport server
         */
        public void submit(ResponseHandler handler) {
            // The handler is stored before execute so that it is in place when onPostExecute
            // fires.
            setResponseHandler(handler);
            // No varargs are needed because postToServer reads the fields from requestParams; the
            // empty array only satisfies AsyncTask's signature.
            execute(new String[0]);
        }

        /**
         * Runs on a worker thread; a null return stands for any network or JSON failure.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            return postToServer(params);
        }

        /**
         * Runs on the UI thread after doInBackground, so the ResponseHandler and everything it
         * calls run there too.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            handleResult(result);
        }

        /**
         * Turns requestParams into name-value pairs, posts them as a URL-encoded form, reads the
         * whole body as UTF-8 text and parses it as one JSON object. Returns null if the request,
         * the read or the parse throws. The params argument is ignored.
         */
        protected JSONObject postToServer(String... params) {
            Log.d(LOG_TAG, "SubmitToAcmePassportServer begins http request");
            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : this.requestParams.entrySet()) {
                postParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }

            InputStream in;
            String jsonStr;
            // A new client per call; its connection manager is shut down in the finally block
            // whether the request succeeds or throws.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(PASSPORT_URL);
                // Only the key set is logged, so parameter values such as tokens stay out of the
                // log.
                Log.d(LOG_TAG,"posting to passport server: " + this.requestParams.keySet());
                // Form-encodes the pairs into the POST body, in the map's iteration order.
                httpPost.setEntity(new UrlEncodedFormEntity(postParams));

                //Execute and get the response.
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();

                in = entity.getContent();

                // The 8-character buffer is very small, but readLine still returns whole lines
                // whatever the buffer size.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Newlines are put back between lines. JSON parsing ignores them, so the
                    // parsed object is the same as for the raw body.
                    sb.append(line + "\n");
                }
                in.close();
                jsonStr = sb.toString();
            } catch (Exception e) { // if http request fails
                e.printStackTrace();
                return null;
            } finally {
                // Runs on both the success path and the early null return, releasing the client's
                // connections.
                httpClient.getConnectionManager().shutdown();
            }

            JSONObject result = null;

            try {
                // Fails with JSONException for a body that is not a JSON object, for example an
                // empty body or an HTML error page. The method then returns null, which is
                // reported the same way as a connection failure.
                result = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        /**
         * Maps the parsed reply to an error code and a data object, then calls the handler once. A
         * null result gives FailedToConnectServer with null data. A reply with status 1 gives None
         * with its "data" object. Any other status gives the code from the reply's "error" field
         * via FPAccountError.fromInt. A JSONException at any step gives FailedToParseResponse.
         */
        protected void handleResult(JSONObject result) {
            FPAccountError errorCode = FPAccountError.None;
            JSONObject data = null;
            if (null != result) {
                Log.d(LOG_TAG, "Data returned from Acme passport Server");
                try {
                    // The check requires both that "status" is present and that it equals 1. For
                    // example, {"status":0,"error":5} goes to the else branch and yields
                    // FPAccountError.fromInt(5).
                    if (result.has("status") && 1 == result.getInt("status")) {
                        // If status is 1 but "data" is missing or is not an object, getJSONObject
                        // throws and the catch below sets FailedToParseResponse.
                        data = result.getJSONObject("data");
                    } else {
                        // If "error" is missing, this getInt throws, so the result becomes
                        // FailedToParseResponse rather than a server error code.
                        Log.e(LOG_TAG, "Get Error response from acme passport server, error: " + result.getInt("error"));
                        errorCode = FPAccountError.fromInt(result.getInt("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = FPAccountError.FailedToParseResponse;
                }
            } else {
                Log.e(LOG_TAG, "Failed to retrieve json data returned from Acme passport Server");
                errorCode = FPAccountError.FailedToConnectServer;
            }
            // data is non-null only when errorCode is None. Handlers that dereference it on other
            // codes throw, and they rely on their own catch blocks to keep the incoming error
            // code.
            getResponseHandler().onResult(errorCode, this.getRequestParams(), data);
        }

        public ResponseHandler getResponseHandler() {
            return responseHandler;
        }

        public void setResponseHandler(ResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
        }

        public Map<String, String> getRequestParams() {
            return requestParams;
        }

        public void setRequestParams(Map<String, String> requestParams) {
            this.requestParams = requestParams;
        }
    }

    /**
     * Requests an express login. The reply's session fields go to
     * FPAController.onLoggedInWithoutUI together with the error code.
     */
    public void sendExpressLoginRequest()
    {
        FPAParamsModel.ParamsHandler pHandler = new FPAParamsModel.ParamsHandler()
        {
            @Override
            public void onComplete(Map<String, String> params)
            {
                // Built inside the callback because the params are only available once buildParams
                // completes.
                PassportSubmitTask submitTask = new PassportSubmitTask(params);
                ResponseHandler responseHandler = new ResponseHandler() {
                    @Override
                    public void onResult(FPAccountError errorCode, Map<String, String> requestData, JSONObject responseData)
                    {
                        // parse response data
                        String fpid = null, session_key = null, email = null, platformId = null;
                        long sessionExpireIn = 0;
                        try {
                            // optString returns an empty string for a missing key, and optLong
                            // falls back to 0. If responseData is null because the request failed,
                            // the first call throws, so all fields stay null and 0 and the server
                            // error code is passed on as is.
                            fpid = responseData.optString("fpid");
                            session_key = responseData.optString("session_key");
                            sessionExpireIn = responseData.optLong("session_expire_in", 0);
                            email = responseData.optString("email");
                            platformId = responseData.optString("platform_id");
                            // If the reply has no platform_id, the value that was sent in the
                            // request is used instead.
                            if (platformId == null || platformId.isEmpty()) {
                                if (requestData != null) {
                                    platformId = requestData.get("platform_id");
                                }
                            }
                        } catch (Exception e) {
                            // FailedToParseResponse is set only when the code was None; an earlier
                            // connection or server error is kept.
                            if (errorCode == FPAccountError.None) {
                                errorCode = FPAccountError.FailedToParseResponse;
                            }
                            e.printStackTrace();
                        }
                        // Called on every path, so the controller hears about both successful and
                        // failed logins.
                        FPAController.INSTANCE.onLoggedInWithoutUI(fpid, session_key, sessionExpireIn, email, platformId, errorCode);
                    }
                };
                submitTask.submit(responseHandler);
            }
        };

        Map<String, String> params = new HashMap<String, String>();
        // The empty map is filled by buildParams for an express login, and the result arrives in
        // pHandler.onComplete.
        FPAParamsModel.buildParams(params, FPAccountType.EXPRESS, FPAParamsModel.FPARequestType.Login, pHandler);
    }


    /**
     * Requests a Facebook login. If the Facebook controller has a test group set, the user must
     * also pass checkIsInGroup before anything is sent to the server.
     */
    public void sendLoginWithFacebookRequest()
    {
        FPAParamsModel.ParamsHandler pHandler = new FPAParamsModel.ParamsHandler()
        {
            @Override
            public void onComplete(final Map<String, String> params)
            {
                String platformId = params.get("platform_id");
                // An empty or missing platform_id stops the flow before any network call and
                // reports FailedLoginAccount with null session fields.
                if (!params.containsKey("platform_id") || platformId == null || platformId.equals("")) {
                    FPAController.INSTANCE.onLoggedInWithoutUI(null, null, 0, null, null, FPAccountError.FailedLoginAccount);
                    Log.d(LOG_TAG, "platform_id is null or empty");
                    return;
                }
                // A non-null groupIdForTesting turns on the group-membership gate. When it is
                // null, the else branch sends the request straight away.
                if (FPFacebookController.sharedInstance().groupIdForTesting != null) {
                    Log.d(LOG_TAG, "null != (FPFacebookController.sharedInstance().groupIdForTesting)" + FPFacebookController.sharedInstance().groupIdForTesting);
                    FPFacebookController.sharedInstance().checkIsInGroup(new ObterexFacebookService.RequestResultHandler() {
                        @Override
                        public void handle(boolean success) {
                            if (!success) {
                                // Not being in the test group ends the flow with
                                // FacebookNotInTestGroup, and no passport request is made.
                                FPAController.INSTANCE.onLoggedInWithoutUI(null, null, 0, null, null, FPAccountError.FacebookNotInTestGroup);
                                Log.d(LOG_TAG, "User not in group!");
                                return;
                            }
                            // Same submit-and-parse flow as the ungated branch below, but run only
                            // after the group check succeeds. params is final so that this nested
                            // callback can capture it.
                            PassportSubmitTask submitTask = new PassportSubmitTask(params);
                            ResponseHandler responseHandler = new ResponseHandler() {
                                @Override
                                public void onResult(FPAccountError errorCode, Map<String, String> requestData, JSONObject responseData) {
                                    // parse response data
                                    String fpid = null, session_key = null, email = null, platformId = null;
                                    long sessionExpireIn = 0;
                                    try {
                                        fpid = responseData.optString("fpid");
                                        session_key = responseData.optString("session_key");
                                        sessionExpireIn = responseData.optLong("session_expire_in", 0);
                                        email = responseData.optString("email");
                                        platformId = responseData.optString("platform_id");
                                        if (platformId == null || platformId.isEmpty()) {
                                            if (requestData != null) {
                                                platformId = requestData.get("platform_id");
                                            }
                                        }
                                    } catch (Exception e) {
                                        if (errorCode == FPAccountError.None) {
                                            errorCode = FPAccountError.FailedToParseResponse;
                                        }
                                        e.printStackTrace();
                                    }
                                    FPAController.INSTANCE.onLoggedInWithoutUI(fpid, session_key, sessionExpireIn, email, platformId, errorCode);
                                }
                            };
                            Log.d(LOG_TAG, "sending request");
                            submitTask.submit(responseHandler);
                        }
                    });
                } else {
                    // Ungated path; the response handling matches the gated branch above, field
                    // for field.
                    PassportSubmitTask submitTask = new PassportSubmitTask(params);
                    ResponseHandler responseHandler = new ResponseHandler() {
                        @Override
                        public void onResult(FPAccountError errorCode, Map<String, String> requestData, JSONObject responseData) {
                            // parse response data
                            String fpid = null, session_key = null, email = null, platformId = null;
                            long sessionExpireIn = 0;
                            try {
                                fpid = responseData.optString("fpid");
                                session_key = responseData.optString("session_key");
                                sessionExpireIn = responseData.optLong("session_expire_in", 0);
                                email = responseData.optString("email");
                                platformId = responseData.optString("platform_id");
                                if (platformId == null || platformId.isEmpty()) {
                                    if (requestData != null) {
                                        platformId = requestData.get("platform_id");
                                    }
                                }
                            } catch (Exception e) {
                                if (errorCode == FPAccountError.None) {
                                    errorCode = FPAccountError.FailedToParseResponse;
                                }
                                e.printStackTrace();
                            }
                            FPAController.INSTANCE.onLoggedInWithoutUI(fpid, session_key, sessionExpireIn, email, platformId, errorCode);
                        }
                    };
                    Log.d(LOG_TAG, "sending request");
                    submitTask.submit(responseHandler);
                }
            }
        };

        Map<String, String> params = new HashMap<String, String>();
        FPAParamsModel.buildParams(params, FPAccountType.FACEBOOK, FPAParamsModel.FPARequestType.Login, pHandler);
    }

    /**
     * Requests binding a Facebook account. The handler checks that the fpid in the reply matches
     * the one sent, logs out of Facebook on any error, and reports through onBindedWithoutUI.
     */
    public void sendBindWithFacebookRequest()
    {
        FPAParamsModel.ParamsHandler pHandler = new FPAParamsModel.ParamsHandler()
        {
            @Override
            public void onComplete(final Map<String, String> params)
            {
                Log.i(LOG_TAG, "got params");
                String platformId = params.get("platform_id");
                if (!params.containsKey("platform_id") || platformId == null || platformId.equals("")) {
                    // An empty platform_id is reported through the login callback,
                    // onLoggedInWithoutUI, not through onBindedWithoutUI.
                    FPAController.INSTANCE.onLoggedInWithoutUI(null, null, 0, null, null, FPAccountError.FailedLoginAccount);
                    Log.d(LOG_TAG, "platform_id is null or empty");
                    return;
                }
                PassportSubmitTask submitTask = new PassportSubmitTask(params);
                ResponseHandler responseHandler = new ResponseHandler() {
                    @Override
                    public void onResult(FPAccountError errorCode, Map<String, String> requestData, JSONObject responseData) {
                        // parse response data
                        String fpidInRequest = null, fpidInResponse = null, session_key = null, email = null, platformId = null;
                        long sessionExpireIn = 0;
                        try {
                            // The fpid sent in the request is the identity the bind is expected to
                            // keep, and it is the one reported.
                            fpidInRequest = requestData != null ? requestData.get("fpid"): null;
                            fpidInResponse = responseData.optString("fpid");
                            // optString returns an empty string rather than null for a missing
                            // key, so a reply without fpid also counts as a mismatch unless the
                            // request fpid was empty too. For example, sending "123" and receiving
                            // "456" gives AccountBindedToOther.
                            if (fpidInResponse != null && !fpidInResponse.equals(fpidInRequest)) {
                                errorCode = FPAccountError.AccountBindedToOther;
                            }
                            session_key = responseData.optString("session_key");
                            sessionExpireIn = responseData.optLong("session_expire_in", 0);
                            email = responseData.optString("email");
                            // Unlike the login handlers, platform_id is taken only from the
                            // request params.
                            platformId = requestData != null ? requestData.get("platform_id"): null;
                        } catch (Exception e) {
                            if (errorCode == FPAccountError.None) {
                                errorCode = FPAccountError.FailedToParseResponse;
                            }
                            e.printStackTrace();
                        }
                        // Any failure, including a mismatched fpid, ends the Facebook session so
                        // that a rejected binding leaves no social login behind.
                        if (errorCode != FPAccountError.None) {
                            FPFacebookController.sharedInstance().logout();
                        }
                        // Reports fpidInRequest, not the fpid from the reply, even when the two
                        // differ.
                        FPAController.INSTANCE.onBindedWithoutUI(fpidInRequest, session_key, sessionExpireIn, email, platformId, errorCode);
                    }
                };
                Log.d(LOG_TAG, "sending bind request");
                submitTask.submit(responseHandler);
            }
        };

        Map<String, String> params = new HashMap<String, String>();
        FPAParamsModel.buildParams(params, FPAccountType.FACEBOOK, FPAParamsModel.FPARequestType.Bind, pHandler);
    }

    /**
     * Requests a VK login; the flow is the same as the ungated Facebook login, but with VK as the
     * account type.
     */
    public void sendLoginWithVKRequest()
    {
        Log.i(LOG_TAG, "sendLoginWithVKRequest called");

        FPAParamsModel.ParamsHandler pHandler = new FPAParamsModel.ParamsHandler()
        {
            @Override
            public void onComplete(final Map<String, String> params)
            {
                Log.i(LOG_TAG, "Got param from VK, final params are " + params.keySet());
                String platformId = params.get("platform_id");
                // As in the other social flows, a missing or empty platform_id reports
                // FailedLoginAccount and sends nothing.
                if (!params.containsKey("platform_id") || platformId == null || platformId.equals("")) {
                    FPAController.INSTANCE.onLoggedInWithoutUI(null, null, 0, null, null, FPAccountError.FailedLoginAccount);
                    Log.d(LOG_TAG, "platform_id is null or empty");
                    return;
                }
                PassportSubmitTask submitTask = new PassportSubmitTask(params);
                ResponseHandler responseHandler = new ResponseHandler() {
                    @Override
                    public void onResult(FPAccountError errorCode, Map<String, String> requestData, JSONObject responseData) {
                        // parse response data
                        String fpid = null, session_key = null, email = null, platformId = null;
                        long sessionExpireIn = 0;
                        try {
                            fpid = responseData.optString("fpid");
                            session_key = responseData.optString("session_key");
                            sessionExpireIn = responseData.optLong("session_expire_in", 0);
                            email = responseData.optString("email");
                            platformId = responseData.optString("platform_id");
                            // Falls back to the platform_id that was sent when the reply's value
                            // is empty.
                            if (platformId == null || platformId.isEmpty()) {
                                if (requestData != null) {
                                    platformId = requestData.get("platform_id");
                                }
                            }
                        } catch (Exception e) {
                            if (errorCode == FPAccountError.None) {
                                errorCode = FPAccountError.FailedToParseResponse;
                            }
                            e.printStackTrace();
                        }
                        FPAController.INSTANCE.onLoggedInWithoutUI(fpid, session_key, sessionExpireIn, email, platformId, errorCode);
                    }
                };
                Log.d(LOG_TAG, "VK sending request");
                submitTask.submit(responseHandler);
            }
        };

        Map<String, String> params = new HashMap<String, String>();
        FPAParamsModel.buildParams(params, FPAccountType.VK, FPAParamsModel.FPARequestType.Login, pHandler);
    }

    /**
     * Requests binding a VK account. It mirrors the Facebook bind, but logs out of VK on failure.
     */
    public void sendBindWithVKRequest()
    {
        Log.i(LOG_TAG, "sendBindWithVKRequest called");
        FPAParamsModel.ParamsHandler pHandler = new FPAParamsModel.ParamsHandler()
        {
            @Override
            public void onComplete(final Map<String, String> params)
            {
                Log.i(LOG_TAG, "got params from VK in sendBindWithCKRequest callback");
                String platformId = params.get("platform_id");
                // An empty platform_id here is also reported through the login callback rather
                // than the bind callback.
                if (!params.containsKey("platform_id") || platformId == null || platformId.equals("")) {
                    FPAController.INSTANCE.onLoggedInWithoutUI(null, null, 0, null, null, FPAccountError.FailedLoginAccount);
                    Log.d(LOG_TAG, "platform_id is null or empty");
                    return;
                }
                PassportSubmitTask submitTask = new PassportSubmitTask(params);
                ResponseHandler responseHandler = new ResponseHandler() {
                    @Override
                    public void onResult(FPAccountError errorCode, Map<String, String> requestData, JSONObject responseData) {
                        // parse response data
                        String fpidInRequest = null, fpidInResponse = null, session_key = null, email = null, platformId = null;
                        long sessionExpireIn = 0;
                        try {
                            fpidInRequest = requestData != null ? requestData.get("fpid"): null;
                            fpidInResponse = responseData.optString("fpid");
                            // A reply fpid that differs from the one sent, including an empty one,
                            // sets AccountBindedToOther.
                            if (fpidInResponse != null && !fpidInResponse.equals(fpidInRequest)) {
                                errorCode = FPAccountError.AccountBindedToOther;
                            }
                            session_key = responseData.optString("session_key");
                            sessionExpireIn = responseData.optLong("session_expire_in", 0);
                            email = responseData.optString("email");
                            platformId = requestData != null ? requestData.get("platform_id"): null;
                        } catch (Exception e) {
                            if (errorCode == FPAccountError.None) {
                                errorCode = FPAccountError.FailedToParseResponse;
                            }
                            e.printStackTrace();
                        }
                        // Any non-None code, whether from the server, the parse or the mismatch
                        // check, logs out of VK before reporting.
                        if (errorCode != FPAccountError.None) {
                            FPVKController.sharedInstance().logout();
                        }
                        FPAController.INSTANCE.onBindedWithoutUI(fpidInRequest, session_key, sessionExpireIn, email, platformId, errorCode);
                    }
                };
                Log.d(LOG_TAG, "sending bind request");
                submitTask.submit(responseHandler);
            }
        };
        Map<String, String> params = new HashMap<String, String>();
        FPAParamsModel.buildParams(params, FPAccountType.VK, FPAParamsModel.FPARequestType.Bind, pHandler);
    }

    /**
     * Maps a server sign-in method name to an account type by exact, case-sensitive match. Unknown
     * names give UNKOWN, and a null string throws NullPointerException.
     */
    private FPAccountType toAccountType(String typeString) {
        FPAccountType ret = FPAccountType.UNKOWN;
        if (typeString.equals("express")) {
            ret = FPAccountType.EXPRESS;
        } else if (typeString.equals("facebook")) {
            ret = FPAccountType.FACEBOOK;
        } else if (typeString.equals("wechat")) {
            ret = FPAccountType.WECHAT;
        } else if (typeString.equals("vk")) {
            ret = FPAccountType.VK;
        } else if (typeString.equals("email")) {
            ret = FPAccountType.EMAIL;
        }
        return ret;
    }

    /**
     * Asks the server which sign-in methods are available and passes the list to the caller's
     * handler. The handler always gets at least one entry.
     */
    public void sendGetAvailableAccountTypesRequest(final ObterexAccount.AvailableTypesHandler handler)
    {
        FPAParamsModel.ParamsHandler pHandler = new FPAParamsModel.ParamsHandler()
        {
            @Override
            public void onComplete(final Map<String, String> params)
            {
                PassportSubmitTask submitTask = new PassportSubmitTask(params);
                ResponseHandler responseHandler = new ResponseHandler() {
                    @Override
                    public void onResult(FPAccountError errorCode, Map<String, String> requestData, JSONObject responseData) {
                        ArrayList<FPAccountType> ret = new ArrayList<FPAccountType>();

                        Log.d(LOG_TAG, "login methods: " + responseData);
                        try {
                            // If responseData is null because the request failed, this throws
                            // NullPointerException, which is caught below like a parse error.
                            JSONArray array = responseData.getJSONArray("signin_methods");
                            for (int i = 0; i < array.length(); i++) {
                                String typeString = array.getString(i);
                                // Names the server does not recognise become UNKOWN entries rather
                                // than being dropped, so the list keeps the server's length and
                                // order.
                                FPAccountType type = toAccountType(typeString);
                                ret.add(type);
                            }
                        } catch (JSONException e) {
                            errorCode = FPAccountError.FailedToParseResponse;
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            errorCode = FPAccountError.FailedToParseResponse;
                            e.printStackTrace();
                        }
                        // An empty or failed reply falls back to express login alone. For example,
                        // a network failure yields [EXPRESS].
                        if (ret.size() <= 0) {
                            ret.add(FPAccountType.EXPRESS);
                        }
                        // Only the list reaches the caller; the error code set in the catch blocks
                        // is not passed on.
                        handler.onComplete(ret);
                    }
                };
                Log.d(LOG_TAG, "sending getAvailableLoginTypes request");
                submitTask.submit(responseHandler);
            }
        };

        Map<String, String> params = new HashMap<String, String>();
        // UNKOWN is passed because this request is not tied to any account type.
        FPAParamsModel.buildParams(params, FPAccountType.UNKOWN, FPAParamsModel.FPARequestType.GetAvailableLoginTypes, pHandler);
    }
}
