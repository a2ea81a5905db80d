/*
 * Single-method callback through which a track's tags reach the caller once they are read.
 */
package com.garnolia.terbaruoff;

/**
 * Gets the tags of a track once they are read; null when the file holds none.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackMetadata trackMetadata);
}
