package com.vk.sdk.api.model;

/** Part of the VK SDK stand-in: users, such as friends. */
public class VKUsersArray extends VKList<VKApiUserFull> {
}
