/*
 * Drives the podcast list screen end to end against one AudioService and one AudioCacheService
 * owned by PodcastRig. Each test opens the list as the dashboard does, presses buttons or chooses
 * options and context-menu items, and then calls rig.run. That call delivers the service intents
 * the screen started before the player's track, state and repeat mode are checked. PodcastRig also
 * builds AudioItems, writes playlist files, lays out rows and builds context menus, and the other
 * test classes in the package use it as well.
 */
package com.mivorio.dev603083.app646781;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
	private final PodcastRig rig = new PodcastRig();

	@Test
	public void firstLaunchFromDashboardListsEpisodesAndPlaysTheFirst() throws Exception {
		Podcast24176 screen = rig.openList();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Episode 1: Getting started", rig.rowTitle(screen, 0).getText().toString());
		assertEquals("Episode 3: Questions from listeners", rig.rowTitle(screen, 2).getText().toString());
		assertTrue(rig.audio.isPlaying());
		assertEquals(rig.urls[0], rig.audio.getCurrentItem().uri);
		// A bold title marks the row that is playing, which after the first launch is row 0.
		assertTrue(bold(screen, 0));
		// a later first launch leaves the episode that plays as it is, also when the player
		// connects after the list has loaded
		click(screen, R.id.next);
		rig.list.pause().stop().destroy();
		// Making the player's start action unbindable keeps the new screen from connecting at
		// once. The reflection below then connects it by hand after the list has loaded, which is
		// the late-connect case.
		shadowOf(rig.app).declareActionUnbindable("com.mivorio.dev603083.app646781.audio.action.START");
		Podcast24176 again = rig.openList();
		// playerConnection is private, so it is read by reflection to deliver onServiceConnected
		// with the running player's binder.
		Field player = Podcast24176.class.getDeclaredField("playerConnection");
		player.setAccessible(true);
		((ServiceConnection) player.get(again)).onServiceConnected(new ComponentName(rig.app, AudioService.class), rig.audio.onBind(null));
		rig.run();
		// The second launch leaves track 1, chosen by next above, playing instead of starting over
		// at the first episode.
		assertEquals(rig.urls[1], rig.audio.getCurrentItem().uri);
		assertTrue(rig.audio.isPlaying());
	}

	@Test
	public void controlsChangeWhatPlaysAndTheCurrentRow() {
		Podcast24176 screen = rig.openList();
		click(screen, R.id.next);
		assertEquals(rig.urls[1], rig.audio.getCurrentItem().uri);
		assertTrue(rig.audio.isPlaying());
		assertTrue(bold(screen, 1));
		assertFalse(bold(screen, 0));
		click(screen, R.id.prev);
		assertEquals(rig.urls[0], rig.audio.getCurrentItem().uri);
		click(screen, R.id.pause);
		assertTrue(rig.audio.isPaused());
		click(screen, R.id.play);
		assertTrue(rig.audio.isPlaying());
		click(screen, R.id.stop);
		assertTrue(rig.audio.isStopped());
	}

	@Test
	public void repeatButtonAndOptionsMenuSetRepeat_menuSharesOpensCurrentAndStops() {
		Podcast24176 screen = rig.openList();
		Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
		String[] said = {"Repeat is off", "Repeating the current episode", "Repeating all episodes"};
		// Each press moves to the next repeat mode, and i % 3 checks modes 1, 2 and then 0. This
		// relies on three modes with off first, and on the toast texts following that same order.
		for (int i = 1; i <= modes.length; i++) {
			click(screen, R.id.indicator_repeat);
			assertEquals(said[i % modes.length], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i % modes.length], rig.audio.getPlaylist().repeatMode);
		}
		int[] items = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
		// The menu items are listed in the same order as RepeatMode.values(), so item i must set
		// modes[i].
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(screen).clickMenuItem(items[i]));
			assertEquals(modes[i], rig.audio.getPlaylist().repeatMode);
		}
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Episode 1: Getting started " + rig.urls[0], share.getStringExtra(Intent.EXTRA_TEXT));

		// Pending work is settled first; next then makes index 1 current, and that index is what
		// goto_current_track passes on.
		rig.run();
		click(screen, R.id.next);
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		Intent episode = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast24176_Episode.class.getName(), episode.getComponent().getClassName());
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

		shadowOf(screen).clickMenuItem(R.id.stop);
		rig.run();
		assertTrue(rig.audio.isStopped());
	}

	@Test
	public void contextMenuOffersDownloadForARemoteEpisodeAndDeleteForACachedOne() throws Exception {
		File file = new File(rig.app.getFilesDir(), "episode-3.mp3");
		assertTrue(file.createNewFile());
		// The cached file gets 60 seconds of media info so the player can prepare it from its
		// local path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// With a file path and a complete flag, episode 3 counts as cached, so its menu offers
		// Play and Delete download instead of download choices.
		rig.cache.setFilePath(rig.urls[2], file.getPath());
		rig.cache.setComplete(rig.urls[2], true);
		Podcast24176 screen = rig.openList();

		Menu remote = rig.contextMenu(screen, 1);
		assertEquals("[Download and play, Download, Stream, Share]", titles(remote));
		select(screen, remote, "Stream");
		assertEquals(rig.urls[1], rig.audio.getCurrentItem().uri);
		assertTrue(rig.audio.isStreaming());
		// the row that streams offers neither Stream nor Download and play
		String streaming = titles(rig.contextMenu(screen, 1));
		// The actual titles are passed as the failure message, so a wrong menu shows its contents.
		assertTrue(streaming, streaming.startsWith("[Download, Pause, Stop,") && !streaming.contains("Stream"));

		Menu cached = rig.contextMenu(screen, 2);
		assertEquals("[Play, Delete download, Share]", titles(cached));
		select(screen, cached, "Play");
		assertEquals(rig.urls[2], rig.audio.getCurrentItem().uri);
		assertTrue(rig.audio.isCached());
	}

	@Test
	public void sharedTextNamesTheEpisodeItsArtistAndYearOrJustItsUri() throws Exception {
		// The first item has an artist and a year, shown as "Ann, January 2014". The second has no
		// title, so its shared text falls back to the URI alone.
		rig.savePlaylist(System.currentTimeMillis(), PodcastRig.item("Talk", "http://127.0.0.1/t.mp3", "Ann", "2014", null),
				PodcastRig.item(null, "http://127.0.0.1/u.mp3", null, null, null));
		Podcast24176 screen = rig.openList();
		assertEquals("Listening to Talk (Ann, January 2014) http://127.0.0.1/t.mp3", shareRow(screen, 0));
		assertEquals("Listening to http://127.0.0.1/u.mp3", shareRow(screen, 1));
	}

	private String shareRow(Podcast24176 screen, int row) {
		// The item id is the row and group 4 picks the share action in onContextItemSelected; no
		// menu needs to be built for this.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(4);
		assertTrue(screen.onContextItemSelected(item));
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	private boolean bold(Podcast24176 screen, int row) {
		Typeface typeface = rig.rowTitle(screen, row).getTypeface();
		// getTypeface can be null when no typeface was set, and that counts as not bold.
		return typeface != null && typeface.getStyle() == Typeface.BOLD;
	}

	private void click(Podcast24176 screen, int id) {
		assertTrue(screen.findViewById(id).performClick());
		rig.run();
	}

	private void select(Podcast24176 screen, Menu menu, String title) {
		// Every item with this title is selected. If no title matches, nothing is selected, but
		// run still executes.
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				assertTrue(screen.onContextItemSelected(menu.getItem(i)));
			}
		}
		rig.run();
	}

	static String titles(Menu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles.toString();
	}
}

/**
 * Runs the podcast screens with the player and the episode cache: the services are built once,
 * bound for the screens, and fed the intents the app starts.
 */
final class PodcastRig {
	/**
	 * Every rig shares the one test Application, so broadcasts, started intents and files are seen
	 * across all parts of a test.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final String[] urls = app.getResources().getStringArray(R.array.Podcast24176_track_files);
	/**
	 * Each service is built once per rig and reused, and run hands intents to these instances
	 * instead of creating new ones.
	 */
	final AudioCacheService cache;
	final AudioService audio;
	/**
	 * This holds the controller of the most recently opened list and is replaced by each openList;
	 * tests use it to pause, stop and destroy the screen.
	 */
	ActivityController<Podcast24176> list;
	/**
	 * Intents aimed at FileDownloader are only collected here, in the order they were started, and
	 * never run.
	 */
	final List<Intent> downloads = new ArrayList<Intent>();

	PodcastRig() {
		// The current playlist is static, so it is cleared to keep one test's playlist from
		// leaking into the next.
		Podcast24176_PlaylistManager.setCurrentPlaylist(null);
		// Each track URL gets 90000 ms of media before any screen asks the player to prepare it.
		media(urls);
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Binding to this action now returns the service's own binder, so screens connect to the
		// same instance that run drives.
		bind(AudioCacheService.class, "com.mivorio.dev603083.app646781.AudioCache.action.START", cache.onBind(null));
		audio = Robolectric.buildService(AudioService.class).create().get();
		bind(AudioService.class, "com.mivorio.dev603083.app646781.audio.action.START", audio.onBind(null));
		// The first run delivers whatever the newly created services started.
		run();
	}

	static void media(String... urls) {
		for (String url : urls) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(90000, 0));
		}
	}

	private void bind(Class<?> service, String action, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service),
				new ComponentName(app, service), binder);
	}

	/**
	 * Delivers the intents the app has started to their services and runs the posted work, until
	 * nothing is left. Downloads are only kept.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	void run() {
		// After 100 rounds run returns even if intents remain, so services that keep starting each
		// other cannot hang a test.
		for (int n = 0; n < 100; n++) {
			// Idling first runs posted work, which may start further services, before the next
			// started intent is taken.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			Class<?> service;
			try {
				// Started intents must name a component, because the target is chosen by the class
				// name of that component.
				service = Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			if (service == AudioService.class) {
				audio.onStartCommand(intent, 0, n);
			} else if (service == AudioCacheService.class) {
				cache.onStartCommand(intent, 0, n);
			} else if (service == FileDownloader.class) {
				downloads.add(intent);
			} else if (IntentService.class.isAssignableFrom(service)) {
				Robolectric.buildIntentService((Class) service, intent).create().handleIntent();
			}
		}
	}

	/**
	 * Taps the podcast button on the dashboard and starts the screen it asks for.
	 */
	Podcast24176 openList() {
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		((LinearLayout) dashboard.findViewById(R.id.dashboard_buttons)).getChildAt(0).performClick();
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		list = Robolectric.buildActivity(Podcast24176.class, intent).setup();
		run();
		return list.get();
	}

	static AudioItem item(String title, String uri, String artist, String year, String date) {
		AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
		builder.title = title;
		builder.uri = uri;
		builder.artist = artist;
		builder.year = year;
		builder.date = date;
		builder.description = "About " + title;
		builder.duration = 95;
		return builder.build();
	}

	/**
	 * Writes the app's playlist file holding these tracks, built at timestamp.
	 */
	void savePlaylist(long timestamp, AudioItem... tracks) throws IOException {
		// The playlist is written to Podcast24176_playlist.json, which is where the list screen
		// reads its saved playlist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast24176/podcast_playlist_646781_603083_24176", "Saved");
		builder.items = new ArrayList<AudioItem>(Arrays.asList(tracks));
		builder.timestamp = timestamp;
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Podcast24176_playlist.json", 0))) {
			new Playlist.Storage(builder.build()).write(out);
		}
		for (AudioItem track : tracks) {
			// The saved tracks get media info so the player can prepare them once the list loads
			// the file.
			media(track.uri);
		}
	}

	/**
	 * The context menu a long press on the row builds.
	 */
	Menu contextMenu(Podcast24176 screen, int row) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		rowTitle(screen, row);
		// The row's own context-menu listener fills this builder, so the result is exactly the
		// menu a long press would show.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		return menu;
	}

	TextView rowTitle(Podcast24176 screen, int row) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Measuring and laying out at 480 by 1600 makes the RecyclerView bind its rows; a row that
		// would not fit in that height still has no view holder.
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		return (TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title);
	}
}
