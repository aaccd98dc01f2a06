package com.tencent.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes the first frame of a GIF held in memory; Android's BitmapFactory reads GIF.
 */
public class GIFEncoder {
	private final byte[] data;

	public GIFEncoder(byte[] data) {
		this.data = data;
	}

	/**
	 * Returns null when the bytes are not an image BitmapFactory can read.
	 */
	public Bitmap decodeImage() {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
