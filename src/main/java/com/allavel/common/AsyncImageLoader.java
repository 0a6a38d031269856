/*
 * Keeps one shared loader whose cache maps each image URL to a soft reference, so the garbage
 * collector may drop bitmaps when memory runs low and they are then fetched again. A caller gets a
 * cached bitmap at once, or null; a freshly downloaded one is handed back through the callback on
 * the main looper.
 */
package com.allavel.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads images on background threads and keeps them in a memory cache.
 */
public class AsyncImageLoader {
	private static String TAG = "AsyncImageLoader";
	private static AsyncImageLoader instance = new AsyncImageLoader();
	/**
	 * Guarded by this loader's lock: loadBitmap is synchronized, and the download thread locks the
	 * same object before it puts.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface BitmapCallback {
		public void imageLoaded(Bitmap bitmap, String imageUrl);
	}

	public static AsyncImageLoader instance() {
		return instance;
	}

	/**
	 * Returns the cached image, or null after starting its load; the callback gets it on the main
	 * thread once loaded.
	 */
	public synchronized Bitmap loadBitmap(final String imageUrl, final BitmapCallback callback) {
		SoftReference<Bitmap> cached = imageCache.get(imageUrl);
		// A cleared soft reference counts as a miss and starts a new download, as does each call
		// for a URL whose load has not yet finished.
		if (cached != null && cached.get() != null) {
			return cached.get();
		}
		new Thread() {
			public void run() {
				try {
					InputStream input = new URL(imageUrl).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(input);
					input.close();
					// A stream that does not decode gives null; nothing is cached and the callback
					// is never called.
					if (bitmap == null) {
						return;
					}
					synchronized (AsyncImageLoader.this) {
						imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
					}
					handler.post(new Runnable() {
						public void run() {
							callback.imageLoaded(bitmap, imageUrl);
						}
					});
				} catch (Exception e) {
					Log.w(TAG, "image not loaded: " + imageUrl, e);
				}
			}
		}.start();
		return null;
	}
}
