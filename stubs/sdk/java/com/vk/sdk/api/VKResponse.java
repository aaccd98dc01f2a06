package com.vk.sdk.api;

/** Part of the VK SDK stand-in: a call's answer. */
public class VKResponse {
    public Object parsedModel;
}
