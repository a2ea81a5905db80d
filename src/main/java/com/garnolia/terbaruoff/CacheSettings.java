/*
 * Reports whether shared storage is mounted, which the cache folder needs.
 */
package com.garnolia.terbaruoff;

import android.os.Environment;

public class CacheSettings {
	/**
	 * The cache folder lies on shared storage, so the cache can be used only while it is mounted.
	 */
	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
