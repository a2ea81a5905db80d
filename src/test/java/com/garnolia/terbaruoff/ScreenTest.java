/*
 * Robolectric tests that open the Audio444466 activity and check its track list and its track info
 * dialog. launchWith writes a playlist to the screen's playlist file before launch, so the list
 * shows exactly those tracks. tap clicks a row, and trackInfo reads the six dialog fields joined
 * by "|" so tests can compare them as one string. Status pages for stream tracks come from Probe
 * servers on loopback, and tags of cached files come from ShadowMediaMetadataRetriever.
 */
package com.garnolia.terbaruoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TextView;

import com.garnolia.terbaruoff.Playlist.PlaylistBuilder;
import com.garnolia.terbaruoff.Playlist.PlaylistFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	Host host;
	Audio444466 screen;
	ListView list;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	/**
	 * Builds the view for a position and joins its two text lines with " / ", as in "Track One /
	 * The first placeholder track".
	 */
	static String row(ListView list, int position) {
		android.view.View view = list.getAdapter().getView(position, null, list);
		return ((TextView) view.findViewById(android.R.id.text1)).getText() + " / "
				+ ((TextView) view.findViewById(android.R.id.text2)).getText();
	}

	/**
	 * Runs the activity through setup, then steps until the list has an adapter. The adapter
	 * appears only once the work the screen started has been delivered.
	 */
	ActivityController<Audio444466> launch() throws Exception {
		ActivityController<Audio444466> controller = Robolectric.buildActivity(Audio444466.class).setup();
		screen = controller.get();
		list = screen.findViewById(R.id.track_list);
		assertTrue(host.waitFor(() -> list.getAdapter() != null));
		return controller;
	}

	/**
	 * Saves a playlist of the tracks as the screen's playlist file, then opens the screen.
	 */
	void launchWith(String[] files, String type) throws Exception {
		String[] types = new String[files.length];
		java.util.Arrays.fill(types, type);
		Playlist playlist = new PlaylistBuilder("test", "Test").addTracks(files, files, files, types).build();
		DataOutputStream out = new DataOutputStream(host.app.openFileOutput(Audio444466.PLAYLIST_FILENAME, 0));
		new PlaylistFile(playlist).write(out);
		out.close();
		launch();
	}

	void tap(int position) {
		// The row's own view is passed, with both the position and the id set to position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * The six values of the track info dialog that is up, or null.
	 */
	String trackInfo() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing dialog that contains the title field counts, so a progress dialog or a
		// dismissed dialog gives null. Each field is followed by "|", so six empty fields give
		// "||||||".
		if(dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.track_info_title) == null) {
			return null;
		}
		String info = "";
		for(int id : new int[] {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album,
				R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description}) {
			info += ((TextView) dialog.findViewById(id)).getText() + "|";
		}
		return info;
	}

	/**
	 * With no saved playlist, the first launch lists the three bundled tracks, saves them, and
	 * sets the cache service's current file to CACHE_FILENAME. After the activity is destroyed and
	 * the static playlist is cleared, a second launch reads the saved file, whose status is FRESH.
	 */
	@Test
	public void firstRunListsTheBundledTracksAndTheNextLoadsThemFromTheSavedFile() throws Exception {
		ActivityController<Audio444466> first = launch();
		assertTrue(host.waitFor(() -> Audio444466_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Live Stream / A placeholder Shoutcast stream", row(list, 2));
		assertEquals(Audio444466.CACHE_FILENAME, host.service(AudioCacheService.class).currentFileName);
		first.destroy();

		Audio444466_PlaylistManager.setLoadedPlaylist(null);
		launch();
		assertEquals(PlaylistStatus.FRESH, Audio444466_PlaylistManager.readStatus(host.app));
		assertEquals("Track One / The first placeholder track", row(list, 0));
	}

	@Test
	public void aStreamShowsTheSongOnItsStatusPage() throws Exception {
		Probe probe = new Probe(host.app);
		// The page is served at /7.html on the stream's host and port. Its song text, "Artist -
		// Song", fills the Shoutcast field, and the URL fills the title and description.
		probe.serve("/7.html", 200, "text/html", "<html><body>3,1,10,100,3,128,Artist - Song</body></html>".getBytes(), null);
		launchWith(new String[] {"http://127.0.0.1:" + probe.server.getAddress().getPort() + "/stream"}, "stream");
		tap(0);
		assertTrue(host.waitFor(() -> trackInfo() != null));
		String stream = "http://127.0.0.1:" + probe.server.getAddress().getPort() + "/stream";
		assertEquals(stream + "||||Artist - Song|" + stream + "|", trackInfo());
		// The first dialog shown is not a ProgressDialog, so the stream needs no progress dialog
		// here.
		assertFalse(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
	}

	/**
	 * Three streams have no usable song: one page without the comma list, one whose list ends
	 * empty, and one server with no /7.html at all. After each tap, waitFor lasts until the pool
	 * has completed one more task, then one more step delivers the result. lastBadHtml holds the
	 * page for the first two and still holds the second page after the third tap.
	 */
	@Test
	public void aStatusPageThatCantBeReadShowsNothingAndKeepsThePageForCodesMinusOneAndThree() throws Exception {
		String noBody = "<html><body>down</body></html>";
		String down = "<html><body>0,0,10,100,3,128,</body></html>";
		String[] streams = new String[3];
		String[] pages = {noBody, down};
		for(int i = 0; i < 2; i++) {
			Probe probe = new Probe(host.app);
			probe.serve("/7.html", 200, "text/html", pages[i].getBytes(), null);
			streams[i] = "http://127.0.0.1:" + probe.server.getAddress().getPort() + "/stream";
		}
		streams[2] = "http://127.0.0.1:" + new Probe(host.app).server.getAddress().getPort() + "/stream"; // no page: 404
		launchWith(streams, "stream");
		// AsyncTask's shared pool is a ThreadPoolExecutor, so its completed-task count shows when
		// a page fetch has ended.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for(int i = 0; i < 3; i++) {
			final long done = pool.getCompletedTaskCount();
			tap(i);
			assertTrue(host.waitFor(() -> pool.getCompletedTaskCount() > done));
			host.step();
			assertEquals(i < 2 ? pages[i] : down, screen.lastBadHtml);
		}
		assertNull(trackInfo());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	/**
	 * Two of the three tracks are marked cached at paths the cache creates. The shadow retriever
	 * returns tags for one of them and throws for the other. The tagged track shows a progress
	 * dialog first, then its artist, album and year. The uncached track shows only its URL as
	 * title and description. The unreadable track shows the unable_to_get_track_info toast.
	 */
	@Test
	public void aTrackShowsTheTagsOfItsCachedCopyItsTitleWhenNotCachedOrAToast() throws Exception {
		launchWith(new String[] {"http://h/tagged.mp3", "http://h/new.mp3", "http://h/broken.mp3"}, "file");
		AudioCacheService service = host.service(AudioCacheService.class);
		for(String uri : new String[] {"http://h/tagged.mp3", "http://h/broken.mp3"}) {
			service.cache.setPath(uri, service.cache.createPath(uri));
			service.setCachedState(uri, true);
		}
		String tagged = service.getPath("http://h/tagged.mp3");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// The exception is registered under the DataSource of the broken track's path, so reading
		// that file throws.
		ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource(
				service.getPath("http://h/broken.mp3")), new IllegalArgumentException("unreadable"));

		tap(0);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertTrue(host.waitFor(() -> trackInfo() != null));
		assertEquals("http://h/tagged.mp3|Artist|Album|1999||http://h/tagged.mp3|", trackInfo());
		assertNull(org.robolectric.Shadows.shadowOf(screen).getDialogById(3));

		tap(1);
		// The wait requires the second track's URL at the start of the text, so the first track's
		// dialog, which is still recorded, cannot satisfy it.
		assertTrue(host.waitFor(() -> trackInfo() != null && trackInfo().startsWith("http://h/new.mp3")));
		assertEquals("http://h/new.mp3|||||http://h/new.mp3|", trackInfo());
		assertTrue(screen.showingTrackInfo);

		tap(2);
		assertTrue(host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
