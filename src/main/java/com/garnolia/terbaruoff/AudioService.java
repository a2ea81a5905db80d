/*
 * Holds the latest playlist that the manager reports, in one static field that either callback
 * replaces.
 */
package com.garnolia.terbaruoff;

/**
 * Keeps the playlist that is to be played, as the playlist manager tells of it. Playback itself
 * is not part of this app's code here.
 */
public class AudioService {
	/**
	 * Volatile, so a playlist set from a service thread is seen by other threads.
	 */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
