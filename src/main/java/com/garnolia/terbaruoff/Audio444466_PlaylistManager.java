/*
 * Loads, expands and saves one playlist on the service's worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. The static loadedPlaylist links the steps:
 * a successful load stores it, an expand reads it and replaces it with the expanded copy, and a
 * save writes it out, so expand and save need a completed load first. Each status change goes both
 * to a field and to private SharedPreferences, so the static isExpanding-style checks can read
 * progress from any context. Cancel intents are handled in onStartCommand on the main thread,
 * which sets flags that the running work checks.
 */
package com.garnolia.terbaruoff;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.garnolia.terbaruoff.Playlist.PlaylistBuilder;
import com.garnolia.terbaruoff.Playlist.PlaylistBuilder.BuilderState;
import com.garnolia.terbaruoff.Playlist.PlaylistFile;
import com.garnolia.terbaruoff.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio444466_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
			"com.garnolia.terbaruoff.Audio444466.PlaylistManager.";

	private static final String EXTRA_PREFIX =
			"com.garnolia.terbaruoff.PlaylistManager.";

	/**
	 * The preference file name is ACTION_PREFIX with its trailing dot removed.
	 */
	private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String PLAYLIST_STATUS = "STATUS";


	/*package*/static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/*package*/static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/*package*/static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/*package*/static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/*package*/static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/*package*/static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/*package*/static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/*package*/static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";


	/**
	 * Used only when a load intent carries no max-age extra; createLoadIntent always supplies one.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours


	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread, hence volatile;
	 * nothing shown ever clears it once set.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Shared by every intent this service handles and read by other classes through
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;


	public Audio444466_PlaylistManager() {
		super("Audio444466_PlaylistManager");
	}    


	/*package*/static Intent createLoadIntent(final Context context,
			final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio444466_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through
		// this intent is never reported as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Returns null when loading is cancelled, fails, or the file is too old; the reason is left in
	 * status, except on cancel, where status stays LOADING. On success AudioService is told before
	 * the caller broadcasts.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is read before loading, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled()
						|| playlistFile.state == FileState.FAILED) {
					// Loading was cancelled or failed
					if (playlistFile.state == FileState.FAILED) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Playlist file was loaded
					long age = now - playlistFile.timestamp;
					// A negative age means the file's timestamp lies in the future, and it is
					// treated as stale too. Example: with a max of 86400000 and a timestamp
					// 90000000 ms before now, age exceeds max and STALE is set with no Playlist
					// built.
					if (maxAgeMilliseconds > 0L
							&& (age < 0L || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = new Playlist(playlistFile, this, (byte) 0);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is a subclass, which
				// lets a missing file report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/*package*/
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref =
				contextWrapper.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PLAYLIST_STATUS)) {
			String statusString = pref.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			// Enum.valueOf throws IllegalArgumentException if the stored text is not a
			// PlaylistStatus constant name.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}


	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}


	/*package*/static boolean isExpanding(ContextWrapper contextWrapper) {
		// These checks read the persisted status rather than a running instance, so they answer
		// even when no service instance exists.
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}


	/*package*/static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}


	/*package*/static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}


	/*package*/static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	/*package*/static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Runs on the main thread when the service stops; a running save is not cancelled, so the file
	 * write can finish, but a running builder is cancelled in every state.
	 */
	@Override
	public void onDestroy() {
		// if playlistFile or playlistBuilder exist and either is currently
		// loading, cancel it
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.state == FileState.IDLE
							|| playlistFile.state == FileState.RUNNING)) {
				playlistFile.state = FileState.CANCELLED;
			}
		}
		if (playlistBuilder != null
				&& (playlistBuilder.state == BuilderState.IDLE
						|| playlistBuilder.state == BuilderState.RUNNING)
				) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread for each queued intent in turn, so load,
		// expand and save never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				handleActionLoad(intent);
			}
			else if (ACTION_EXPAND.equals(action)) {
				handleActionExpand(intent);
			}
			else if (ACTION_SAVE.equals(action)) {
				handleActionSave(intent);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}


	private void handleActionLoad(Intent intent) {
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final long maxAgeMilliseconds =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

		// A null or empty filename skips loading and ends in ERROR_LOADING with an error
		// broadcast.
		if (filename != null && !"".equals(filename)) {
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// The cancel check comes first, so a cancelled load broadcasts ACTION_ERROR even if a
			// playlist was built.
			if (cancelled
					|| (playlistFile != null && playlistFile.isCancelled()) ||
					(this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before sendBroadcast, so getLoadedPlaylist
					// returns it by then.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				// Playlist was not loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}
	}


	private void handleActionExpand(Intent intent) {
		// EXPANDING is stored before any work, so isExpanding reports true while the arrays are
		// read and the builder runs.
		setStatus(PlaylistStatus.EXPANDING);
		Playlist playlistToExpand = loadedPlaylist;
		if (playlistToExpand != null) {
			// The id is captured here so the error broadcasts below can still name the playlist.
			String playlistId = playlistToExpand.id;
			// expand playlist
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still yields true here, because "".equals(null) is false; with the
			// save extra set, savePlaylist then records ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			// A cancel that arrived before expansion started skips building entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
			}
			else if (playlistToExpand != null) {
				Resources res = getResources();
				if (res != null) {
					playlistBuilder =
							new PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
					if (playlistBuilder != null) {
						// Each of the four resource-id extras must name a string-array resource;
						// getStringArray throws Resources.NotFoundException for an id it cannot
						// find, including the default 0.
						String[] filePaths = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Version, metadata, extras and flags are copied from the loaded playlist,
						// so the expanded playlist keeps them alongside the added tracks.
						this.playlistBuilder.version = playlistToExpand.version;
						this.playlistBuilder.metadata = playlistToExpand.metadata;
						this.playlistBuilder.extras = playlistToExpand.extras;
						this.playlistBuilder.flags = playlistToExpand.flags;
						expandedPlaylist =
								playlistBuilder.addTracks(filePaths, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A builder cancelled during build takes priority over any result it returned.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the broadcast, and loadedPlaylist is
					// replaced before it too, so receivers calling getLoadedPlaylist get the
					// expanded copy.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so status moves on from EXPANDED
					// to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
		else {
			// Without a prior successful load there is nothing to expand.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}


	private void handleActionSave(Intent intent) {
		setStatus(PlaylistStatus.SAVING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Saves whatever playlist was last loaded or expanded; if none exists, savePlaylist
		// records ERROR_SAVING.
		savePlaylist(loadedPlaylist, filename);
	}


	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new PlaylistFile replaces the field, so a cancel or onDestroy during the save
			// acts on this writer.
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.state = FileState.RUNNING;
					DataOutputStream dos = null;
					try {
						// openFileOutput with MODE_PRIVATE writes to the app's private files
						// directory, replacing any existing file of that name.
						dos = new DataOutputStream(new BufferedOutputStream(
								openFileOutput(filename, MODE_PRIVATE)));
						playlistFile.write(dos);
						playlistFile.state = FileState.DONE;
					}
					catch (IOException ioe) {
						// The failure is marked on the file, then rethrown so the outer catch
						// reports ERROR_SAVING.
						playlistFile.state = FileState.FAILED;
						throw ioe;
					}
					finally {
						// Close sits in a nested finally, so the stream is closed even if flush
						// throws; an IOException from either reaches the outer catch.
						if (dos != null) {
							try {
								dos.flush();
							}
							finally {
								dos.close();
							}
						}
					}

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException ioe) {
					// Any IOException from opening, writing, flushing or closing ends here with an
					// error broadcast.
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * The value is written to the field and to preferences; commit is synchronous, so a readStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref =
				getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}


	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries the current status field, so each caller sets its error status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Runs on the main thread even while onHandleIntent is busy, so a cancel reaches work already
	 * running instead of waiting behind it in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;

			if (playlistFile != null) {
				playlistFile.state = FileState.CANCELLED;
			}

			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}

			// Asks the service to stop, after which onDestroy applies its own cancellation.
			stopSelf();
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
