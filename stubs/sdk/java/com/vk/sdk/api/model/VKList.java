package com.vk.sdk.api.model;

import java.util.ArrayList;

/** Part of the VK SDK stand-in: a list answer. */
public class VKList<T> extends ArrayList<T> {
}
