package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Part of the Facebook SDK stand-in (a sign-in service, not rebuilt): the Facebook account signed in
 * on this device, as its caller (a test or the example) signs it in. Login and the Graph calls
 * answer from it; it keeps what they posted.
 */
public final class FacebookStandInAccount {
    private static FacebookStandInAccount signedIn;

    public final String id;
    public final String name;
    public final String email;
    public final String gender;
    public final String picture;
    public final List<FacebookStandInAccount> friends = Collections.synchronizedList(new ArrayList<FacebookStandInAccount>());
    public final List<String> groups = Collections.synchronizedList(new ArrayList<String>());
    /** What was posted: feed posts, photos, open graph actions and requests, as JSON. */
    public final List<JSONObject> posts = Collections.synchronizedList(new ArrayList<JSONObject>());

    public FacebookStandInAccount(String id, String name, String email, String gender, String picture) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.gender = gender;
        this.picture = picture;
    }

    public static synchronized void signIn(FacebookStandInAccount account) {
        signedIn = account;
    }

    public static synchronized void signOut() {
        signedIn = null;
        AccessToken.setCurrentAccessToken(null);
    }

    public static synchronized FacebookStandInAccount signedIn() {
        return signedIn;
    }

    JSONObject toJson() throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("email", email).put("gender", gender)
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", picture)));
    }
}
