package com.vk.sdk.api.model;

import java.util.ArrayList;
import java.util.Arrays;

/** Part of the VK SDK stand-in: a post's attachments, written as VK names them. */
public class VKAttachments extends ArrayList<VKApiPhoto> {
    public VKAttachments(VKApiPhoto... photos) {
        super(Arrays.asList(photos));
    }

    @Override
    public String toString() {
        StringBuilder names = new StringBuilder();
        for (VKApiPhoto photo : this) {
            names.append(names.length() == 0 ? "" : ",").append(photo);
        }
        return names.toString();
    }
}
