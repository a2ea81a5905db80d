/*
 * Lets the Start test run as a plain program through JUnitCore, so the exit code reports whether
 * it passed. The single test restores saved private files into the app's files directory before
 * the activity is built. It then waits for the list to get an adapter and for the playlist status
 * to read FRESH or SAVED. After printing the rows it can tap one track and wait for either a
 * track-info dialog or a toast. Finally it copies the files directory back, so the next run starts
 * from the state this one left.
 */
package com.garnolia.terbaruoff;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/**
 * The start: launches Audio444466 under Robolectric, prints what it lists and, given a track's
 * number (-Dtrack=N), taps it and prints what its track info shows. The app's private files are
 * kept in target/start-files between runs, as a device keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// Each failure's trace is printed before exiting, and the exit code is 0 only when every
		// test passed.
		Result result = new JUnitCore().run(Start.class);
		for(Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Only the direct entries of from are copied, overwriting same-named files; when from is
	 * missing, listFiles returns null and nothing is copied.
	 */
	private static void copy(File from, File to) throws Exception {
		to.mkdirs();
		File[] files = from.listFiles();
		for(int i = 0; files != null && i < files.length; i++) {
			Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	public void launch() throws Exception {
		final Host host = new Host();
		File kept = new File("target/start-files");
		// This has to happen before buildActivity, so that the activity finds the kept files when
		// it starts.
		copy(kept, host.app.getFilesDir());

		Audio444466 screen = Robolectric.buildActivity(Audio444466.class).setup().get();
		final ListView list = screen.findViewById(R.id.track_list);
		host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				PlaylistStatus status = Audio444466_PlaylistManager.readStatus(host.app);
				return list.getAdapter() != null && (status == PlaylistStatus.FRESH || status == PlaylistStatus.SAVED);
			}
		});
		System.out.println("Playlist (" + Audio444466_PlaylistManager.readStatus(host.app) + "):");
		for(int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + (i + 1) + ". " + ScreenTest.row(list, i));
		}

		String track = System.getProperty("track", "");
		if(track.length() > 0) {
			// Track numbers are 1-based, so -Dtrack=3 taps position 2. A non-numeric value throws
			// NumberFormatException and fails the test.
			int position = Integer.parseInt(track) - 1;
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
			host.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					Dialog dialog = ShadowDialog.getLatestDialog();
					return (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.track_info_title) != null)
							|| ShadowToast.getTextOfLatestToast() != null;
				}
			});
			System.out.println("Track " + track + " info:");
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The toast is checked first, so it is printed even when a track-info dialog is also
			// showing.
			if(ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			} else if(dialog != null && dialog.isShowing() && dialog.findViewById(R.id.track_info_title) != null) {
				int[] ids = {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album,
						R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description};
				for(int id : ids) {
					System.out.println("  " + ((TextView) dialog.findViewById(id)).getText());
				}
			} else {
				System.out.println("  nothing shown (status page: " + screen.lastBadHtml + ")");
			}
		}
		// This is reached only when nothing earlier threw, so a failed run leaves
		// target/start-files unchanged.
		copy(host.app.getFilesDir(), kept);
	}
}
