/*
 * Drives AudioService directly. setUp registers both URLs with ShadowMediaPlayer as 1000 ms
 * tracks, and startedService sets a playlist and hands the service a play intent. The tests then
 * move the main looper's clock to let tracks end, or call the focus listener the service
 * registered. The outcome is read through isPlaying, isPaused, isStopped and currentTrack.
 */
package com.mivorio.dev603083.app646781;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String URL0 = "http://127.0.0.1/ep0.mp3";
	static final String URL1 = "http://127.0.0.1/ep1.mp3";

	@Before
	public void setUp() {
		for (String url : new String[] {URL0, URL1}) {
			// MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay, so a track ends
			// exactly 1000 ms after it starts.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	static Playlist playlist(String... urls) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast24176/test", "Test");
		builder.addTracks(urls, titles(urls.length), new String[urls.length], types(urls.length));
		return builder.build();
	}

	private static String[] titles(int n) {
		String[] titles = new String[n];
		for (int i = 0; i < n; i++) titles[i] = "Episode " + i;
		return titles;
	}

	private static String[] types(int n) {
		String[] types = new String[n];
		java.util.Arrays.fill(types, "FILE");
		return types;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent intent(String action) {
		return new Intent(action);
	}

	static Intent play(String action, int index) {
		Intent intent = new Intent(action);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.PLAYER_TYPE", 2);
		return intent;
	}

	private AudioService startedService(Playlist list, int index) {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(list);
		// Called directly in place of the system; the action string comes from the service, so it
		// matches what the service handles.
		service.onStartCommand(play(service.getPlayAction(), index), 0, 1);
		idle();
		return service;
	}

	private static AudioManager.OnAudioFocusChangeListener focusListener() {
		AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Read again at each use, since the listener of the latest focus request is the one the
		// system would call.
		return shadowOf(audioManager).getLastAudioFocusRequest().listener;
	}

	@Test
	public void theRepeatModeDecidesWhatFollowsATracksEnd() {
		Playlist list = playlist(URL0, URL1);
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		AudioService service = startedService(list, 1);
		// Track 1 ends at 1000 ms and ONE_TRACK restarts it, so at 1500 ms it is 500 ms into track
		// 1 again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(service.isPlaying());
		assertEquals(1, service.currentTrack);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// The replay ends at 2000 ms; ALL_TRACKS wraps from the last track to track 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(service.isPlaying());
		assertEquals(0, service.currentTrack);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// Track 0 ends at 3000 ms and OFF still moves on to track 1; when that ends at 4000 ms
		// there is no next track, so the service stops.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, service.currentTrack);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(service.isStopped());
	}

	@Test
	public void aShortFocusLossPausesUntilTheFocusReturnsALongOneUntilPlay() {
		AudioService service = startedService(playlist(URL0), 0);

		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		// A permanent loss also pauses, but the later gain does not resume; only a new play intent
		// with no track index restarts playback.
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(service.isPaused());
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
		service.onStartCommand(intent(service.getPlayAction()), 0, 2);
		assertTrue(service.isPlaying());
	}
}
