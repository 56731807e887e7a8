/*
 * Each test opens the episode screen or the list and acts through menus, buttons and long-press
 * menus. Meanwhile a local HttpServer serves the track URLs, and the path prefix of each URL picks
 * how it answers. runUntil pumps the main looper and passes every started-service intent to
 * deliver, which runs FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioService by hand. A
 * receiver added after the screen's own logs the status line for each downloader broadcast into
 * seen. Results are read from AudioCacheService, the files on disk and the screen's text.
 */
package com.mivorio.dev603083.app646781;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev603083.app646781.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Episode downloads from the episode screen and the list, run as a user would against a server on
 * 127.0.0.1, with the playlist set as the manager's current one. The system's
 * part is played here: started services get their intents, bound ones their binders, and a
 * service that stops itself or loses its last client is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeCacheTest {
	/**
	 * Every response body is 40000 zero bytes, which the screen shows as 40.00 kB.
	 */
	static final int SIZE = 40000;
	static final String PKG = "com.mivorio.dev603083.app646781";

	private HttpServer server;
	/**
	 * Holds the /slow response after its first 8192 bytes until a test or tearDown counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private String ep, slow, page, gone, chunked;
	private Application app;
	private ServiceController<AudioCacheService> cacheCtl;
	private ServiceController<AudioService> audioCtl;
	private ServiceController<FileDownloader> downloaderCtl;
	private ActivityController<Podcast24176_Episode> screen;
	/** The status line, and ", bar" while the progress bar shows, as each downloader broadcast leaves the screen. */
	private final List<String> seen = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free port; the one chosen is read back to build the URLs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = new byte[SIZE];
			// The path prefix picks the answer: /page sends an HTML type, /gone a 404, /chunked no
			// length and /slow a pause; everything else gets a full audio body.
			boolean html = path.startsWith("/page");
			exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// a length of 0 sends the body chunked, with no length
			exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, path.startsWith("/chunked") ? 0 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.startsWith("/slow")) {
					out.write(body, 0, 8192);
					out.flush();
					// Blocks only this handler thread, so the app's download stays mid-transfer
					// while the test acts.
					release.await();
					out.write(body, 8192, SIZE - 8192);
				} else {
					out.write(body);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		ep = base + "/ep.mp3";
		slow = base + "/slow.mp3";
		page = base + "/page.mp3";
		gone = base + "/gone.mp3";
		chunked = base + "/chunked.mp3";
		String[] urls = {ep, slow, page, gone, chunked};
		// Track indices 0 to 4 are ep, slow, page, gone and chunked; these are the indices that
		// open and row take.
		Podcast24176_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast24176/test", "Test")
				.addTracks(urls, new String[] {"Ep", "Slow", "Page", "Gone", "Chunked"}, new String[5], new String[] {"FILE", "FILE", "FILE", "FILE", "FILE"})
				.build());

		app = RuntimeEnvironment.getApplication();
		startCacheService();
		startAudioService();
	}

	@After
	public void tearDown() {
		// Releases a handler still waiting on /slow before the server stops.
		release.countDown();
		server.stop(0);
	}

	private void startCacheService() {
		cacheCtl = Robolectric.buildService(AudioCacheService.class).create();
		// Any bindService call with an intent equal to this one gets the cache service's own
		// binder.
		bindTo(new Intent(PKG + ".AudioCache.action.START", null, app, AudioCacheService.class), cacheCtl.get().onBind(null));
	}

	private void startAudioService() {
		audioCtl = Robolectric.buildService(AudioService.class).create();
		for (String action : new String[] {"audio.action.START", "audio.action.PLAY"}) {
			// Both actions bind to the same AudioService instance, so the test sees what either
			// client does to it.
			bindTo(new Intent(PKG + "." + action, null, app, AudioService.class), new ServiceBinder<AudioService>(audioCtl.get()));
		}
	}

	private void bindTo(Intent intent, android.os.IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	/** Opens the episode screen on the track at index of the manager's current playlist. */
	private Podcast24176_Episode open(int index) {
		Intent intent = new Intent(app, Podcast24176_Episode.class).putExtra("TRACK_INDEX", index);
		screen = Robolectric.buildActivity(Podcast24176_Episode.class, intent).setup();
		// registered after the screen's receivers, so it hears each broadcast after them
		IntentFilter filter = new IntentFilter(PKG + ".FileDownloader.broadcast.PROGRESS");
		filter.addAction(PKG + ".FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The bar's visibility is read at broadcast time, after the screen has handled the
				// same broadcast.
				boolean bar = screen.get().findViewById(R.id.download_progress).getVisibility() == View.VISIBLE;
				seen.add(statusLine() + (bar ? ", bar" : ""));
			}
		}, filter);
		// A condition that is already true runs one pass: the looper drains and pending service
		// starts are delivered.
		runUntil(() -> true);
		return screen.get();
	}

	/** Hands each started service its intent and runs posted work until done holds. */
	private void runUntil(BooleanSupplier done) {
		// Gives the HTTP thread ten seconds; each pass sleeps 10 ms so that thread can move on
		// between checks.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// A delivered intent can post work or start further services, so the looper is
				// drained after each one and the loop reads again.
				deliver(intent);
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private void deliver(Intent intent) {
		String name = intent.getComponent().getClassName();
		String action = String.valueOf(intent.getAction());
		if (name.endsWith(".FileDownloader")) {
			// One FileDownloader is kept across intents, as a running started service would be,
			// until a cancel makes it stop.
			if (downloaderCtl == null) {
				downloaderCtl = Robolectric.buildService(FileDownloader.class).create();
			}
			downloaderCtl.get().onStartCommand(intent, 0, 1);
			if (action.endsWith(".CANCEL")) {
				// it stopped itself
				downloaderCtl.destroy();
				downloaderCtl = null;
			}
		} else if (name.endsWith(".AudioCacheSaver")) {
			// Each saver or loader intent gets a fresh instance whose onHandleIntent runs at once
			// on this thread.
			Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
		} else if (name.endsWith(".AudioCacheLoader")) {
			Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
		} else if (name.endsWith(".AudioService") && !action.endsWith(".START")) {
			audioCtl.get().onStartCommand(intent, 0, 1);
		}
	}

	private AudioCacheService cache() {
		return cacheCtl.get();
	}

	private String statusLine() {
		return ((TextView) screen.get().findViewById(R.id.status_text)).getText().toString();
	}

	/** Long-presses view and gives the titles of its context menu's items. */
	private List<String> contextMenu(View view) {
		AlertDialog dialog = longPress(view);
		List<String> titles = titles(dialog);
		dialog.dismiss();
		return titles;
	}

	/** Long-presses view and picks the context menu's item titled title. */
	private void choose(View view, String title) {
		AlertDialog dialog = longPress(view);
		int index = titles(dialog).indexOf(title);
		// Fails with the missing title as its message.
		assertTrue(title, index >= 0);
		shadowOf(dialog.getListView()).performItemClick(index);
	}

	private static List<String> titles(AlertDialog dialog) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			titles.add(((MenuItem) dialog.getListView().getAdapter().getItem(i)).getTitle().toString());
		}
		return titles;
	}

	private AlertDialog longPress(View view) {
		view.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric shows a view's context menu as an AlertDialog listing the menu's items.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private View playButton() {
		return screen.get().findViewById(R.id.play);
	}

	private void download(String uri) {
		shadowOf(screen.get()).clickMenuItem(R.id.download);
		// Waits for either end state, so a failing download returns too and the test checks which
		// one it reached.
		runUntil(() -> cache().getStatus(uri) == CacheStatus.DOWNLOADED || cache().getStatus(uri) == CacheStatus.ERROR);
	}

	@Test
	public void downloadShowsProgressAndEndsDownloaded() throws Exception {
		open(0);
		download(ep);
		// the total is the file's full length; the bar shows until all of it is in
		assertTrue(seen.toString(), seen.get(0).matches("Downloading .+ of 40.00 kB, bar"));
		// The last progress broadcast reports all 40000 bytes of 40000.
		assertEquals("Downloading 40.00 kB of 40.00 kB", seen.get(seen.size() - 1));
		assertEquals("Downloaded", statusLine());
		assertEquals(SIZE, new File(cache().getTargetPath(ep)).length());
		assertTrue(cache().isCached(ep));
		// asked to overwrite, the cache fetches the file again
		assertTrue(new File(cache().getTargetPath(ep)).delete() && new File(cache().getTargetPath(ep)).createNewFile());
		// The request to download again is accepted.
		assertTrue(cache().download(ep, true, false));
		runUntil(() -> cache().getStatus(ep) == CacheStatus.DOWNLOADED);
		assertEquals(SIZE, new File(cache().getTargetPath(ep)).length());
		// a server that gives no length: only the bytes so far
		seen.clear();
		// Switches the open screen to track 4, the chunked one.
		screen.get().onNewIntent(new Intent().putExtra("TRACK_INDEX", 4));
		download(chunked);
		// The final line has no "of" part.
		assertEquals(seen.toString(), "Downloading 40.00 kB", seen.get(seen.size() - 1));
	}

	@Test
	public void downloadAndPlayPlaysTheFile() {
		// The cached file's path is known before downloading, so the player can be told the file
		// plays for 60000 ms, long enough to still be playing when checked.
		String path = new AudioCacheMap().createTargetPath(ep);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		open(0);
		choose(playButton(), "Download and play");
		runUntil(() -> audioCtl.get().isPlaying());
		assertTrue(new File(path).exists());
		assertTrue(audioCtl.get().isCached());
		assertEquals("Playing", statusLine());
	}

	@Test
	public void cancelStopsADownloadUnderWay() {
		open(1);
		// a cancel while nothing downloads is no download of its own
		FileDownloader idle = Robolectric.buildService(FileDownloader.class).create().get();
		idle.onStartCommand(new Intent(PKG + ".FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(PKG + ".extra.FROM_URI", slow), 0, 1);
		// Waits for the idle downloader to stop itself, then runs one more pass to catch any
		// broadcast it sent.
		runUntil(() -> shadowOf(idle).isStoppedBySelf());
		runUntil(() -> true);
		assertEquals("[]", seen.toString());
		shadowOf(screen.get()).clickMenuItem(R.id.download);
		// Waits until slow is downloading and a progress broadcast has come, while the server is
		// blocked after its first 8192 bytes.
		runUntil(() -> cache().getStatus(slow) == CacheStatus.DOWNLOADING && !seen.isEmpty());
		assertTrue(contextMenu(playButton()).contains("Cancel download"));
		shadowOf(screen.get()).clickMenuItem(R.id.cancel_download);
		runUntil(() -> cache().getStatus(slow) == CacheStatus.CANCELLED);
		// Only now is the server freed, so the cancel took effect while the transfer was held
		// mid-file.
		release.countDown();
		assertEquals("Cancelled", statusLine());
		assertFalse(cache().isCached(slow));
		// the transfer stops at its next chunk and leaves no part of the file
		runUntil(() -> !new File(cache().getTargetPath(slow)).exists());
		// so a new download gets the whole file rather than taking the part for it
		download(slow);
		assertEquals(SIZE, new File(cache().getTargetPath(slow)).length());
	}

	@Test
	public void deleteRemovesTheFile() {
		open(0);
		download(ep);
		File file = new File(cache().getTargetPath(ep));
		assertTrue(contextMenu(playButton()).contains("Delete download"));
		// the file is on the device, so no network is needed
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(screen.get()).clickMenuItem(R.id.delete);
		runUntil(() -> !cache().isCached(ep));
		assertFalse(file.exists());
		assertEquals("Deleted", statusLine());
		assertEquals(CacheStatus.READY, cache().getStatus(ep));
	}

	@Test
	public void deleteThatFailsReportsItAndKeepsTheEntry() {
		open(0);
		download(ep);
		File file = new File(cache().getTargetPath(ep));
		// Replaces the file with a non-empty directory of the same name, which File.delete cannot
		// remove.
		assertTrue(file.delete() && new File(file, "inside").mkdirs());
		shadowOf(screen.get()).clickMenuItem(R.id.delete);
		runUntil(() -> statusLine().startsWith("Error"));
		// The error line names the path that failed.
		assertEquals("Error: Unable to delete " + file, statusLine());
		assertTrue(cache().isCached(ep));
	}

	@Test
	public void htmlAnswerOr404EndsInErrorWithItsMessage_asDoesPlayingWhatThePlayerCantOpen() throws Exception {
		open(2);
		download(page);
		assertEquals(CacheStatus.ERROR, cache().getStatus(page));
		// The HTML answer is refused on its type: one error broadcast and no progress ones.
		assertEquals("[Error: Unacceptable content-type.]", seen.toString());
		assertFalse(new File(cache().getTargetPath(page)).exists());
		screen.get().onNewIntent(new Intent().putExtra("TRACK_INDEX", 3));
		// Makes the player's data source throw for the gone URL, so pressing play stops the
		// service with an error instead of playing.
		ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("HTTP 404"));
		playButton().performClick();
		runUntil(() -> audioCtl.get().isStopped());
		assertEquals("Error", statusLine());
		download(gone);
		assertEquals(CacheStatus.ERROR, cache().getStatus(gone));
		// seen was not cleared, so index 0 still holds the page error and index 1 is the 404.
		assertEquals("Error: HTTP 404 Not Found", seen.get(1));
		assertEquals("Error: HTTP 404 Not Found", statusLine());
	}

	@Test
	public void cacheSurvivesARestartOfTheScreen() {
		open(0);
		download(ep);
		// A position of 5000 is set on the entry and checked after the restart.
		cache().setProgress(ep, 5000);
		screen.pause().stop();
		// the last client went away
		cacheCtl.destroy();
		startCacheService();
		// A new cache service knows nothing of ep until the screen comes back.
		assertFalse(cache().isTracked(ep));
		screen.restart().resume();
		runUntil(() -> cache().isCached(ep));
		// The entry and its 5000 come back once the resumed screen has run.
		assertEquals(5000, cache().getProgress(ep));
		assertTrue(contextMenu(playButton()).contains("Delete download"));
	}

	@Test
	public void aDownloadFromTheListIsKeptWhenBothServicesEnd_aFailedOneSaysWhy() {
		// the list checks the downloaded files while the storage is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ep), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ActivityController<Podcast24176> list = openList();
		// Row 3 is the gone track: its failed download shows the server's reason in a toast.
		choose(row(list, 3), "Download");
		runUntil(() -> cache().getStatus(gone) == CacheStatus.ERROR);
		assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
		choose(row(list, 4), "Download");
		runUntil(() -> cache().getStatus(chunked) == CacheStatus.DOWNLOADED);
		// Presses stop, then ends the list and both services the way the system would tear them
		// down.
		list.get().findViewById(R.id.stop).performClick();
		list.pause().stop().destroy();
		runUntil(() -> true);
		audioCtl.destroy();
		cacheCtl.destroy();
		runUntil(() -> true);

		startCacheService();
		startAudioService();
		list = openList();
		// A fresh list and fresh services still offer Delete download for row 4, so the chunked
		// download outlived both services.
		assertEquals("[Play, Delete download, Share]", contextMenu(row(list, 4)).toString());
	}

	/** Opens the list on the manager's current playlist, as the manager hands it over. */
	private ActivityController<Podcast24176> openList() {
		// Kept before the list starts and set again after it, then the loaded broadcast makes the
		// list read it.
		Playlist playlist = Podcast24176_PlaylistManager.getCurrentPlaylist();
		ActivityController<Podcast24176> list = Robolectric.buildActivity(Podcast24176.class).setup();
		Podcast24176_PlaylistManager.setCurrentPlaylist(playlist);
		app.sendBroadcast(new Intent(PKG + ".Podcast24176.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		runUntil(() -> true);
		return list;
	}

	private static View row(ActivityController<Podcast24176> list, int index) {
		RecyclerView rows = list.get().findViewById(R.id.recycler);
		// Unspecified specs and a 480 by 1600 layout give the rows view holders;
		// findViewHolderForAdapterPosition has none for a row that was not laid out.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 1600);
		return rows.findViewHolderForAdapterPosition(index).itemView;
	}
}
