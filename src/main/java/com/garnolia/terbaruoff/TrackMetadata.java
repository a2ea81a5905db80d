/*
 * Immutable holder of artist, album and year strings, each set once by the package-private
 * constructor and never checked for null.
 */
package com.garnolia.terbaruoff;

/**
 * The tags read from a cached track's file.
 */
public class TrackMetadata {
	final String artist;
	final String album;
	final String year;

	TrackMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
