package com.vk.sdk.api.photo;

/** Part of the VK SDK stand-in: how an image is uploaded. */
public class VKImageParameters {
    public final String format;
    public final float quality;

    private VKImageParameters(String format, float quality) {
        this.format = format;
        this.quality = quality;
    }

    public static VKImageParameters pngImage() {
        return new VKImageParameters("png", 1f);
    }

    public static VKImageParameters jpgImage(float quality) {
        return new VKImageParameters("jpg", quality);
    }
}
