/*
 * Robolectric tests of Audio444466_PlaylistManager, which is driven by start intents and answers
 * with local broadcasts. run clears the recorded broadcasts, starts an intent and waits for one
 * result action, so each check sees only what that request produced. Playlists are made with
 * PlaylistBuilder and written with PlaylistFile, giving files the manager must read back. The
 * loaded playlist is a static that Host clears before each test.
 */
package com.garnolia.terbaruoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garnolia.terbaruoff.Playlist.PlaylistBuilder;
import com.garnolia.terbaruoff.Playlist.PlaylistFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The manager's extra prefix, which differs from the cache service's.
	 */
	static final String EXTRA = "com.garnolia.terbaruoff.PlaylistManager.extra.";

	Host host;
	Probe probe;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		probe = new Probe(host.app, Audio444466_PlaylistManager.ACTION_PLAYLIST_LOADED,
				Audio444466_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, Audio444466_PlaylistManager.ACTION_PLAYLIST_EXPANDED,
				Audio444466_PlaylistManager.ACTION_PLAYLIST_SAVED, Audio444466_PlaylistManager.ACTION_ERROR);
	}

	/**
	 * Builds an explicit intent with the action prefix + "action." + name. The FILENAME extra is
	 * set even when filename is null or empty, which two tests rely on.
	 */
	Intent action(String name, String filename) {
		return new Intent(Audio444466_PlaylistManager.getActionPrefix() + "action." + name, null, host.app,
				Audio444466_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * Starts the intent and waits for the broadcast it ends in.
	 */
	Intent run(Intent intent, final String result) throws Exception {
		// Clearing first ensures last cannot return a result left by an earlier request.
		probe.broadcasts.clear();
		host.app.startService(intent);
		assertTrue(host.waitFor(() -> probe.last(result) != null));
		return probe.last(result);
	}

	/**
	 * Builds a version 3 playlist "mine" whose tracks repeat one URL in all four columns.
	 * playlist(0) gives an empty playlist for the expand test to fill.
	 */
	Playlist playlist(int tracks) {
		String[] names = new String[tracks];
		Arrays.fill(names, "http://localhost:8000/track.mp3");
		PlaylistBuilder builder = new PlaylistBuilder("mine", "My playlist");
		builder.version = 3;
		return builder.addTracks(names, names, names, names).build();
	}

	/**
	 * Writes the playlist as a private app file, which the manager then loads by that name.
	 */
	void write(String filename, Playlist playlist) throws Exception {
		DataOutputStream out = new DataOutputStream(host.app.openFileOutput(filename, 0));
		new PlaylistFile(playlist).write(out);
		out.close();
	}

	/**
	 * Expanding an empty playlist from the four resource arrays gives three tracks and also sets
	 * AudioService.playlist. With SAVE_AFTER_EXPANDING the run ends in SAVED after an EXPANDED
	 * broadcast naming "mine". The playlist is then saved to "copy" and loaded back, keeping its
	 * version and the third track's type and title, and the status reads FRESH.
	 */
	@Test
	public void expandSaveAndLoadAgainGiveTheSameTracks() throws Exception {
		Audio444466_PlaylistManager.setLoadedPlaylist(playlist(0));
		Intent expand = action("EXPAND", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		run(expand, Audio444466_PlaylistManager.ACTION_PLAYLIST_SAVED);
		assertEquals("mine", probe.last(Audio444466_PlaylistManager.ACTION_PLAYLIST_EXPANDED)
				.getStringExtra(Audio444466_PlaylistManager.EXTRA_PLAYLIST_ID));
		Playlist expanded = Audio444466_PlaylistManager.getLoadedPlaylist();
		assertEquals(3, expanded.tracks.size());
		assertSame(expanded, AudioService.playlist);
		assertFalse(Audio444466_PlaylistManager.isSavingOrExpanding(host.app));

		run(action("SAVE", "copy"), Audio444466_PlaylistManager.ACTION_PLAYLIST_SAVED);
		// With the static cleared, the playlist checked below can only have come from the file
		// "copy".
		Audio444466_PlaylistManager.setLoadedPlaylist(null);
		Intent loaded = run(Audio444466_PlaylistManager.createLoadIntent(host.app, "copy"),
				Audio444466_PlaylistManager.ACTION_PLAYLIST_LOADED);
		assertEquals("mine", loaded.getStringExtra(Audio444466_PlaylistManager.EXTRA_PLAYLIST_ID));
		Playlist again = Audio444466_PlaylistManager.getLoadedPlaylist();
		assertEquals(3, again.version);
		assertEquals("stream", again.tracks.get(2).type);
		assertEquals("Live Stream", again.tracks.get(2).title);
		assertEquals(PlaylistStatus.FRESH, Audio444466_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void loadTellsStaleFreshMissingAndUnnamedFiles() throws Exception {
		write("old", playlist(1));
		// The 20 ms pause makes the file older than the 5 ms MAX_AGE, so it is reported STALE,
		// while a 60000 ms limit accepts it.
		Thread.sleep(20);
		Intent stale = run(action("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L),
				Audio444466_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		assertEquals("STALE", stale.getStringExtra(Audio444466_PlaylistManager.EXTRA_STATUS));
		run(action("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L),
				Audio444466_PlaylistManager.ACTION_PLAYLIST_LOADED);
		Intent missing = run(action("LOAD", "none"), Audio444466_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		assertEquals("NOT_FOUND", missing.getStringExtra(Audio444466_PlaylistManager.EXTRA_STATUS));
		// A missing file gives NOT_FOUND and a NOT_LOADED broadcast, while an empty name goes to
		// ACTION_ERROR with ERROR_LOADING.
		Intent unnamed = run(action("LOAD", ""), Audio444466_PlaylistManager.ACTION_ERROR);
		assertEquals("ERROR_LOADING", unnamed.getStringExtra(Audio444466_PlaylistManager.EXTRA_STATUS));
	}

	/**
	 * With no playlist loaded, EXPAND ends in ERROR_EXPANDING. With a playlist but a null
	 * FILENAME, SAVE ends in ERROR_SAVING.
	 */
	@Test
	public void expandWithoutAPlaylistAndSaveWithoutANameAreErrors() throws Exception {
		Intent expand = run(action("EXPAND", "x"), Audio444466_PlaylistManager.ACTION_ERROR);
		assertEquals("ERROR_EXPANDING", expand.getStringExtra(Audio444466_PlaylistManager.EXTRA_STATUS));
		Audio444466_PlaylistManager.setLoadedPlaylist(playlist(1));
		Intent save = run(action("SAVE", null), Audio444466_PlaylistManager.ACTION_ERROR);
		assertEquals("ERROR_SAVING", save.getStringExtra(Audio444466_PlaylistManager.EXTRA_STATUS));
	}

	/**
	 * A 20000-track file makes the load take long enough for a CANCEL sent right after it to
	 * arrive while the load runs. The error names the file, no playlist is set, and the manager no
	 * longer reports loading.
	 */
	@Test
	public void cancelStopsALoadUnderWay() throws Exception {
		write("big", playlist(20000));
		// This start is not awaited. The step inside run delivers it and the CANCEL in one pass,
		// in that order.
		host.app.startService(Audio444466_PlaylistManager.createLoadIntent(host.app, "big"));
		Intent cancelled = run(action("CANCEL", null), Audio444466_PlaylistManager.ACTION_ERROR);
		assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(Audio444466_PlaylistManager.EXTRA_STATUS));
		assertEquals("big", cancelled.getStringExtra(Audio444466_PlaylistManager.EXTRA_FILENAME));
		assertNull(Audio444466_PlaylistManager.getLoadedPlaylist());
		assertFalse(Audio444466_PlaylistManager.isLoadingOrExpanding(host.app));
	}
}
