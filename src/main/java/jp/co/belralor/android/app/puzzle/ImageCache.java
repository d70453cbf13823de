package jp.co.belralor.android.app.puzzle;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * In-memory store of loaded pictures, keyed by their URL.
 */
public class ImageCache {
	private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	/**
	 * null when no picture is held for the URL.
	 */
	public static synchronized Bitmap getImage(String url) {
		return cache.get(url);
	}

	public static synchronized void setImage(String url, Bitmap image) {
		cache.put(url, image);
	}
}
