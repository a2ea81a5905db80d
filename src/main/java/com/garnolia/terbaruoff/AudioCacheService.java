/*
 * Runs the audio cache as an Android Service. It holds the current AudioCacheMap, starts
 * FileDownloader for missing files, and keeps each item's state in step with local broadcasts from
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. A static registry maps
 * cache file names to AudioCacheMap objects; startSave fills it before starting a save, and load
 * results are read back from it. Unsaved changes are found by comparing the time of the last
 * status change with the start time of the last successful save. A count of active downloads keeps
 * the service in the foreground, and a save is triggered when the count drops to zero. Loads asked
 * for while a save runs are held in pendingLoadFileName until the saver reports back.
 */
package com.garnolia.terbaruoff;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also implements CacheLoader. All state below is touched from broadcast callbacks and
 * onStartCommand, which run on the main thread.
 */
public class AudioCacheService extends Service implements CacheLoader {
	/**
	 * Static registry shared by every instance and kept across service restarts; it stays null
	 * until the first registerCacheMap call. ConcurrentHashMap cannot hold null values, so a null
	 * map is expressed by removing the key.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Ignores null or empty names. A null cache removes the entry instead of storing it, for
	 * example registerCacheMap("a", null) drops "a".
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cache) {
		if(filename == null || filename.length() <= 0) {
			return;
		}
		if(cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if(cacheMaps == null) {
			return;
		}
		if(cache != null) {
			cacheMaps.put(filename, cache);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap cache = null;
		if(filename != null && filename.length() > 0 && cacheMaps != null) {
			cache = cacheMaps.get(filename);
		}
		return cache;
	}

	/**
	 * Records the flag in a private preferences file named after this class's simple name, under
	 * the key "notfound_" plus the file name, so "x.cache" becomes "notfound_x.cache". apply()
	 * writes asynchronously, and the flag is only ever set to true here.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				String key = "notfound_" + filename;
				editor.putBoolean(key, true);
				editor.apply();
			}
		}
	}
	
	/**
	 * Reads the flag written by markNotFound, defaulting to false. An empty name returns false
	 * without touching preferences. The name must not be null, because length() is called on it.
	 */
	static boolean isNotFound(Context context, String filename) {
		boolean found = false;
		if(filename.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if(sp != null) {
				String key = "notfound_" + filename;
				found = sp.getBoolean(key, false);
			}
		}
		return found;
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Set to the current time by every status change and every completed load. hasUnsavedChanges
	 * compares it with lastSavedTime.
	 */
	private long lastActivityTime;
	/**
	 * Moved forward only by a SAVED result for the save in progress, and then to savingStartTime
	 * rather than to the time the result arrives.
	 */
	private long lastSavedTime;
	/**
	 * Taken just before the saver service is started, so activity that happens during the save is
	 * newer than it.
	 */
	private long savingStartTime;

	/**
	 * URIs this service has seen start downloading. The set is null whenever it is empty: each
	 * removal site sets it back to null after the last URI goes, and isDownloading treats null as
	 * empty.
	 */
	private Set<String> downloadingUris;

	/**
	 * Incremented only in downloadFile, and decremented when a finish event arrives for a tracked
	 * URI. It is clamped at zero. Reaching zero saves any changes and leaves the foreground.
	 */
	private int activeDownloads;

	/**
	 * Empty until setCurrentFile runs. FileDownloaderReceiver compares it with the
	 * AUDIO_CACHE_FILENAME extra to decide whether an event belongs to this cache.
	 */
	String currentFileName = "";

	private StatusListener externalStatusListener;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind for later binds instead of onBind.
		return true;
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handles every FileDownloader broadcast. An event counts when its cache file name is the
	 * current one, or when the current map already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.garnolia.terbaruoff.extra.AUDIO_CACHE_FILENAME");
			boolean is_current = filename != null && filename.equals(currentFileName);

			// Marks the item as downloading and tracks the URI, so the later finish event is
			// recognised as one of ours and lowers activeDownloads.
			if("com.garnolia.terbaruoff.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.garnolia.terbaruoff.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && (is_current || cache.containsItem(uri))) {
					String path = intent.getStringExtra("com.garnolia.terbaruoff.extra.TO_PATH");
					cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

					trackDownloadingUri(uri);
					broadcastDownloading(uri, path);
				}
			}

			// A URI that fails the is_current or containsItem test skips the state update here but
			// can still reach the updater branch below.
			if("com.garnolia.terbaruoff.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.garnolia.terbaruoff.extra.FROM_URI");
				if(uri != null && uri.length() > 0) {
					if(is_current || cache.containsItem(uri)) {
						String path = intent.getStringExtra("com.garnolia.terbaruoff.extra.TO_PATH");
						cache.setCached(uri, true);
						cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

						// The autoplay PendingIntent is sent only after the item is marked cached.
						// A cancelled PendingIntent is ignored.
						if (intent.getBooleanExtra("com.garnolia.terbaruoff.extra.AUTOPLAY", false)) {
							PendingIntent play_intent = intent.getParcelableExtra("com.garnolia.terbaruoff.extra.AUTOPLAY_INTENT");
							if (play_intent != null) {
								try {
									play_intent.send();
								} catch (PendingIntent.CanceledException e) {
									// action was cancelled
								}
							}
						}

						// Evaluated before the URI is removed from downloadingUris below, because
						// isDownloading would return false afterwards.
						boolean update_downloading_list = is_current || isDownloading(uri);

						if(downloadingUris != null) {
							downloadingUris.remove(uri);
							if(downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}

						broadcastDownloaded(uri, path);

						// Only downloads counted by this service lower the counter. A download
						// started for another cache file leaves it unchanged.
						if (update_downloading_list) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Also runs when the URI was handled above because the current map contained
					// it, so such a download is passed on as well.
					if(!is_current) {
						// Let the updater record the download in the cache file it belongs to
						String path = intent.getStringExtra("com.garnolia.terbaruoff.extra.TO_PATH");
						if(filename != null && filename.length() > 0) {
							if(uri != null && uri.length() > 0) {
								if (path != null && path.length() > 0) {
									Intent update = new Intent("com.garnolia.terbaruoff.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if(intent != null) {
										// The original extras are copied first, so the three puts
										// that follow override any keys with the same names.
										update.putExtras(intent.getExtras());
									}
									update.putExtra("com.garnolia.terbaruoff.extra.AUDIO_CACHE_FILENAME", filename);
									update.putExtra("com.garnolia.terbaruoff.extra.KEY", uri);
									update.putExtra("com.garnolia.terbaruoff.extra.PATH", path);
									ContextCompat.startForegroundService(AudioCacheService.this, update);
								}
							}
						}
					}
				}
			}

			// Updates the shared foreground notification with the file name and the byte progress.
			if("com.garnolia.terbaruoff.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.garnolia.terbaruoff.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && (is_current || cache.containsItem(uri))) {
					long progress = intent.getLongExtra("com.garnolia.terbaruoff.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.garnolia.terbaruoff.extra.TOTAL_BYTES", 0);

					String shownName = "";
					String path = intent.getStringExtra("com.garnolia.terbaruoff.extra.TO_PATH");
					if(path != null) {
						// The name shown is the part after the last '/', or after the last '\\'
						// when there is no '/'. For example "/a/b/song.mp3" shows "song.mp3", and
						// "song.mp3" with no separator is shown whole.
						int slash = path.lastIndexOf('/');
						if(slash < 0) {
							slash = path.lastIndexOf('\\');
						}
						shownName = path;
						if(slash >= 0) {
							shownName = path.substring(slash + 1);
						}
					}
					Notification notification = getNotificationBuilder()
						.setContentText(shownName)
						.setProgress((int) total, (int) progress, false)
						.build();
					// Uses the same id as startForeground, so this replaces the foreground
					// notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			// Unlike DOWNLOADED, the URI is dropped from downloadingUris only when this service
			// was tracking it.
			if("com.garnolia.terbaruoff.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.garnolia.terbaruoff.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && (is_current || cache.containsItem(uri))) {
					cache.setStatus(uri, CacheItem.CacheState.CANCELLED);

					boolean update_downloading_list = is_current || isDownloading(uri);

					if (update_downloading_list) {
						if(downloadingUris != null) {
							downloadingUris.remove(uri);
							if(downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			// A non-empty ERROR_MESSAGE is relayed in the FILE extra of the ERROR broadcast.
			// Otherwise broadcastError sends an empty FILE. The downloading count is then settled
			// as for a cancellation.
			if("com.garnolia.terbaruoff.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.garnolia.terbaruoff.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && (is_current || cache.containsItem(uri))) {
					cache.setStatus(uri, CacheItem.CacheState.ERROR);
					String msg = intent.getStringExtra("com.garnolia.terbaruoff.extra.ERROR_MESSAGE");
					if(msg != null && msg.length() > 0) {
						Intent error = new Intent();
						error.setAction("com.garnolia.terbaruoff.AudioCache.broadcast.ERROR");
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra("com.garnolia.terbaruoff.extra.FILE", msg);
						localBroadcastManager.sendBroadcast(error);
					} else {
						broadcastError();
					}

					boolean update_downloading_list = is_current || isDownloading(uri);

					if (update_downloading_list) {
						if(downloadingUris != null) {
							downloadingUris.remove(uri);
							if(downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Name of the save in progress, with an empty string meaning none. startSave refuses a second
	 * save of the same name, and loadFile defers while this is non-empty.
	 */
	private String savingFileName;

	/**
	 * Reacts only to results for savingFileName. Every outcome clears it and then starts any load
	 * that was deferred during the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.garnolia.terbaruoff.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.garnolia.terbaruoff.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName)) {
					// Only SAVED advances lastSavedTime, to the time the save started, so a change
					// made while it ran stays unsaved. After a cancelled or failed save,
					// hasUnsavedChanges stays true, so the next saveIfChanged tries again.
					lastSavedTime = savingStartTime;
					broadcastSaved(filename);

					// Cleared before loadFile is called; otherwise loadFile would see a save still
					// running and defer the load again.
					savingFileName = "";
					if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadFile(pendingLoadFileName);
						// loadFile may already have cleared it when the names match, but it is
						// also cleared here in case loadFile skipped the start because that name
						// was already loading.
						pendingLoadFileName = "";
					}
				}
			}

			if("com.garnolia.terbaruoff.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.garnolia.terbaruoff.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";

					if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}

			if("com.garnolia.terbaruoff.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.garnolia.terbaruoff.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if(pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Name of the load in progress, with an empty string meaning none. loadFile ignores a repeat
	 * request for this name, and CANCELLED, FILE_NOT_FOUND and ERROR results for other names are
	 * ignored.
	 */
	private String loadingFileName;
	/**
	 * Holds at most one deferred load. A later request made during the same save replaces an
	 * earlier one.
	 */
	private String pendingLoadFileName = "";

	/**
	 * Handles AudioCacheLoader results. Results carrying MERGE_AND_DELETE belong to another cache
	 * file being absorbed into the current one, and never touch loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.garnolia.terbaruoff.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.garnolia.terbaruoff.extra.FILENAME");
				if(filename != null && filename.length() > 0) {

					if (intent.getBooleanExtra("com.garnolia.terbaruoff.extra.MERGE_AND_DELETE", false)) {
						// Take over the loaded cache, then delete its file
						boolean deleted = false;
						// A merge of the current file into itself is skipped. Nothing happens
						// either when no map is registered under the loaded name.
						if(filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
							AudioCacheMap other_cache = getCacheMap(filename);
							if(other_cache != null) {
								if(other_cache != null) {
									// The loaded map takes over this service's callbacks, then
									// other_cache.merge(cache) is called with the previous current
									// map. The result becomes the current map and is registered
									// under currentFileName.
									other_cache.deleteCallback = deleteCallback;
									other_cache.statusListener = statusListener;
									if (other_cache != cache) {
										if (cache != null) {
											other_cache.merge(cache);
										}
									}
									cache = other_cache;
									registerCacheMap(currentFileName, cache);
								}

								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									// The delete result is ignored. The file is marked not found
									// and dropped from the registry whether or not the delete
									// succeeds.
									new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public void onResult(boolean result) {
											// result is ignored
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if(filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								deleted = true;
							}
						}

						// LOADED is broadcast only when a registered map was found and absorbed.
						if (deleted) {
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A normal load result counts only for the current file. If
						// loadingFileName still holds this name, the loadFile call inside
						// setCurrentFile returns without starting another load.
						if (filename.equals(currentFileName)) {
							setCurrentFile(filename, true);

							if(filename.equals(pendingLoadFileName)) {
								pendingLoadFileName = "";
							}

							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// Cleared last, so a later request to reload the same name is no
							// longer treated as a duplicate.
							loadingFileName = "";
						}
					}
				}
			}

			if("com.garnolia.terbaruoff.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.garnolia.terbaruoff.extra.FILENAME");
				if(filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}

			// For a merge, a missing file is only recorded with markNotFound and no error is
			// broadcast. Otherwise the error is reported only for the load in progress.
			if ("com.garnolia.terbaruoff.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.garnolia.terbaruoff.extra.FILENAME");
				if (intent.getBooleanExtra("com.garnolia.terbaruoff.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}

			// Errors during a merge load are not reported.
			if("com.garnolia.terbaruoff.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.garnolia.terbaruoff.extra.FILENAME");
				if (! intent.getBooleanExtra("com.garnolia.terbaruoff.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of the AudioCacheUpdater jobs that FileDownloaderReceiver starts for
	 * downloads belonging to other cache files. Only tracked URIs change the download count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.garnolia.terbaruoff.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.garnolia.terbaruoff.extra.KEY");
				if(uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("com.garnolia.terbaruoff.extra.PATH");

					if (intent.getBooleanExtra("com.garnolia.terbaruoff.extra.AUTOPLAY", false)) {
						PendingIntent play_intent = intent.getParcelableExtra("com.garnolia.terbaruoff.extra.AUTOPLAY_INTENT");
						if (play_intent != null) {
							try {
								play_intent.send();
							} catch (PendingIntent.CanceledException e) {
								// action was cancelled
							}
						}
					}

					// There is no is_current test here, so the count is lowered only for URIs in
					// downloadingUris.
					boolean update_downloading_list = isDownloading(uri);
					if (update_downloading_list) {
						if(downloadingUris != null) {
							downloadingUris.remove(uri);
							if(downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}

						broadcastDownloaded(uri, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// DOWNLOADED is relayed even for untracked URIs; tracking only decides
						// whether the counter and the foreground state change.
						broadcastDownloaded(uri, path);
					}
				}
			}

			if("com.garnolia.terbaruoff.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.garnolia.terbaruoff.extra.KEY");
				if(uri != null && uri.length() > 0) {
					boolean update_downloading_list = isDownloading(uri);

					if (update_downloading_list) {
						if(downloadingUris != null) {
							downloadingUris.remove(uri);
							if(downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if("com.garnolia.terbaruoff.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.garnolia.terbaruoff.extra.KEY");
				if(uri != null && uri.length() > 0) {
					boolean update_downloading_list = isDownloading(uri);

					if (update_downloading_list) {
						if(downloadingUris != null) {
							downloadingUris.remove(uri);
							if(downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Given to every map this service makes current, so each item deletion is reported as DELETED
	 * or as an ERROR carrying a formatted message.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDelete(final String uri, final String path, boolean deleted) {
			if(deleted) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Package-private. Replaced by setCurrentFile and by the merge path in the loader receiver,
	 * and set to null in onDestroy, which is why the public accessors check it for null.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);

	/**
	 * Every status change counts as activity: it bumps lastActivityTime so hasUnsavedChanges turns
	 * true. The state name and key are then sent as STATUS_CHANGE and forwarded to
	 * externalStatusListener when one is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void setStatus(String key, CacheItem.CacheState state) {
			lastActivityTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.garnolia.terbaruoff.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.garnolia.terbaruoff.extra.STATUS", state.name());
			intent.putExtra("com.garnolia.terbaruoff.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			if (externalStatusListener != null) {
				externalStatusListener.setStatus(key, state);
			}
		}
	};

	/**
	 * Built once and reused by every notification this service posts. The channel id "audio_cache"
	 * matches the channel created in onCreate on Android O and later. setOnlyAlertOnce keeps
	 * progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Set in onCreate. All receivers and broadcasts here go through it, so they stay inside this
	 * app's process.
	 */
	LocalBroadcastManager localBroadcastManager;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent's action is read without a null check.
		String action = intent.getAction();
		if(action.equals("com.garnolia.terbaruoff.AudioCache.action.START")) {
		}
		// SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no name is given. If both
		// are empty, nothing happens, because startSave and loadFile ignore empty names.
		if (action.equals("com.garnolia.terbaruoff.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.garnolia.terbaruoff.extra.FILENAME");
			if (filename == null || filename.length() <= 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			// With ONLY_IF_CHANGED set, the save is skipped when there has been no status change
			// or load since the last successful save.
			boolean ensure_changed = intent.getBooleanExtra("com.garnolia.terbaruoff.extra.ONLY_IF_CHANGED", false);
			if (!ensure_changed || (hasUnsavedChanges())) {
				saveFile(filename);
			}
		}
		if (action.equals("com.garnolia.terbaruoff.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.garnolia.terbaruoff.extra.FILENAME");
			if (filename == null || filename.length() <= 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			loadFile(filename);
		}
		if(action.equals("com.garnolia.terbaruoff.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.garnolia.terbaruoff.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.garnolia.terbaruoff.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.garnolia.terbaruoff.extra.AUTOPLAY", false);
			PendingIntent autoplay_intent = intent.getParcelableExtra("com.garnolia.terbaruoff.extra.AUTOPLAY_INTENT");
			downloadFile(uri, overwrite, autoplay, autoplay_intent);
		}
		if(action.equals("com.garnolia.terbaruoff.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.garnolia.terbaruoff.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		// START_NOT_STICKY keeps Android from restarting the service after it is killed when no
		// commands are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		// localBroadcastManager must be set first, because each receiver registration below uses
		// it.
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26 on. The channel is low importance, hidden
		// on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A fresh map replaces a missing one or the shared EMPTY instance, so status changes are
		// never recorded on EMPTY.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteCallback);
		}
		// Attaching the listener is what turns map status changes into STATUS_CHANGE broadcasts
		// and activity timestamps.
		cache.statusListener = statusListener;

		// Each receiver is created and registered only while its field is null, so a second
		// onCreate on the same instance does not register it twice.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garnolia.terbaruoff.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garnolia.terbaruoff.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.garnolia.terbaruoff.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.garnolia.terbaruoff.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garnolia.terbaruoff.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garnolia.terbaruoff.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.garnolia.terbaruoff.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.garnolia.terbaruoff.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garnolia.terbaruoff.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.garnolia.terbaruoff.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.garnolia.terbaruoff.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.garnolia.terbaruoff.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garnolia.terbaruoff.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.garnolia.terbaruoff.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.garnolia.terbaruoff.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first. saveIfChanged may then still start a saver service, but its
		// result will not be handled by this instance.
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map can stay reachable through cacheMaps, so the listeners are detached to keep it
		// from calling back into the destroyed service.
		if(cache != null) {
			// Detach listeners from the cache
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Saves the current map under currentFileName only when there has been a status change or a
	 * load since the last successful save.
	 */
	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			startSave(currentFileName, cache);
		}
	}

	/**
	 * For example, a change at 1000 followed by a save started at 1200 gives lastSavedTime 1200
	 * and false. Another change at 1300 during the save gives true again.
	 */
	private boolean hasUnsavedChanges() {
		return lastActivityTime > lastSavedTime;
	}

	/**
	 * Skipped for an empty name, a null map, or a save of the same name still running. Only the
	 * name travels in the intent; the map is registered under it first, and savingFileName and
	 * savingStartTime are set before the saver service starts.
	 */
	private void startSave(String filename, AudioCacheMap cacheMap) {
		if(filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(filename, cacheMap);
			intent.putExtra("com.garnolia.terbaruoff.extra.FILENAME", filename);
			savingFileName = filename;
			savingStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no map registered under the name, a new empty map is made current, registered, and a
	 * load is requested. Otherwise the registered map takes over the callbacks and, when autosave
	 * is true, merge is called with the previous map. Either way the name becomes current.
	 */
	void setCurrentFile(final String filename, boolean autosave) {
		AudioCacheMap other_cache = getCacheMap(filename);
		if(other_cache == null) {
			cache = new AudioCacheMap(deleteCallback);
			cache.statusListener = statusListener;
			registerCacheMap(filename, cache);
			loadFile(filename);
		} else {
			other_cache.deleteCallback = deleteCallback;
			other_cache.statusListener = statusListener;
			if (autosave) {
				if (cache != null && other_cache != cache) {
					other_cache.merge(cache);
				}
			}
			cache = other_cache;
		}
		currentFileName = filename;
	}

	/**
	 * Starts a download without overwrite or autoplay.
	 */
	public boolean download(String uri) {
		return downloadFile(uri, false, false, null);
	}

	/**
	 * Returns true when the request is already running, is served from the cache, or has been
	 * started. It returns false with no map, an empty URI, or when CacheSettings reports the cache
	 * unavailable.
	 */
	public boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
		if(isDownloading(uri)) {
			return true;
		}

		if(cache == null || uri == null || uri.length() <= 0) {
			return false;
		}
		// A cached entry counts only if its file still exists on disk; otherwise the URI is
		// downloaded again to a new path.
		if(! overwrite && cache.isCached(uri)) {
			String path = cache.getPath(uri);
			boolean already_downloaded = new File(path).exists();
			if(already_downloaded) {
				cache.setStatus(uri, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(uri, path);
				return true;
			}
		}
		if(! CacheSettings.isAvailable()) {
			return false;
		}

		// QUEUED is set before the folder and path are created, so listeners see it even if
		// starting fails later.
		cache.setStatus(uri, CacheItem.CacheState.QUEUED);

		File folder = new File(cache.getFolder());
		// The mkdirs result is not checked; it only makes sure the folder exists.
		folder.mkdirs();

		String path = cache.createPath(uri);

		cache.setPath(uri, path);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.garnolia.terbaruoff.extra.FROM_URI", uri);
		intent.putExtra("com.garnolia.terbaruoff.extra.TO_PATH", cache.getPath(uri));
		intent.putExtra("com.garnolia.terbaruoff.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.garnolia.terbaruoff.extra.AUTOPLAY", autoplay);
		// The receivers compare the AUDIO_CACHE_FILENAME extra of downloader broadcasts with
		// currentFileName to tell which cache a result belongs to.
		intent.putExtra("com.garnolia.terbaruoff.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.garnolia.terbaruoff.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplay_intent != null) {
			intent.putExtra("com.garnolia.terbaruoff.extra.AUTOPLAY_INTENT", autoplay_intent);
		}
		intent.putExtra("com.garnolia.terbaruoff.extra.OVERWRITE", false);

		// text/html is passed to FileDownloader as a MIME type it should not accept.
		ArrayList<String> unacceptableTypes = new ArrayList<>();
		unacceptableTypes.add("text/html");
		intent.putStringArrayListExtra("com.garnolia.terbaruoff.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

		// Only a download that starts is counted and shown in the foreground notification.
		Notification notification = getNotificationBuilder().setContentText("").build();
		activeDownloads++;
		// Repeated calls with the same id replace the foreground notification instead of stacking
		// new ones.
		startForeground(R.id.audio_download_notification, notification);
		startService(intent);

		// Tracked right away, so a second request for the same URI returns early at isDownloading.
		// When DOWNLOADING arrives later, the set ignores the duplicate.
		trackDownloadingUri(uri);
		return true;
	}

	/**
	 * Creates the ArraySet lazily; adding a URI already present changes nothing.
	 */
	private void trackDownloadingUri(String uri) {
		if (downloadingUris == null) {
			downloadingUris = new android.support.v4.util.ArraySet<>();
		}
		downloadingUris.add(uri);
	}

	/**
	 * False for a null URI and whenever no download is tracked.
	 */
	boolean isDownloading(String uri) {
		return downloadingUris != null && uri != null && downloadingUris.contains(uri);
	}

	/**
	 * Returns false when there is no map, an empty URI, an unavailable cache, or an uncached item.
	 * It returns true otherwise, including when the item has no path and nothing is deleted.
	 */
	public boolean deleteCachedFile(final String uri) {
		if(cache == null || uri == null || uri.length() <= 0 || ! CacheSettings.isAvailable() || ! cache.isCached(uri)) {
			return false;
		}
		String path = cache.getPath(uri);
		if(path == null || path.length() <= 0) {
			return true;
		}
		boolean file_exists = new File(path).exists();
		// The file is deleted in the background, and the item is marked uncached and READY only if
		// the delete succeeds. A file already missing is marked at once, without a DELETED
		// broadcast.
		if(file_exists) {
			new FileDeleteTask(new FileDeleteTask.Callback() {
				@Override
				public void onResult(boolean result) {
					if(result) {
						cache.setCached(uri, false);
						cache.setStatus(uri, CacheItem.CacheState.READY);
						broadcastDeleted(uri, path);
					} else {
						broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
					}
				}
			}).execute(path);
		} else {
			cache.setCached(uri, false);
			cache.setStatus(uri, CacheItem.CacheState.READY);
		}
		return true;
	}

	/**
	 * Each accessor below falls back to an empty or false value when no map is present, for
	 * example after onDestroy.
	 */
	public CacheItem getItem(String uri) {
		if(cache != null) {
			return cache.getItem(uri);
		}
		return CacheItem.empty();
	}

	public boolean containsItem(String uri) {
		if(cache != null) {
			return cache.containsItem(uri);
		}
		return false;
	}

	public boolean isCached(String uri) {
		if(cache != null) {
			return cache.isCached(uri);
		}
		return false;
	}

	public String getPath(String uri) {
		if(cache != null) {
			return cache.getPath(uri);
		}
		return "";
	}

	/**
	 * A null or empty name, or a name that is already loading, is ignored. The loader service
	 * receives only the name, and its result comes back through AudioCacheLoaderReceiver.
	 */
	void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			// A load asked for while a save runs waits for the saver's result.
			if (savingFileName != null && savingFileName.length() > 0) {
				pendingLoadFileName = filename;
				return;
			}
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.garnolia.terbaruoff.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			// Clears the deferred entry once that same name has been started, so the saver
			// receiver does not start it a second time.
			if (filename.equals(pendingLoadFileName)) {
				pendingLoadFileName = "";
			}
		}
	}

    /**
     * Saves the current map under the given name, which may differ from currentFileName.
     */
    void saveFile(String filename) {
		startSave(filename, cache);
	}

	public void setCachedState(String uri, boolean cached) {
		if(cache != null) {
			cache.setCached(uri, cached);
		}
	}

	public void setStatus(String uri, CacheItem.CacheState state) {
		if(cache != null) {
			cache.setStatus(uri, state);
		}
	}

	/**
	 * Passes the value through to the map's setProgress.
	 */
	public void setProgress2(String uri, int progress2) {
		if(cache != null) {
			cache.setProgress(uri, progress2);
		}
	}

	/**
	 * Like the other broadcast helpers, this adds CATEGORY_DEFAULT, so it reaches only receivers
	 * whose filters include that category.
	 */
	void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.garnolia.terbaruoff.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garnolia.terbaruoff.extra.FROM_URI", key);
		intent.putExtra("com.garnolia.terbaruoff.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garnolia.terbaruoff.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garnolia.terbaruoff.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garnolia.terbaruoff.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garnolia.terbaruoff.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR with an empty FILE extra and no ERROR_MESSAGE. It is used when the failure is
	 * not tied to one item.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.garnolia.terbaruoff.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garnolia.terbaruoff.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the same action as broadcastError, but carries both the item key and a message.
	 */
	void broadcastErrorFor(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.garnolia.terbaruoff.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garnolia.terbaruoff.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.garnolia.terbaruoff.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.garnolia.terbaruoff.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garnolia.terbaruoff.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.garnolia.terbaruoff.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garnolia.terbaruoff.extra.FROM_URI", key);
		intent.putExtra("com.garnolia.terbaruoff.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent instead of DOWNLOADED when downloadFile reuses a file that is already on disk.
	 */
	void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.garnolia.terbaruoff.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garnolia.terbaruoff.extra.FROM_URI", key);
		intent.putExtra("com.garnolia.terbaruoff.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Fired for each DOWNLOADING event accepted by FileDownloaderReceiver, with the target path
	 * sent in TO_PATH.
	 */
	void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.garnolia.terbaruoff.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garnolia.terbaruoff.extra.FROM_URI", key);
		intent.putExtra("com.garnolia.terbaruoff.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
}
