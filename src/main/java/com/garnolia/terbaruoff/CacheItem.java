/*
 * Describes one cache entry, starting with an empty path, not cached, READY and zero progress.
 */
package com.garnolia.terbaruoff;

/**
 * One uri of the audio cache: where its file is, whether the file is there, and its download state.
 * The fields are volatile, as downloads change them from the services' worker threads.
 */
public class CacheItem {
	enum CacheState {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	volatile String path = "";
	volatile boolean cached;
	volatile CacheState status = CacheState.READY;
	volatile int progress;

	static CacheItem empty() {
		// A new instance on every call, so callers cannot change a shared default.
		return new CacheItem();
	}
}
