package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

/** Part of the VK SDK stand-in: an image to upload. */
public class VKUploadImage {
    public final Bitmap mImageData;
    public final VKImageParameters mParameters;

    public VKUploadImage(Bitmap data, VKImageParameters params) {
        this.mImageData = data;
        this.mParameters = params;
    }
}
