package com.jalvenex.gamelibrary.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/**
 * Decodes an image file down-sampled by a power of two, so that its larger side is about
 * requiredSize pixels.
 */
public class BitmapScaler {
	private Bitmap scaled;

	public BitmapScaler(File file, int requiredSize) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Reads only the size first, without decoding any pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new IOException("Not an image: " + file);
		}
		int sampleSize = 1;
		// Doubles the sample while half the side still reaches requiredSize. A 4000 px side with
		// requiredSize 1000 gives 4, so it decodes to 1000 px.
		while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= requiredSize) {
			sampleSize *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		scaled = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	public Bitmap getScaled() {
		return scaled;
	}
}
