/*
 * Keeps decoded bitmaps in one shared in-memory LRU cache, keyed by file path.
 */
package com.cytenix.chatoa4government.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded chat images kept in memory by their file path, up to an eighth of the VM's memory; the
 * least recently used go first.
 */
public class ImageCache {

	private static ImageCache instance = null;
	private final LruCache<String, Bitmap> cache;

	private ImageCache() {
		// The limit and sizeOf are both in bytes. With a 256 MB maxMemory, the cache holds up to
		// 32 MB of pixels.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * Synchronized, so two threads asking at once still share one instance.
	 */
	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	public Bitmap put(String key, Bitmap bitmap) {
		// Returns the bitmap that was kept under the key before, or null if there was none.
		return cache.put(key, bitmap);
	}

	public Bitmap get(String key) {
		return cache.get(key);
	}
}
