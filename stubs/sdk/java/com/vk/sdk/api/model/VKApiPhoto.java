package com.vk.sdk.api.model;

/** Part of the VK SDK stand-in: an uploaded photo. */
public class VKApiPhoto {
    public final int id;
    public final int owner_id;

    public VKApiPhoto(int id, int ownerId) {
        this.id = id;
        this.owner_id = ownerId;
    }

    @Override
    public String toString() {
        return "photo" + owner_id + "_" + id;
    }
}
