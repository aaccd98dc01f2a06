package com.facebook.login;

import com.facebook.AccessToken;

/** Part of the Facebook SDK stand-in: a successful login. */
public class LoginResult {
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
