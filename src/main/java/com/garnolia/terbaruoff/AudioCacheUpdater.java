/*
 * Runs on the IntentService worker thread: it reads KEY, PATH and AUDIO_CACHE_FILENAME from the
 * intent, gets the map, marks the key as cached at that path and saves the whole map. The result
 * is broadcast locally as SAVED, CANCELLED or ERROR.
 */
package com.garnolia.terbaruoff;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file that is not the current one (SET_DOWNLOADED): KEY is cached at
 * PATH in AUDIO_CACHE_FILENAME. The map registered under that name is used when there is one, else
 * the file is read first.
 */
public class AudioCacheUpdater extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.garnolia.terbaruoff.extra.AUDIO_CACHE_FILENAME");
		String uri = intent.getStringExtra("com.garnolia.terbaruoff.extra.KEY");
		String path = intent.getStringExtra("com.garnolia.terbaruoff.extra.PATH");
		try {
			AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
			// An unregistered map is read from disk into a new map, which is never registered.
			if(cache == null) {
				cache = new AudioCacheMap(null);
				try {
					cache.load(this, filename);
				} catch(FileNotFoundException e) {
					// a file not written yet starts empty
				}
			}
			// Checked before any change, so a cancelled request leaves both the map and the file
			// as they were.
			if(cancelled) {
				broadcast(intent, "CANCELLED");
				return;
			}
			// For a registered map, this changes the shared map in place, and others see it before
			// the save ends.
			cache.setPath(uri, path);
			cache.setCached(uri, true);
			cache.save(this, filename);
			broadcast(intent, "SAVED");
		} catch(IOException e) {
			broadcast(intent, "ERROR");
		}
	}

	private void broadcast(Intent start, String result) {
		Intent intent = new Intent("com.garnolia.terbaruoff.AudioCacheUpdater.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(start);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
