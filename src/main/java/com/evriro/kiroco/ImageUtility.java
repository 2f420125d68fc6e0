package com.evriro.kiroco;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scales image files down and saves bitmaps.
 */
public class ImageUtility {

	/**
	 * Decodes the file scaled down to fit a width x height box, keeping its aspect. A smaller image
	 * is returned as it is. Returns null when the file can't be decoded.
	 */
	public static Bitmap scale(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Decode at a power-of-two fraction that still covers the box.
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}

		float ratio = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		if (ratio >= 1) {
			return bitmap;
		}
		int w = Math.max(1, Math.round(bitmap.getWidth() * ratio));
		int h = Math.max(1, Math.round(bitmap.getHeight() * ratio));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	public static void saveImage(Bitmap bitmap, String path, int quality, Bitmap.CompressFormat format) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(format, quality, out);
		} finally {
			out.close();
		}
	}
}
