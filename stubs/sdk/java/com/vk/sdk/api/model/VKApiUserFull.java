package com.vk.sdk.api.model;

/** Part of the VK SDK stand-in: a user's profile. */
public class VKApiUserFull {
    public int id;
    public String first_name;
    public String last_name;
    public int sex;
    public String photo_50;
}
