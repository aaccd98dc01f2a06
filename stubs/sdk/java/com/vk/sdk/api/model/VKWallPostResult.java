package com.vk.sdk.api.model;

/** Part of the VK SDK stand-in: a wall post's id. */
public class VKWallPostResult {
    public final int post_id;

    public VKWallPostResult(int postId) {
        this.post_id = postId;
    }
}
