/*
 * Holds an immutable playlist and its track list. PlaylistBuilder collects tracks from parallel
 * arrays and builds a playlist from a copy of them. PlaylistFile writes and reads one playlist in
 * a DataOutputStream layout: a timestamp, id, name, version, metadata, extras and flags, then a
 * track count and four strings per track. Builder and file each keep a volatile state, so another
 * thread can cancel work that runs in a loop; the loops check for a cancel between tracks.
 */
package com.garnolia.terbaruoff;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks. It is made by a {@link PlaylistBuilder} or read by a {@link PlaylistFile}.
 */
public class Playlist {
	final String id;
	final String name;
	final int version;
	final String metadata;
	final String extras;
	final int flags;
	final List<AudioItem> tracks;

	private Playlist(String id, String name, int version, String metadata, String extras, int flags,
			List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.version = version;
		this.metadata = metadata;
		this.extras = extras;
		this.flags = flags;
		// An unmodifiable view of the given list; build passes a copy, so later addTracks calls do
		// not show up in a built playlist.
		this.tracks = Collections.unmodifiableList(tracks);
	}

	/**
	 * The playlist that the file read.
	 */
	Playlist(PlaylistFile file, Context context, byte unused) {
		// Needs file.playlist set, either by the PlaylistFile(Playlist) constructor or by a load
		// that read all tracks; if it is null, this throws NullPointerException.
		this(file.playlist.id, file.playlist.name, file.playlist.version, file.playlist.metadata,
				file.playlist.extras, file.playlist.flags, file.playlist.tracks);
	}


	public static class PlaylistBuilder {
		enum BuilderState {
			IDLE, RUNNING, DONE, CANCELLED
		}

		/**
		 * Volatile, so cancel from another thread is seen by the addTracks loop.
		 */
		volatile BuilderState state = BuilderState.IDLE;
		private final String id;
		private final String name;
		int version;
		String metadata = "";
		String extras = "";
		int flags;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds one track for each entry of files, with the entries of the other arrays at the same
		 * index. A cancel stops it between tracks.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only IDLE becomes RUNNING, so a cancelled builder stays cancelled and a built one
			// stays DONE.
			if(state == BuilderState.IDLE) {
				state = BuilderState.RUNNING;
			}
			// The other arrays must be at least as long as files. For example, with 3 files and 2
			// titles, the third track throws ArrayIndexOutOfBoundsException.
			for(int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			return this;
		}

		/**
		 * Returns null once the builder was cancelled.
		 */
		Playlist build() {
			if(isCancelled()) {
				return null;
			}
			// After a build, a cancel still sets CANCELLED, and the next build then returns null.
			state = BuilderState.DONE;
			return new Playlist(id, name, version, metadata, extras, flags, new ArrayList<AudioItem>(tracks));
		}

		void cancel() {
			state = BuilderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == BuilderState.CANCELLED;
		}
	}


	/**
	 * A playlist as the app's private file holds it: the time it was written, then the playlist's
	 * fields and its tracks, written with DataOutputStream.
	 */
	public static class PlaylistFile {
		enum FileState {
			IDLE, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile, so a cancel from another thread is seen by the load loop.
		 */
		volatile FileState state = FileState.IDLE;
		long timestamp;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		void write(DataOutputStream out) throws IOException {
			// The timestamp is taken when the playlist is written and is read back first by load.
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			out.writeUTF(playlist.id);
			out.writeUTF(playlist.name);
			out.writeInt(playlist.version);
			out.writeUTF(playlist.metadata);
			out.writeUTF(playlist.extras);
			out.writeInt(playlist.flags);
			out.writeInt(playlist.tracks.size());
			for(AudioItem track : playlist.tracks) {
				out.writeUTF(track.file);
				out.writeUTF(track.title);
				out.writeUTF(track.description);
				out.writeUTF(track.type);
			}
		}

		/**
		 * Throws FileNotFoundException when there is no such file and IOException when it can't be
		 * read. A cancel stops it between tracks, and the state stays CANCELLED.
		 */
		void load(Context context, String filename) throws IOException {
			// A file cancelled before the load starts reads nothing and keeps its playlist.
			if(isCancelled()) {
				return;
			}
			state = FileState.RUNNING;
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
				long time = in.readLong();
				String id = in.readUTF();
				String name = in.readUTF();
				int version = in.readInt();
				String metadata = in.readUTF();
				String extras = in.readUTF();
				int flags = in.readInt();
				int count = in.readInt();
				List<AudioItem> tracks = new ArrayList<AudioItem>();
				for(int i = 0; i < count; i++) {
					if(isCancelled()) {
						// A cancel between tracks returns without setting timestamp or playlist;
						// the stream is still closed and the state stays CANCELLED.
						return;
					}
					tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				// Timestamp and playlist change only once every track has been read, so a failed
				// load keeps the previous ones.
				timestamp = time;
				playlist = new Playlist(id, name, version, metadata, extras, flags, tracks);
				// A cancel that comes after the loop still keeps the new playlist, but the state
				// stays CANCELLED.
				if(!isCancelled()) {
					state = FileState.DONE;
				}
			} catch(IOException e) {
				// A missing file throws FileNotFoundException, an IOException, so it too ends in
				// FAILED before being rethrown.
				state = FileState.FAILED;
				throw e;
			} finally {
				if(in != null) {
					in.close();
				}
			}
		}
	}
}
