package com.vk.sdk;

/** Part of the VK SDK stand-in: a session's token. */
public class VKAccessToken {
    public final String accessToken;
    public final String userId;
    public final String email;

    VKAccessToken(String accessToken, String userId, String email) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.email = email;
    }
}
