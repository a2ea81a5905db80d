/*
 * Immutable holder of one song string, set once by the package-private constructor.
 */
package com.garnolia.terbaruoff;

/**
 * What a stream's Shoutcast status page tells: the song now playing.
 */
public class TrackInfo {
	final String song;

	TrackInfo(String song) {
		this.song = song;
	}
}
