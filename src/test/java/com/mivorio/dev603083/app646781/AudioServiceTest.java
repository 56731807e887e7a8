package com.mivorio.dev603083.app646781;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
	static final String URL2 = "http://127.0.0.1/ep2.mp3";

	private Application app;
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		for (String url : new String[] {URL0, URL1, URL2}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app646781.broadcast.STATE_CHANGED");
		filter.addAction("com.mivorio.dev603083.app646781.broadcast.POSITION_CHANGED");
		filter.addAction("com.mivorio.dev603083.app646781.broadcast.TRACK_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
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
		service.onStartCommand(play(service.getPlayAction(), index), 0, 1);
		idle();
		return service;
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.add(intent.getStringExtra("com.mivorio.dev603083.app646781.extra.STATE"));
			}
		}
		return states;
	}

	private static AudioManager.OnAudioFocusChangeListener focusListener() {
		AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		return shadowOf(audioManager).getLastAudioFocusRequest().listener;
	}

	@Test
	public void playsTheGivenPlaylistAndBroadcastsItsState() {
		Playlist list = playlist(URL0, URL1);
		AudioService service = startedService(list, 1);

		assertTrue(service.isPlaying());
		assertEquals(1, service.currentTrack);
		assertEquals(1, list.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, list.playerState);
		assertEquals(URL1, service.getCurrentItem().uri);
		assertEquals("Episode 1", service.getNowPlayingText());
		assertEquals("[Preparing, Playing]", states().toString());
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals(2, last.getIntExtra("com.mivorio.dev603083.app646781.extra.PLAYER_TYPE", 0));
		AudioItem item = last.getParcelableExtra("com.mivorio.dev603083.app646781.extra.CURRENT_ITEM");
		assertEquals(URL1, item.uri);
		assertEquals("Episode 1 (playing)", shadowOf(service).getLastForegroundNotification().extras.getString(NotificationCompat.EXTRA_TEXT));
	}

	@Test
	public void pauseStopSkipAndPreviousChangeWhatPlays() {
		Playlist list = playlist(URL0, URL1);
		AudioService service = startedService(list, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

		service.onStartCommand(intent(service.getPauseAction()), 0, 2);
		idle();
		assertTrue(service.isPaused());
		Intent position = broadcasts.get(broadcasts.size() - 1);
		assertEquals(URL0, position.getStringExtra("com.mivorio.dev603083.app646781.extra.FILE"));
		assertEquals(300, position.getIntExtra("com.mivorio.dev603083.app646781.extra.SEEK_POSITION", -1));

		service.onStartCommand(intent(service.getSkipAction()), 0, 3);
		idle();
		assertTrue(service.isPlaying());
		assertEquals(URL1, service.getCurrentItem().uri);

		service.onStartCommand(intent(service.getPreviousAction()), 0, 4);
		idle();
		assertTrue(service.isPlaying());
		assertEquals(0, service.currentTrack);

		service.onStartCommand(intent(service.getStopAction()), 0, 5);
		idle();
		assertTrue(service.isStopped());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void theRepeatModeDecidesWhatFollowsATracksEnd() {
		Playlist list = playlist(URL0, URL1);
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		AudioService service = startedService(list, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(service.isPlaying());
		assertEquals(1, service.currentTrack);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(service.isPlaying());
		assertEquals(0, service.currentTrack);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1, service.currentTrack);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(service.isStopped());
	}

	@Test
	public void aCachedEpisodePlaysFromItsFileAnOtherIsStreamed() throws Exception {
		File file = File.createTempFile("ep0", ".mp3");
		// Only the cached file is known to the player: streaming its url would fail.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		String url = "http://127.0.0.1/cached.mp3";
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		cache.setFilePath(url, file.getPath());
		cache.setComplete(url, true);
		Intent cacheIntent = new Intent("com.mivorio.dev603083.app646781.AudioCache.action.START", null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
				new ComponentName(app, AudioCacheService.class), new ServiceBinder<AudioCacheService>(cache));

		AudioService service = startedService(playlist(URL0, url), 1);
		assertTrue(service.isPlaying());
		assertTrue(service.isCached());
		assertFalse(service.isStreaming());

		service.onStartCommand(play(service.getPlayAction(), 0), 0, 2);
		idle();
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		assertFalse(service.isCached());
	}

	@Test
	public void aShortFocusLossPausesUntilTheFocusReturnsALongOneUntilPlay() {
		AudioService service = startedService(playlist(URL0), 0);

		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(service.isPaused());
		focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
		service.onStartCommand(intent(service.getPlayAction()), 0, 2);
		assertTrue(service.isPlaying());
	}
}
