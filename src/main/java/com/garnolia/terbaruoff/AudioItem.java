/*
 * Holds one immutable playlist entry; its four fields are written and read in this order by
 * PlaylistFile.
 */
package com.garnolia.terbaruoff;

/**
 * One track of a playlist: the uri of its file, what the list shows of it, and its type ("stream"
 * for a Shoutcast stream).
 */
public class AudioItem {
	final String file;
	final String title;
	final String description;
	final String type;

	AudioItem(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
