/*
 * Runs SoundboardService directly, with no screen involved, using the playlist, intent and idle
 * helpers from AudioServiceTest. setUp gives both URLs one second of media and loads them into a
 * fresh service. send delivers one intent and then lets posted work run. The tests cover play,
 * pause, restart and stop through the service's own actions, and check that a sound which ends
 * stops the service instead of moving on to the next track.
 */
package com.mivorio.dev603083.app646781;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
public class SoundboardServiceTest {
	private SoundboardService service;

	@Before
	public void setUp() {
		for (String url : new String[] {AudioServiceTest.URL0, AudioServiceTest.URL1}) {
			// One second of media lets the second test play a sound to its end within a short
			// idle.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		service = Robolectric.buildService(SoundboardService.class).create().get();
		service.setPlaylist(AudioServiceTest.playlist(AudioServiceTest.URL0, AudioServiceTest.URL1));
	}

	private void send(android.content.Intent intent) {
		service.onStartCommand(intent, 0, 1);
		AudioServiceTest.idle();
	}

	@Test
	public void playsPausesRestartsAndStopsASoundFromItsOwnIntents() {
		send(AudioServiceTest.play("com.mivorio.dev603083.app646781.soundboard.action.PLAY", 0));
		assertTrue(service.isPlaying());
		// The foreground notification is checked by reading the text the service placed on it.
		assertEquals("Episode 0 (playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
		AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// A soundboard sound asks for transient focus that lets other audio duck instead of taking
		// focus for good.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);

		// After 400 ms of playback, playing the same index again starts it over from position 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		send(AudioServiceTest.play(service.getPlayAction(), 0));
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPosition());

		send(AudioServiceTest.intent(service.getPauseAction()));
		assertTrue(service.isPaused());
		send(AudioServiceTest.play(service.getPlayAction(), 0));
		assertTrue(service.isPlaying());

		send(AudioServiceTest.intent(service.getStopAction()));
		assertTrue(service.isStopped());
	}

	@Test
	public void aSoundThatEndsStopsInsteadOfPlayingTheNext() {
		send(AudioServiceTest.play(service.getPlayAction(), 0));
		// Idling for 1500 ms, past the one-second sound, lets the completion run; the service
		// stops and keeps track 0 instead of moving on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(service.isStopped());
		assertEquals(0, service.currentTrack);
	}
}
