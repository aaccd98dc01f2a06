package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the Facebook SDK stand-in (a sign-in service, not rebuilt): a Graph call answered on the
 * main looper from the account of the token, or with an error without one. Reading friends needs
 * user_friends, posting to the feed, photos or an open graph action needs publish_actions.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken token;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod method;
    private final Callback callback;

    public GraphRequest(AccessToken token, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.token = token;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.method = method == null ? HttpMethod.GET : method;
        this.callback = callback;
    }

    /**
     * Nothing goes over the network here, unlike the Facebook SDK, which sends the call to the
     * Graph API over HTTPS before calling back.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FacebookStandInAccount account = FacebookStandInAccount.signedIn();
                GraphResponse response;
                if (token == null || account == null || !account.id.equals(token.getUserId())) {
                    response = new GraphResponse(null, new FacebookRequestError("An active access token must be used"));
                } else {
                    try {
                        response = answer(account);
                    } catch (Exception e) {
                        response = new GraphResponse(null, new FacebookRequestError(e.getMessage()));
                    }
                }
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer(FacebookStandInAccount account) throws Exception {
        if (method == HttpMethod.GET && graphPath.equals("me")) {
            return new GraphResponse(account.toJson(), null);
        }
        if (method == HttpMethod.GET && graphPath.equals("me/friends")) {
            if (!token.getPermissions().contains("user_friends")) {
                return new GraphResponse(null, new FacebookRequestError("user_friends is required"));
            }
            JSONArray data = new JSONArray();
            synchronized (account.friends) {
                for (FacebookStandInAccount friend : account.friends) {
                    data.put(friend.toJson());
                }
            }
            return new GraphResponse(new JSONObject().put("data", data), null);
        }
        if (method == HttpMethod.GET && graphPath.equals("me/groups")) {
            JSONArray data = new JSONArray();
            synchronized (account.groups) {
                for (String group : account.groups) {
                    data.put(new JSONObject().put("id", group));
                }
            }
            return new GraphResponse(new JSONObject().put("data", data), null);
        }
        if (method == HttpMethod.POST && graphPath.startsWith("me/")) {
            boolean request = graphPath.equals("me/apprequests");
            if (!request && !token.getPermissions().contains("publish_actions")) {
                return new GraphResponse(null, new FacebookRequestError("publish_actions is required"));
            }
            JSONObject post = new JSONObject().put("path", graphPath);
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);
                // A byte array is recorded only as its length, whereas the Facebook SDK uploads it
                // as an attachment.
                post.put(key, value instanceof byte[] ? ((byte[]) value).length + " bytes" : value);
            }
            account.posts.add(post);
            return new GraphResponse(new JSONObject().put("id", account.id + "_" + account.posts.size()), null);
        }
        return new GraphResponse(null, new FacebookRequestError("Unknown path " + graphPath));
    }
}
