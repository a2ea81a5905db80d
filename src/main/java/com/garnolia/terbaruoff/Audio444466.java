/*
 * Runs the launcher screen: onCreate registers a local receiver for the playlist manager's
 * broadcasts, starts and binds the cache service, then asks the manager to load the playlist. A
 * NOT_LOADED reply seeds an empty playlist and asks the manager to expand it from resource arrays
 * and save it. Any other reply shows the manager's loaded playlist as a two-line list. A tap on a
 * row gathers track info by one of three paths: the status page for a stream, the file tags when
 * the track is cached, or empty fields otherwise. Every path fills the trackInfo fields, builds a
 * new dialog and shows dialog 2, using trackInfoDialog and showingTrackInfo as shared state.
 */
package com.garnolia.terbaruoff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher screen: lists the tracks of the playlist and shows a track's info (dialog 2) on a
 * tap. Dialog 3 shows while the tags of a cached track are read.
 */
public class Audio444466 extends Activity {

	/**
	 * Used by the manager's load and save as the file name, and as the id of the seeded playlist.
	 */
	static final String PLAYLIST_FILENAME = "playlist";
	/**
	 * Handed to the cache service as soon as the binding connects.
	 */
	static final String CACHE_FILENAME = "audio_cache";

	/**
	 * Prefix of the extra keys in the expand request, joined by hand to each key name.
	 */
	private static final String MANAGER_EXTRA_PREFIX = "com.garnolia.terbaruoff.PlaylistManager.extra.";

	/**
	 * Holds the page of the last status request that failed with -1 or -3;
	 * StreamInfoListener.onError sets it.
	 */
	String lastBadHtml;
	/**
	 * These six texts are what updateTrackInfoState writes into the info view. Each info path sets
	 * all six before it shows dialog 2.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set once a new dialog is built and cleared only by the dismissal of the dialog that is still
	 * current. While it is false, updateTrackInfoState leaves the view alone.
	 */
	boolean showingTrackInfo;

	private View trackInfoView;
	/**
	 * Always the newest dialog; onCreateDialog(2) returns it and the dismiss listener compares
	 * against it.
	 */
	private Dialog trackInfoDialog;
	private ListView trackList;
	/**
	 * Set only together with the adapter in showTracks, so a row position is also an index into
	 * tracks.
	 */
	private Playlist playlist;
	/**
	 * Null until the binding connects and after a disconnect; requestTrackInfo treats null as not
	 * cached.
	 */
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder, so a binder of any other kind throws
			// ClassCastException here.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			cacheService.setCurrentFile(CACHE_FILENAME, true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both take the else branch. After a first-run expand, the
			// EXPANDED broadcast is what fills the list.
			if(Audio444466_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// First run: expand an empty playlist with the bundled tracks and save it
				Audio444466_PlaylistManager.setLoadedPlaylist(
						new Playlist.PlaylistBuilder(PLAYLIST_FILENAME, getString(R.string.app_name)).build());
				Intent expand = new Intent(Audio444466_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
						Audio444466.this, Audio444466_PlaylistManager.class);
				expand.putExtra(MANAGER_EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
				expand.putExtra(MANAGER_EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
				expand.putExtra(MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
				expand.putExtra(MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
				// With this flag set, the expanded playlist is written to PLAYLIST_FILENAME, so
				// the next launch gets LOADED instead.
				expand.putExtra(MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
				expand.putExtra(MANAGER_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
				startService(expand);
			} else {
				// showTracks ignores null and keeps whatever list is already shown.
				showTracks(Audio444466_PlaylistManager.getLoadedPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		trackList = findViewById(R.id.track_list);
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are built in track order, so the clicked position picks the matching
				// AudioItem.
				requestTrackInfo(playlist.tracks.get(position));
			}
		});

		// The receiver is registered before the load request at the end of onCreate, so the reply
		// cannot arrive before it.
		IntentFilter filter = new IntentFilter(Audio444466_PlaylistManager.ACTION_PLAYLIST_LOADED);
		filter.addAction(Audio444466_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio444466_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// The service is started as well as bound, so the unbind in onDestroy does not by itself
		// end it.
		startService(new Intent("com.garnolia.terbaruoff.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		startService(Audio444466_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * A null playlist leaves both the field and the adapter unchanged.
	 */
	private void showTracks(Playlist loaded) {
		if(loaded == null) {
			return;
		}
		playlist = loaded;
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for(AudioItem track : loaded.tracks) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", track.title);
			row.put("description", track.description);
			rows.add(row);
		}
		// Each row's title goes to text1 and its description to text2 of the platform's two-line
		// item layout.
		trackList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] {"title", "description"}, new int[] {android.R.id.text1, android.R.id.text2}));
	}

	/**
	 * A stream's info comes from its Shoutcast status page, any other track's from the tags of its
	 * cached copy.
	 */
	void requestTrackInfo(final AudioItem item) {
		if("stream".equals(item.type)) {
			Uri uri = Uri.parse(item.file);
			new HtmlInfoTask(new StreamInfoListener(this, item))
					.execute(uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort() + "/7.html");
			return;
		}
		// The progress dialog is shown only on non-stream paths, and each of them removes it: the
		// uncached path, the tag listener and the error runnable.
		showDialog(3);
		if(cacheService == null || !cacheService.isCached(item.file)) {
			// Called here on the main thread, runOnUiThread runs the runnable at once, before this
			// method returns.
			runOnUiThread(new UncachedTrackInfo(this, item));
			return;
		}
		// The path is read on the main thread; the worker thread only opens the file.
		final String path = cacheService.getPath(item.file);
		new Thread(new Runnable() {
			@Override
			public void run() {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(path);
					String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
					// When all three tags are missing, metadata is null and the listener shows
					// three empty strings.
					final TrackMetadata metadata = artist == null && album == null && year == null ? null
							: new TrackMetadata(artist, album, year);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new CachedTrackInfoListener(Audio444466.this, item).onTrackInfo(metadata);
						}
					});
				} catch(RuntimeException e) {
					// setDataSource throws a RuntimeException for a file it cannot open. The toast
					// then replaces the dialog, and the previous info dialog and fields stay as
					// they were.
					runOnUiThread(new TrackInfoError(Audio444466.this));
				} finally {
					try {
						// Runs on both the success and the failure path. A failure to release is
						// ignored, since the retriever is not used again.
						retriever.release();
					} catch(Exception e) {
						// nothing more to free
					}
				}
			}
		}).start();
	}

	/**
	 * Handles the stream path: artist, album and year stay empty, and the song named by the status
	 * page fills the Shoutcast field.
	 */
	void showTrackInfo(AudioItem item, TrackInfo info) {
		// The old dialog is dismissed before a new one replaces trackInfoDialog. Its late dismiss
		// callback then sees a different dialog and keeps the flag set below.
		dismissCurrentDialog();
		trackInfoTitle = item.title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = info.song;
		trackInfoDescription = item.description;
		createTrackInfoDialog();
		// Set after createTrackInfoDialog, so only a dismissal of the new dialog can clear it.
		showingTrackInfo = true;
		updateTrackInfoState();
		showDialog(2);
	}

	void createTrackInfoDialog() {
		// A fresh view for each dialog, so texts never carry over from a previous track.
		trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
		final Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dismissed) {
				// A dialog replaced by a newer one is told late, and leaves the flag alone
				if(dialog == trackInfoDialog) {
					showingTrackInfo = false;
				}
			}
		});
		// From here on, onCreateDialog(2) returns this dialog and its own dismiss listener counts
		// as current.
		trackInfoDialog = dialog;
	}

	void updateTrackInfoState() {
		if(showingTrackInfo && trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.track_info_title)).setText(trackInfoTitle);
			((TextView) trackInfoView.findViewById(R.id.track_info_artist)).setText(trackInfoArtist);
			((TextView) trackInfoView.findViewById(R.id.track_info_album)).setText(trackInfoAlbum);
			((TextView) trackInfoView.findViewById(R.id.track_info_year)).setText(trackInfoYear);
			((TextView) trackInfoView.findViewById(R.id.track_info_shoutcast)).setText(trackInfoShoutcast);
			((TextView) trackInfoView.findViewById(R.id.track_info_description)).setText(trackInfoDescription);
		}
	}

	/**
	 * Dismisses and forgets the track info dialog that is up, so that showDialog(2) shows a new one.
	 */
	void dismissCurrentDialog() {
		if(trackInfoDialog != null && trackInfoDialog.isShowing()) {
			trackInfoDialog.dismiss();
		}
		// Makes the activity forget its managed dialog 2. Without this, showDialog(2) would show
		// the first dialog again instead of calling onCreateDialog for the new one.
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if(id == 2) {
			// onCreateDialog is called only when no managed dialog exists for the id, which is why
			// dismissCurrentDialog removes it first.
			return trackInfoDialog;
		}
		if(id == 3) {
			// A new progress dialog each time, because every path removes dialog 3 rather than
			// just hiding it.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Nested and static, holding the activity in outer, so the task keeps the activity only
	 * through this field.
	 */
	static final class StreamInfoListener implements HtmlInfoTask.TrackLoadListener {

		final Audio444466 outer;
		final AudioItem item;

		StreamInfoListener(Audio444466 audio, AudioItem audioitem) {
			super();

			outer = audio;
			item = audioitem;
		}

		/**
		 * Receives the outcome of an HtmlInfoTask for one item and passes it on to the activity.
		 */
		@Override
		public final void onTrackLoaded(TrackInfo trackinfo) {
			outer.showTrackInfo(item, trackinfo);
		}

		@Override
		public final void onError(String html, int errorCode) {
			// Only codes -3 and -1 keep the html in lastBadHtml; other error codes are dropped.
			if (errorCode == -3 || errorCode == -1) {
				outer.lastBadHtml = html;
			}
		}
	}

	static final class CachedTrackInfoListener implements TrackInfoListener {

		final Audio444466 outer;
		final AudioItem item;

		CachedTrackInfoListener(Audio444466 audio, AudioItem audioitem) {
			super();

			outer = audio;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackMetadata trackMetadata) {
			// Removing dialog 3 comes first, so the progress dialog is gone before the info dialog
			// appears.
			outer.removeDialog(3);
			outer.dismissCurrentDialog();
			outer.trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year set to empty strings.
			if (trackMetadata != null) {
				outer.trackInfoArtist = trackMetadata.artist;
				outer.trackInfoAlbum = trackMetadata.album;
				outer.trackInfoYear = trackMetadata.year;
			}
			else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.createTrackInfoDialog();
			outer.showingTrackInfo = true;
			outer.updateTrackInfoState();
			outer.showDialog(2);
		}
	}

	/**
	 * Runs on the main thread when the service is not bound or the uri is not cached.
	 */
	static final class UncachedTrackInfo implements Runnable {

		final Audio444466 outer;
		final AudioItem item;

		UncachedTrackInfo(Audio444466 audio, AudioItem audioitem) {
			super();

			outer = audio;
			item = audioitem;
		}

		@Override
		public final void run() {
			// Same steps as the metadata listener with null metadata.
			outer.removeDialog(3);
			outer.dismissCurrentDialog();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.createTrackInfoDialog();
			outer.showingTrackInfo = true;
			outer.updateTrackInfoState();
			outer.showDialog(2);
		}
	}

	/**
	 * Leaves the trackInfo fields and any info dialog untouched.
	 */
	static final class TrackInfoError implements Runnable {

		final Audio444466 outer;

		TrackInfoError(Audio444466 audio) {
			super();
			outer = audio;
		}

		@Override
		public final void run() {
			// Removes dialog 3 as the success paths do, then shows only a toast.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
