package com.ixnonex.android.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.WeakHashMap;

public class MemoryCache {
	private static final String TAG = "MemoryCache";

	/**
	 * An entry drops out once its id string is no longer referenced elsewhere. Until then, the
	 * bitmap is held strongly.
	 */
	private WeakHashMap<String, Bitmap> cache = new WeakHashMap<String, Bitmap>();

	/**
	 * 获取内存cache里的Bitmap
	 * 
	 * @param id
	 *            图片ID
	 * @return {@link Bitmap}
	 */
	public Bitmap get(String id) {
		return id != null ? cache.get(id) : null;
	}

	/**
	 * 存储Bitmap至内存缓存
	 * 
	 * @param id
	 *            图片ID
	 * @param bitmap
	 *            {@link Bitmap}
	 */
	public void put(String id, Bitmap bitmap) {
		// Null or empty ids and null bitmaps are ignored. A repeated id replaces the earlier
		// bitmap.
		if (id != null && !"".equals(id) && bitmap != null) {
			cache.put(id, bitmap);
			Log.d(TAG, "size of memory cache: " + cache.size());
		}
	}

	/**
	 * 清空缓存
	 */
	public void clear() {
		cache.clear();
	}
}
