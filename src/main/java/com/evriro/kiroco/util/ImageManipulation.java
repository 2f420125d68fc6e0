package com.evriro.kiroco.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images through the content resolver, scaled down.
 */
public class ImageManipulation {

	private Context context;

	public ImageManipulation(Context context) {
		this.context = context;
	}

	/**
	 * Returns the image with its largest side at most size, keeping its aspect, or null when it
	 * can't be decoded.
	 */
	public Bitmap getThumbnail(Uri uri, int size) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		in.close();

		// Decode at a power-of-two fraction that is still at least size on its largest side.
		int largest = Math.max(options.outWidth, options.outHeight);
		int sample = 1;
		while (largest / (sample * 2) >= size) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		if (bitmap == null) {
			return null;
		}

		largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (largest <= size) {
			return bitmap;
		}
		int w = Math.max(1, bitmap.getWidth() * size / largest);
		int h = Math.max(1, bitmap.getHeight() * size / largest);
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
