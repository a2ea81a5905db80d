/*
 * Keeps one CacheItem per uri in a ConcurrentHashMap and builds cache paths from uris in a folder
 * on shared storage. Setters create missing items through item, so they work on unknown uris,
 * while the getters never create one. merge joins another map into this one. save and load write
 * and read an index of uri, path and cached flag in the app's private storage, in the same field
 * order.
 */
package com.garnolia.terbaruoff;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items by uri. The services' worker threads read and write it while the main thread
 * does, so the items are kept in a concurrent map.
 */
public class AudioCacheMap {
	/**
	 * Told of the files that the map deletes itself.
	 */
	interface DeleteCallback {
		void onDelete(String uri, String path, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	/**
	 * Volatile, so a callback or listener set on one thread is seen by worker threads; each use
	 * reads it once into a local.
	 */
	volatile DeleteCallback deleteCallback;
	volatile StatusListener statusListener;

	AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/**
	 * The folder on shared storage that holds the cached files.
	 */
	String getFolder() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	/**
	 * A path in the cache folder named after the last segment of the uri.
	 */
	String createPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if(name == null || name.length() <= 0) {
			name = Integer.toHexString(uri.hashCode());
		}
		return new File(getFolder(), name).getAbsolutePath();
	}

	private CacheItem item(String uri) {
		CacheItem item = new CacheItem();
		// putIfAbsent makes concurrent callers for one uri get the same item, so no update is lost
		// to a second item.
		CacheItem old = items.putIfAbsent(uri, item);
		return old != null ? old : item;
	}

	CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// The empty item is not stored, so changing it does not change the map.
		return item != null ? item : CacheItem.empty();
	}

	boolean containsItem(String uri) {
		return uri != null && items.containsKey(uri);
	}

	boolean isCached(String uri) {
		// containsItem is checked first, so a null uri gives false instead of a lookup.
		return containsItem(uri) && items.get(uri).cached;
	}

	String getPath(String uri) {
		return containsItem(uri) ? items.get(uri).path : "";
	}

	void setPath(String uri, String path) {
		item(uri).path = path;
	}

	void setCached(String uri, boolean cached) {
		item(uri).cached = cached;
	}

	void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	void setStatus(String uri, CacheItem.CacheState state) {
		item(uri).status = state;
		// Read into a local once, so a listener cleared concurrently is not called after the null
		// check.
		StatusListener listener = statusListener;
		if(listener != null) {
			listener.setStatus(uri, state);
		}
	}

	/**
	 * Takes the items of the other map that this one lacks or does not hold as cached. A uri cached
	 * in both at two paths keeps this map's file, and the other file is deleted.
	 */
	void merge(AudioCacheMap other) {
		for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String uri = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem mine = items.get(uri);
			// A missing uri, or one that is uncached here but cached there, takes their item. For
			// example, mine={cached:false}, theirs={cached:true,path:/a} gives a copy with /a.
			if(mine == null || (!mine.cached && theirs.cached)) {
				// A copy, so that the other map's items stay its own
				CacheItem copy = new CacheItem();
				copy.path = theirs.path;
				copy.cached = theirs.cached;
				copy.status = theirs.status;
				copy.progress = theirs.progress;
				items.put(uri, copy);
			} else if(mine.cached && theirs.cached && !mine.path.equals(theirs.path)) {
				// Only the file is deleted. The other map's item still says cached at that path.
				boolean deleted = new File(theirs.path).delete();
				DeleteCallback callback = deleteCallback;
				if(callback != null) {
					callback.onDelete(uri, theirs.path, deleted);
				}
			}
		}
	}

	/**
	 * Writes the index to the app's private file: the number of items, then each uri with its path
	 * and cached flag.
	 */
	void save(Context context, String filename) throws IOException {
		// The snapshot fixes the item count, so the number written matches the entries that follow
		// even while other threads change the map.
		Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			out.writeInt(snapshot.size());
			for(Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().path);
				out.writeBoolean(entry.getValue().cached);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Reads the items of the app's private file into this map.
	 */
	void load(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			int count = in.readInt();
			for(int i = 0; i < count; i++) {
				// Goes through item, so loaded uris merge into existing items; status and progress
				// are not stored and keep their values.
				CacheItem item = item(in.readUTF());
				item.path = in.readUTF();
				item.cached = in.readBoolean();
			}
		} finally {
			in.close();
		}
	}
}
