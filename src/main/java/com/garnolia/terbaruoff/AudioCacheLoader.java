/*
 * Runs on the IntentService worker thread, one request at a time. It reads the cache index named
 * by the FILENAME extra into the registered map, or into a new map if none is registered, and then
 * registers that map. The outcome is broadcast locally as LOADED, CANCELLED, FILE_NOT_FOUND or
 * ERROR.
 */
package com.garnolia.terbaruoff;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into the map registered under that name, registering a
 * new map when there is none. The start intent's extras, MERGE_AND_DELETE among them, go on with
 * the result.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Set when the service is destroyed; it is read only after the load has finished.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.garnolia.terbaruoff.extra.FILENAME");
		try {
			AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
			if(cache == null) {
				// A map created here has no delete callback.
				cache = new AudioCacheMap(null);
			}
			// Reading into an existing map adds or overwrites the items in the file and keeps any
			// other items.
			cache.load(this, filename);
			// Reached only after a successful read, so a failed read registers nothing new.
			AudioCacheService.registerCacheMap(filename, cache);
			// Even a CANCELLED result has already loaded and registered the map.
			broadcast(intent, cancelled ? "CANCELLED" : "LOADED");
		} catch(FileNotFoundException e) {
			broadcast(intent, "FILE_NOT_FOUND");
		} catch(IOException e) {
			broadcast(intent, "ERROR");
		}
	}

	private void broadcast(Intent start, String result) {
		Intent intent = new Intent("com.garnolia.terbaruoff.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies the start intent's extras, so the receiver can tell which file the result is for.
		intent.putExtras(start);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
