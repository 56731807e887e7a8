/*
 * Checks how the playlist manager saves and reloads its file, judged only by the broadcasts it
 * sends. The first test opens the list through PodcastRig, which writes
 * Podcast24176_playlist.json. It then destroys the screen, clears both the recorded broadcasts and
 * the static current playlist, and reopens the list so the saved file is read back. The second
 * test writes files of different age and content, or removes the file, and runs the manager's LOAD
 * directly through load. load and managerBroadcasts cut PREFIX off action names so assertions
 * compare short names.
 */
package com.mivorio.dev603083.app646781;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Its length is cut off every manager action, so it must match the manager's broadcast prefix
	 * exactly or the short names come out wrong.
	 */
	private static final String PREFIX = "com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.broadcast.";
	private final PodcastRig rig = new PodcastRig();

	@Test
	public void playlistFileIsWrittenAndReadBackOnTheNextStart() {
		rig.openList();
		assertTrue(new File(rig.app.getFilesDir(), "Podcast24176_playlist.json").exists());
		assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts());

		// The first screen is torn down before reopening, and run then delivers any service
		// intents its shutdown started.
		rig.list.pause().stop().destroy();
		rig.run();
		// Clearing here means the next assertion sees only the broadcasts from the second start.
		shadowOf(rig.app).clearBroadcastIntents();
		// Without clearing the static playlist, the reopened screen would reuse the one in memory
		// and never read the file, so PLAYLIST_LOADED would not be sent.
		Podcast24176_PlaylistManager.setCurrentPlaylist(null);
		Podcast24176 screen = rig.openList();
		assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", managerBroadcasts());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Episode 2: Tools of the trade", rig.rowTitle(screen, 1).getText().toString());
	}

	@Test
	public void managerLoadsAFreshFileOnlyAndTellsWhyElse() throws Exception {
		long now = System.currentTimeMillis();
		rig.savePlaylist(now - DateUtils.HOUR_IN_MILLIS, PodcastRig.item("A", "http://127.0.0.1/a.mp3", null, null, null));
		assertEquals("PLAYLIST_LOADED", load(DateUtils.DAY_IN_MILLIS));
		assertEquals("A", Podcast24176_PlaylistManager.getCurrentPlaylist().getTrack(0).title);
		assertEquals(PlaylistStatus.FRESH, Podcast24176_PlaylistManager.readStatus(rig.app));

		// Twenty-five hours is past a one-day max age, so this file comes back as STALE while the
		// one-hour-old file above loaded.
		rig.savePlaylist(now - 25 * DateUtils.HOUR_IN_MILLIS, PodcastRig.item("B", "http://127.0.0.1/b.mp3", null, null, null));
		assertEquals("PLAYLIST_NOT_LOADED STALE", load(DateUtils.DAY_IN_MILLIS));
		// A max age of 0 turns the age check off.
		assertEquals("PLAYLIST_LOADED", load(0));

		try (FileOutputStream out = rig.app.openFileOutput("Podcast24176_playlist.json", 0)) {
			out.write("{not a playlist".getBytes("UTF-8"));
		}
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load(DateUtils.DAY_IN_MILLIS));

		rig.app.deleteFile("Podcast24176_playlist.json");
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(DateUtils.DAY_IN_MILLIS));
	}

	/**
	 * Runs a LOAD in the manager; gives its broadcast, with the reason when nothing was loaded.
	 */
	private String load(long maxAge) {
		// Clearing first makes index 0 the broadcast from this LOAD; if the manager sent nothing,
		// get(0) would throw.
		shadowOf(rig.app).clearBroadcastIntents();
		Intent intent = new Intent(Podcast24176_PlaylistManager.ACTION_LOAD);
		intent.putExtra(Podcast24176_PlaylistManager.EXTRA_FILENAME, "Podcast24176_playlist.json");
		intent.putExtra(Podcast24176_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
		Robolectric.buildIntentService(Podcast24176_PlaylistManager.class, intent).create().handleIntent();
		Intent sent = shadowOf(rig.app).getBroadcastIntents().get(0);
		String status = sent.getStringExtra(Podcast24176_PlaylistManager.EXTRA_STATUS);
		// For example, PREFIX + "PLAYLIST_NOT_LOADED" with status STALE gives "PLAYLIST_NOT_LOADED
		// STALE", and an intent without a status gives just the action name.
		return sent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : "");
	}

	private String managerBroadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(rig.app).getBroadcastIntents()) {
			// Broadcasts from other senders are skipped, so only the manager's actions are listed,
			// in the order they were sent.
			if (intent.getAction().startsWith(PREFIX)) {
				actions.add(intent.getAction().substring(PREFIX.length()));
			}
		}
		return actions.toString();
	}
}
