/*
 * DisplayImage first checks the memory cache and, on a hit, sets the bitmap at once on the
 * caller's thread. A miss is downloaded and decoded on one of three pool threads and cached under
 * its URL. The bitmap is then set on the view through a Handler on the main looper, because views
 * may only be changed on the UI thread. A failed download is logged and leaves the view unchanged.
 */
package com.evriro.kiroco.lazyload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.evriro.kiroco.EsdacLogging;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images on background threads, keeps them in a memory cache and shows them in their
 * ImageView on the UI thread.
 */
public class ImageLoader {

	/**
	 * With LruCache's default sizeOf each entry counts as one, so this holds up to 50 bitmaps
	 * whatever their size.
	 */
	private LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(50);
	private ExecutorService executorService = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());
	EsdacLogging el = new EsdacLogging("KIROCO");

	/**
	 * The context isn't kept.
	 */
	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private Bitmap download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				// An HTTP error status makes getInputStream throw, and the outer catch turns that
				// into null. BitmapFactory also returns null for data it can't decode.
				InputStream in = conn.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return bitmap;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			el.LogException(e);
			return null;
		}
	}
}
