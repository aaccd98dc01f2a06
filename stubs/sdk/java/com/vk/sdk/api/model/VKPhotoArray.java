package com.vk.sdk.api.model;

/** Part of the VK SDK stand-in: uploaded photos. */
public class VKPhotoArray extends VKList<VKApiPhoto> {
}
