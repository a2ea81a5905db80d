/*
 * Robolectric tests that drive AudioCacheService both through start intents and through the object
 * its binder hands back. They judge the service by the local broadcasts the Probe records, the
 * files in the cache folder and the download notification. Each test builds a fresh Host, which
 * clears the broadcast manager and the cache map registry, so no state carries over between tests.
 * Intents sent with startService run only when Host.step or waitFor delivers them, so every check
 * on their result sits inside waitFor. Action and extra names are built from the CACHE and EXTRA
 * prefixes, so these must match the strings the service reads.
 */
package com.garnolia.terbaruoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String EXTRA = "com.garnolia.terbaruoff.extra.";
	static final String CACHE = "com.garnolia.terbaruoff.AudioCache.";
	/**
	 * Suffixes of the result broadcasts. setUp turns each one into CACHE + "broadcast." + suffix
	 * so the Probe hears all of them; for example, "DELETED" becomes
	 * com.garnolia.terbaruoff.AudioCache.broadcast.DELETED.
	 */
	static final String[] RESULTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
			"DELETED", "SAVED", "LOADED"};

	Host host;
	Probe probe;
	AudioCacheService service;
	NotificationManager notifications;

	/**
	 * The cast is unchecked because onBind is typed to return a plain IBinder. It holds here
	 * because the test reads getService from the ServiceBinder that the service returns.
	 */
	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		host = new Host();
		String[] actions = new String[RESULTS.length];
		for(int i = 0; i < actions.length; i++) {
			actions[i] = CACHE + "broadcast." + RESULTS[i];
		}
		probe = new Probe(host.app, actions);
		Intent bind = new Intent(host.app, AudioCacheService.class);
		// Host keeps one instance per service class, so this reference is the same object that
		// receives the started intents later.
		service = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(bind)).getService();
		notifications = host.app.getSystemService(NotificationManager.class);
	}

	/**
	 * Builds an explicit intent for the service whose action is CACHE + "action." + action and
	 * whose only string extra is EXTRA + extra. For example, command("DELETE", "FROM_URI", u)
	 * gives the action ...AudioCache.action.DELETE with the extra ...extra.FROM_URI = u.
	 */
	Intent command(String action, String extra, String value) {
		return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value);
	}

	/**
	 * Returns the text of the notification posted under the download notification id.
	 * String.valueOf turns a missing text into the string "null", so only an absent notification
	 * gives a real null.
	 */
	String notificationText() {
		Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/**
	 * Collects the STATUS extra of each broadcast about the given uri, in arrival order, and skips
	 * broadcasts for that uri that carry no STATUS. The shared list is copied first so the loop
	 * never iterates it while it might change.
	 */
	List<String> statuses(String uri) {
		List<String> statuses = new ArrayList<String>();
		for(Intent intent : new ArrayList<Intent>(probe.broadcasts)) {
			if(uri.equals(intent.getStringExtra(EXTRA + "FILE")) && intent.getStringExtra(EXTRA + "STATUS") != null) {
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return statuses;
	}

	/**
	 * Writes length zero bytes to name under the service's cache folder. Parent folders are made
	 * first, so a name such as "full/b.mp3" also works.
	 */
	File file(String name, int length) throws Exception {
		File file = new File(service.cache.getFolder(), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[length]);
		out.close();
		return file;
	}

	/**
	 * Records uri as cached at file in the given map without any download, setting the path first
	 * and then the cached flag.
	 */
	void cached(AudioCacheMap cache, String uri, File file) {
		cache.setPath(uri, file.getPath());
		cache.setCached(uri, true);
	}

	/**
	 * The gate holds the server after the first 20000 of the 40000 bytes, so the notification
	 * showing the file name can be seen while the transfer is under way. Only after the gate opens
	 * do DOWNLOADED and SAVED follow, and by then the index file named by setCurrentFile exists in
	 * the files dir.
	 */
	@Test
	public void downloadFetchesTheFileShowsItsNameAutoplaysAndSavesTheIndex() throws Exception {
		service.setCurrentFile("index", true);
		CountDownLatch gate = new CountDownLatch(1);
		final String uri = probe.serve("/song.mp3", 200, "audio/mpeg", new byte[40000], gate);
		// The autoplay action is a plain broadcast with action "play", so the test can find it
		// among the broadcasts the context sent.
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		host.app.startService(command("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", play));

		assertTrue(host.waitFor(() -> "song.mp3".equals(notificationText())));
		gate.countDown();
		assertTrue(host.waitFor(() -> probe.last(CACHE + "broadcast.SAVED") != null));
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(uri).toString());
		assertNotNull(probe.last(CACHE + "broadcast.DOWNLOADING"));
		// The DOWNLOADED broadcast carries the same path the service reports for the uri. The file
		// at that path holds all 40000 bytes, so both halves of the body arrived.
		assertEquals(service.getPath(uri), probe.last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(40000, new File(service.getPath(uri)).length());
		assertTrue(service.isCached(uri));
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertTrue(new File(host.app.getFilesDir(), "index").exists());
		assertNull(notificationText());

		// A file already on disk is not fetched again, and nothing is left in the foreground.
		service.download(uri);
		// download is called directly here, so a single step, which idles the main looper, is
		// enough to deliver the ALREADY_IN_CACHE broadcast.
		host.step();
		assertNotNull(probe.last(CACHE + "broadcast.ALREADY_IN_CACHE"));
		assertNull(notificationText());
	}

	/**
	 * Two refused answers are tried: a 404, and a 200 with an HTML content type. Both must end in
	 * ERROR, and the ERROR broadcast's FILE extra is checked only for containing the code or the
	 * type. No file may remain at the page's path.
	 */
	@Test
	public void refusedAnswersEndInErrorWithTheDownloadersMessage() throws Exception {
		service.setCurrentFile("index", true);
		// No gate is given, so each handler sends both halves of its body without waiting.
		final String missing = probe.serve("/missing.mp3", 404, "audio/mpeg", new byte[1], null);
		final String page = probe.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html/>".getBytes(), null);
		service.download(missing);
		assertTrue(host.waitFor(() -> service.getItem(missing).status == CacheItem.CacheState.ERROR));
		assertTrue(probe.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
		service.download(page);
		assertTrue(host.waitFor(() -> service.getItem(page).status == CacheItem.CacheState.ERROR));
		assertTrue(probe.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
		assertFalse(new File(service.getPath(page)).exists());
		assertNull(notificationText());
	}

	/**
	 * The FileDownloader is destroyed while the gate holds the transfer half done. This must give
	 * CANCELLED, leave the uri uncached with no file on disk, and clear the notification. The gate
	 * opens only after the destroy, so the download cannot finish first.
	 */
	@Test
	public void aDownloaderStoppedMidTransferGivesCancelled() throws Exception {
		service.setCurrentFile("index", true);
		CountDownLatch gate = new CountDownLatch(1);
		final String uri = probe.serve("/long.mp3", 200, "audio/mpeg", new byte[40000], gate);
		service.download(uri);
		assertTrue(host.waitFor(() -> probe.last(CACHE + "broadcast.DOWNLOADING") != null));
		// Host.destroy removes the controller from Host's map, so any later start would create a
		// new FileDownloader.
		host.destroy(FileDownloader.class);
		gate.countDown();
		assertTrue(host.waitFor(() -> service.getItem(uri).status == CacheItem.CacheState.CANCELLED));
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getPath(uri)).exists());
		assertNull(notificationText());
	}

	/**
	 * First, a cached file is deleted through a DELETE intent. Then a folder that holds a file is
	 * recorded as a cached path. File deletion fails on a non-empty folder, so deleteCachedFile
	 * still returns true while the ERROR broadcast carries the unable_to_delete_file message with
	 * that path, and the uri stays cached.
	 */
	@Test
	public void deleteRemovesTheCachedFileOrSaysItCannot() throws Exception {
		File song = file("a.mp3", 10);
		cached(service.cache, "http://h/a.mp3", song);
		host.app.startService(command("DELETE", "FROM_URI", "http://h/a.mp3"));
		assertTrue(host.waitFor(() -> probe.last(CACHE + "broadcast.DELETED") != null));
		assertFalse(song.exists());
		assertFalse(service.isCached("http://h/a.mp3"));

		File folder = file("full/b.mp3", 1).getParentFile();
		cached(service.cache, "http://h/b.mp3", folder);
		assertTrue(service.deleteCachedFile("http://h/b.mp3"));
		assertTrue(host.waitFor(() -> probe.last(CACHE + "broadcast.ERROR") != null));
		assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
				probe.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(service.isCached("http://h/b.mp3"));
	}

	@Test
	public void theIndexIsSavedAndLoadedAndALoadWaitsForTheSave() throws Exception {
		service.setCurrentFile("saved", true);
		// Naming a current file that does not exist yet gives an ERROR broadcast before any save.
		assertTrue(host.waitFor(() -> probe.last(CACHE + "broadcast.ERROR") != null)); // no such file yet
		cached(service.cache, "http://h/a.mp3", file("a.mp3", 1));

		service.onStartCommand(command("SAVE_CACHE", "FILENAME", ""), 0, 1);
		// Both commands go straight to onStartCommand with ids 1 and 2. Only one service start is
		// recorded, and SAVED arrives before LOADED, so the load follows the save instead of
		// reading the file first.
		service.onStartCommand(command("LOAD_CACHE", "FILENAME", "saved"), 0, 2);
		assertEquals(1, shadowOf(host.app).getAllStartedServices().size()); // the saver alone
		assertTrue(host.waitFor(() -> probe.last(CACHE + "broadcast.LOADED") != null));
		assertTrue(probe.broadcasts.indexOf(probe.last(CACHE + "broadcast.SAVED"))
				< probe.broadcasts.indexOf(probe.last(CACHE + "broadcast.LOADED")));

		// Clearing the registry entry for "saved" forces the next setCurrentFile to read the file
		// from disk. After that, the service's cache is the map registered under that name.
		AudioCacheService.registerCacheMap("saved", null);
		probe.broadcasts.clear();
		service.setCurrentFile("saved", false);
		assertTrue(host.waitFor(() -> probe.last(CACHE + "broadcast.LOADED") != null));
		assertTrue(service.isCached("http://h/a.mp3"));
		assertSame(service.cache, AudioCacheService.getCacheMap("saved"));

		// A change made while a save runs is still unsaved when that save ends.
		probe.broadcasts.clear();
		service.onStartCommand(command("SAVE_CACHE", "FILENAME", "saved"), 0, 3);
		// The pause lets the save get under way before setStatus adds an entry to the map.
		Thread.sleep(5);
		service.setStatus("http://h/b.mp3", CacheItem.CacheState.QUEUED);
		assertTrue(host.waitFor(() -> probe.last(CACHE + "broadcast.SAVED") != null));
		probe.broadcasts.clear();
		// A SAVED broadcast for this ONLY_IF_CHANGED save shows that the entry added mid-save was
		// still counted as a change.
		service.onStartCommand(command("SAVE_CACHE", "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 4);
		assertTrue(host.waitFor(() -> probe.last(CACHE + "broadcast.SAVED") != null));
	}

	/**
	 * Merges the index "other" into the current one. For a uri in both maps, the other map's path
	 * wins, and the current map's file is deleted with a DELETED broadcast naming it. Uris in only
	 * one map are kept. The other index file and its registry entry go, and isNotFound then
	 * reports that file missing.
	 */
	@Test
	public void mergingAnotherCacheFileKeepsItsFilesAndDeletesIt() throws Exception {
		service.setCurrentFile("current", true);
		File mine = file("mine.mp3", 1);
		File theirs = file("theirs.mp3", 1);
		cached(service.cache, "http://h/a.mp3", mine);
		cached(service.cache, "http://h/b.mp3", file("b.mp3", 1));
		AudioCacheMap other = new AudioCacheMap(null);
		cached(other, "http://h/a.mp3", theirs);
		cached(other, "http://h/c.mp3", file("c.mp3", 1));
		// Saved in the files dir under the name "other", which the loader intent below names.
		other.save(host.app, "other");

		host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		// The wait requires both LOADED and the file being gone, because the file's deletion is
		// not tied to the broadcast's arrival.
		assertTrue(host.waitFor(() -> probe.last(CACHE + "broadcast.LOADED") != null
				&& !new File(host.app.getFilesDir(), "other").exists()));
		assertEquals(theirs.getPath(), service.getPath("http://h/a.mp3"));
		assertFalse(mine.exists());
		assertEquals(mine.getPath(), probe.last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(service.isCached("http://h/b.mp3") && service.isCached("http://h/c.mp3"));
		assertSame(service.cache, AudioCacheService.getCacheMap("current"));
		assertNull(AudioCacheService.getCacheMap("other"));
		assertTrue(AudioCacheService.isNotFound(host.app, "other"));
	}

	/**
	 * A download starts while "elsewhere" is the current file, and the current file switches to
	 * "now" mid-transfer. The finished download must be written into the "elsewhere" index on
	 * disk, not into the now current map, and autoplay must still fire.
	 */
	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		service.setCurrentFile("elsewhere", true);
		CountDownLatch gate = new CountDownLatch(1);
		final String uri = probe.serve("/late.mp3", 200, "audio/mpeg", new byte[40000], gate);
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		service.downloadFile(uri, false, true, play);
		assertTrue(host.waitFor(() -> probe.last(CACHE + "broadcast.DOWNLOADING") != null));
		service.setCurrentFile("now", true);
		gate.countDown();

		assertTrue(host.waitFor(() -> probe.last(CACHE + "broadcast.DOWNLOADED") != null));
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		AudioCacheMap recorded = new AudioCacheMap(null);
		recorded.load(host.app, "elsewhere");
		assertTrue(recorded.isCached(uri));
		assertEquals(40000, new File(recorded.getPath(uri)).length());
		assertFalse(service.containsItem(uri));
	}

	/**
	 * setStatus broadcasts the status, while setProgress2 and setCachedState only change the item.
	 * After one step, the uri's statuses are just [QUEUED], its progress is 42 and it is cached,
	 * and an untouched uri has no item.
	 */
	@Test
	public void itemsAreSetThroughTheBinderAndEveryStatusIsBroadcast() throws Exception {
		service.setStatus("http://h/a.mp3", CacheItem.CacheState.QUEUED);
		service.setProgress2("http://h/a.mp3", 42);
		service.setCachedState("http://h/a.mp3", true);
		host.step();
		assertEquals("[QUEUED]", statuses("http://h/a.mp3").toString());
		assertEquals(42, service.getItem("http://h/a.mp3").progress);
		assertTrue(service.containsItem("http://h/a.mp3") && service.isCached("http://h/a.mp3"));
		assertFalse(service.containsItem("http://h/b.mp3"));
	}
}
