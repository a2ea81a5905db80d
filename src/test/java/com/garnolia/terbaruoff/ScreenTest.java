package com.garnolia.terbaruoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	static String row(ListView list, int position) {
		android.view.View view = list.getAdapter().getView(position, null, list);
		return ((TextView) view.findViewById(android.R.id.text1)).getText() + " / "
				+ ((TextView) view.findViewById(android.R.id.text2)).getText();
	}

	@Test
	public void firstRunListsTheBundledTracksAndTheNextLoadsThemFromTheSavedFile() throws Exception {
		Host host = new Host();
		ActivityController<Audio444466> first = Robolectric.buildActivity(Audio444466.class).setup();
		final ListView list = (ListView) first.get().findViewById(R.id.track_list);
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && Audio444466_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED;
			}
		}));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Live Stream / A placeholder Shoutcast stream", row(list, 2));
		assertEquals(Audio444466.CACHE_FILENAME, host.service(AudioCacheService.class).currentFileName);
		first.destroy();

		Audio444466_PlaylistManager.setLoadedPlaylist(null);
		Audio444466 next = Robolectric.buildActivity(Audio444466.class).setup().get();
		final ListView again = (ListView) next.findViewById(R.id.track_list);
		assertTrue(host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.getAdapter() != null;
			}
		}));
		assertEquals(PlaylistStatus.FRESH, Audio444466_PlaylistManager.readStatus(host.app));
		assertEquals("Track One / The first placeholder track", row(again, 0));
	}
}
