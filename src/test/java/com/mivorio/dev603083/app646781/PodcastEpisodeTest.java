/*
 * Drives the episode screen that opens when a row of the list is tapped, and checks its text, its
 * controls and what the shared AudioService does in response. openEpisode taps a laid-out row,
 * checks the TRACK_INDEX it passes and builds the screen from that intent. click presses a control
 * and then calls rig.run so the intents the press started reach the services before anything is
 * asserted. Other tests set the static current playlist directly, change the default play mode in
 * the settings screen, or make the cache service unbindable to check what play does with each kind
 * of episode.
 */
package com.mivorio.dev603083.app646781;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeTest {
	private final PodcastRig rig = new PodcastRig();

	@Test
	public void tappedEpisodeShowsItsDetailsAndItsControlsDriveThePlayer() {
		Podcast24176 list = rig.openList();
		Podcast24176_Episode screen = openEpisode(list, 1);
		assertEquals("Episode 2: Tools of the trade", text(screen, R.id.title_text));
		assertEquals("2 of 3", text(screen, R.id.track_text));
		assertEquals("The tools we use every week, and why.", text(screen, R.id.description_text));

		click(screen, R.id.play);
		// Play on episode 2 changes the track the list started, so the player now holds the second
		// URL.
		assertEquals(rig.urls[1], rig.audio.getCurrentItem().uri);
		assertTrue(rig.audio.isPlaying());
		// PodcastRig registers 90000 ms of media for every URL, which the screen shows as 1:30.
		assertEquals("1:30", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("Streaming", text(screen, R.id.status_text));

		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// This stands in for the user dragging to 30000 ms. Playback keeps going after the seek,
		// so the position is only checked to be within one second of it.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		rig.run();
		int position = rig.audio.getPosition();
		assertTrue(position >= 30000 && position < 31000);
		assertEquals("0:30", text(screen, R.id.time_current));

		click(screen, R.id.pause);
		assertTrue(rig.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Paused", text(screen, R.id.status_text));
		click(screen, R.id.play);
		assertEquals("Streaming", text(screen, R.id.status_text));
		// the first episode, which the player left, reads as stopped: an empty line
		assertEquals("", text(openEpisode(list, 0), R.id.status_text));
	}

	@Test
	public void settingsChangeTheDefaultPlayModeAndItsSummary() {
		Podcast24176 list = rig.openList();
		shadowOf(list).clickMenuItem(R.id.preferences);
		PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		ListPreference mode = (ListPreference) ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", mode.getSummary().toString());
		// After setValue the summary follows the chosen entry, and getDefaultPlayMode reads the
		// stored value back as an enum.
		mode.setValue("DOWNLOAD");
		assertEquals("Download first", mode.getSummary().toString());
		assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(rig.app));

		// Play on an episode that is not downloaded now downloads it rather than streaming it.
		click(openEpisode(list, 2), R.id.play);
		// The player keeps playing the first track that the list started. The third episode's URL
		// shows up only as FROM_URI in the first intent the rig kept for FileDownloader.
		assertEquals(rig.urls[0], rig.audio.getCurrentItem().uri);
		assertEquals(rig.urls[2], rig.downloads.get(0).getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI"));
	}

	@Test
	public void feedDateShowsAsRelativeTimeAnOtherDateAsWrittenWithTheItemsDuration() {
		// The playlist is built in memory and made current, so the episode screen reads it without
		// any file.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast24176/test", "Test");
		builder.items = new ArrayList<AudioItem>(Arrays.asList(
				PodcastRig.item("Old", "http://127.0.0.1/old.mp3", null, null, "Tue, 10 Jun 2003 04:00:00 GMT"),
				PodcastRig.item("Odd", "http://127.0.0.1/odd.mp3", null, null, "Spring 2003")));
		Podcast24176_PlaylistManager.setCurrentPlaylist(builder.build());
		Podcast24176_Episode screen = Robolectric.buildActivity(Podcast24176_Episode.class,
				new Intent().putExtra("TRACK_INDEX", 0)).setup().get();
		rig.run();
		// A date in the feed's format is shown formatted, while the unparseable "Spring 2003"
		// below is shown exactly as written.
		assertEquals("Jun 10, 2003", text(screen, R.id.date_text));
		// PodcastRig.item sets a duration of 95 seconds, which is shown as 1:35.
		assertEquals("1:35", text(screen, R.id.time_total));
		// onNewIntent reuses the same screen for another index, and the track line follows the
		// two-item playlist.
		screen.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
		assertEquals("Spring 2003", text(screen, R.id.date_text));
		assertEquals("2 of 2", text(screen, R.id.track_text));
	}

	@Test
	public void playStreamsALiveEpisodeAndTakesALocalOneBeforeTheCacheBinds_aScreenWithNoEpisodeTakesALongPress() {
		String local = new File(rig.app.getFilesDir(), "local.mp3").getPath();
		String live = "http://127.0.0.1/live";
		// Both sources need media info so the shadow player can prepare them.
		PodcastRig.media(local, live);
		Podcast24176_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast24176/test", "Test")
				.addTracks(new String[] {local, live}, new String[] {"Local", "Live"}, new String[2], new String[] {"FILE", "LIVE_STREAM"})
				.build());
		// Without TRACK_INDEX the screen has no episode, yet a long press on play is still handled
		// and returns true.
		Podcast24176_Episode none = Robolectric.buildActivity(Podcast24176_Episode.class).setup().get();
		rig.run();
		assertTrue(none.findViewById(R.id.play).performLongClick());

		Podcast24176_Episode screen = Robolectric.buildActivity(Podcast24176_Episode.class,
				new Intent().putExtra("TRACK_INDEX", 1)).setup().get();
		click(screen, R.id.play);
		assertEquals(live, rig.audio.getCurrentItem().uri);
		assertTrue(rig.audio.isStreaming());
		assertEquals("Streaming", text(screen, R.id.status_text));

		// the cache service has not bound yet
		shadowOf(rig.app).declareActionUnbindable("com.mivorio.dev603083.app646781.AudioCache.action.START");
		click(Robolectric.buildActivity(Podcast24176_Episode.class, new Intent().putExtra("TRACK_INDEX", 0)).setup().get(), R.id.play);
		assertEquals(local, rig.audio.getCurrentItem().uri);
		assertTrue(rig.audio.isPlaying());
	}

	private Podcast24176_Episode openEpisode(Podcast24176 list, int row) {
		// Laying the list out first creates the row's view holder; without it
		// findViewHolderForAdapterPosition returns null.
		rig.rowTitle(list, row);
		((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(row, intent.getIntExtra("TRACK_INDEX", -1));
		Podcast24176_Episode screen = Robolectric.buildActivity(Podcast24176_Episode.class, intent).setup().get();
		rig.run();
		return screen;
	}

	private void click(Podcast24176_Episode screen, int id) {
		// performClick returns true only when a listener handled the click, so the assert catches
		// a control that is not wired up.
		assertTrue(screen.findViewById(id).performClick());
		rig.run();
	}

	private static String text(Podcast24176_Episode screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
