/*
 * Runs on the IntentService worker thread and writes the map registered under the FILENAME extra
 * with AudioCacheMap.save. The result is broadcast locally as SAVED, CANCELLED or ERROR, with the
 * start intent's extras.
 */
package com.garnolia.terbaruoff;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.garnolia.terbaruoff.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
		if(cache == null) {
			// With no registered map, the file is left untouched.
			broadcast(intent, "ERROR");
			return;
		}
		try {
			cache.save(this, filename);
			// CANCELLED only tells that the service was destroyed during the save; the file has
			// been written by then.
			broadcast(intent, cancelled ? "CANCELLED" : "SAVED");
		} catch(IOException e) {
			broadcast(intent, "ERROR");
		}
	}

	private void broadcast(Intent start, String result) {
		Intent intent = new Intent("com.garnolia.terbaruoff.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(start);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
