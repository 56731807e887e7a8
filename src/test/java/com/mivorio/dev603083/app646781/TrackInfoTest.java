/*
 * Checks the track-info dialog that the list screen opens from its context menu, and the
 * SetRingtoneService. A local HttpServer started before each test serves a status page at /7.html
 * and an episode file at every other path. A missing body is answered with 404. The tests set
 * statusPage and episodeFile and build a list screen whose saved playlist holds one track.
 * showInfo then selects the info entry and polls until the dialog shows, and shown reads the views
 * the dialog made visible. The ringtone tests run the service directly and read its result from
 * the last broadcast and from the default sound.
 */
package com.mivorio.dev603083.app646781;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The dialog joins its lines with the platform line separator, so the expected text is built
	 * with the same one.
	 */
	private static final String NL = System.getProperty("line.separator");
	private HttpServer server;
	/**
	 * The server handler runs on its own thread, so volatile makes bodies set by the test visible
	 * to it.
	 */
	private volatile byte[] statusPage;
	private volatile byte[] episodeFile;
	/**
	 * Counts requests for the status page, so a test can tell whether a second dialog asked for it
	 * again.
	 */
	private final AtomicInteger statusHits = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and url reads back the chosen one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean status = exchange.getRequestURI().getPath().equals("/7.html");
			if (status) {
				statusHits.incrementAndGet();
			}
			byte[] body = status ? statusPage : episodeFile;
			// A length of -1 sends a 404 with no body when nothing has been set for that path.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void liveStreamInfoShowsSongAndListeners() throws Exception {
		// By the assertions below, fields 1 and 5 give current listeners, 3 the peak, 4 the
		// maximum and 6 the bitrate. Everything after the sixth comma, its own comma included, is
		// the song.
		statusPage = "<html><body>5,1,9,100,4,128,Song A, Part 2</body></html>".getBytes("UTF-8");
		Podcast24176 screen = screenWith(item(AudioItem.AudioType.LIVE_STREAM, url("/stream")));
		Dialog dialog = showInfo(screen);
		assertEquals("Station" + NL + NL + "Song A, Part 2", shown(dialog, R.id.title_text));
		assertEquals(screen.getString(R.string.metadata_status_online) + NL
				+ screen.getString(R.string.metadata_current_listeners, 5, 4) + NL
				+ screen.getString(R.string.metadata_peak_listeners, 9) + NL
				+ screen.getString(R.string.metadata_max_listeners, 100) + NL
				+ screen.getString(R.string.metadata_bitrate, 128), shown(dialog, R.id.shoutcast_text));
	}

	@Test
	public void unreadableStatusPageOpensWithoutStatusAndIsNotAskedAgain() throws Exception {
		// statusPage is still null, so the status request gets a 404 and the dialog opens with
		// only the title and the description.
		Podcast24176 screen = screenWith(item(AudioItem.AudioType.LIVE_STREAM, url("/stream")));
		Dialog dialog = showInfo(screen);
		assertEquals("Station", shown(dialog, R.id.title_text));
		assertNull(shown(dialog, R.id.shoutcast_text));
		assertEquals("Item text", shown(dialog, R.id.description_text));
		dialog.dismiss();

		statusPage = "<html><body>5,1,9,100,4,128,Song</body></html>".getBytes("UTF-8");
		dialog = showInfo(screen);
		assertNull(shown(dialog, R.id.shoutcast_text));
		// Only one request was made, so the failed status is remembered and not fetched again
		// after the page becomes readable.
		assertEquals(1, statusHits.get());
	}

	@Test
	public void fileInfoShowsDescriptionFromItsTag() throws Exception {
		episodeFile = mp3WithComment("Notes on this episode");
		Dialog dialog = showInfo(screenWith(item(AudioItem.AudioType.FILE, url("/episode.mp3"))));
		assertEquals("Station", shown(dialog, R.id.title_text));
		assertEquals("Notes on this episode", shown(dialog, R.id.description_text));
		assertNull(shown(dialog, R.id.shoutcast_text));
	}

	@Test
	public void missingAssetOpensWithItemDescription() throws Exception {
		// The asset does not exist, so the dialog falls back to the item's own description.
		Dialog dialog = showInfo(screenWith(item(AudioItem.AudioType.ASSET, "missing.mp3")));
		assertEquals("Item text", shown(dialog, R.id.description_text));
	}

	@Test
	public void setRingtoneServiceMakesTrackTheDefaultSound() throws Exception {
		byte[] audio = mp3WithComment("chime");
		File track = File.createTempFile("chime", ".mp3");
		Files.write(track.toPath(), audio);
		List<Intent> sent = setSound(track.getPath(), RingtoneManager.TYPE_NOTIFICATION);
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_NOTIFICATION);
		try (InputStream in = app().getContentResolver().openInputStream(sound)) {
			assertArrayEquals(audio, in.readAllBytes());
		}
		try (Cursor row = app().getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The stored copy goes under the notifications directory and is flagged as a
			// notification sound but not as a ringtone.
			assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
			assertEquals(1, row.getInt(1));
			assertEquals(0, row.getInt(2));
		}
		// Only the requested sound type is changed, so the ringtone default stays unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE));
		assertEquals("com.mivorio.dev603083.app646781.SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void setRingtoneServiceReportsTrackItCannotRead() throws Exception {
		List<Intent> sent = setSound("/no/such/track.mp3", RingtoneManager.TYPE_ALARM);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_ALARM));
		// A path that cannot be read leaves the alarm default unset and ends with the ERROR
		// broadcast.
		assertEquals("com.mivorio.dev603083.app646781.SetRingtoneService.ERROR", sent.get(sent.size() - 1).getAction());
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static List<Intent> setSound(String uri, int type) {
		Intent intent = new Intent(app(), SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev603083.app646781.SetRingtoneService.AUDIO_ITEM", item(AudioItem.AudioType.FILE, uri));
		intent.putExtra("com.mivorio.dev603083.app646781.SetRingtoneService.RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// All broadcasts recorded so far are returned, and the tests take the last one as the
		// service's result.
		return shadowOf(app()).getBroadcastIntents();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static AudioItem item(AudioItem.AudioType type, String uri) {
		AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
		builder.type = type;
		builder.uri = uri;
		builder.title = "Station";
		builder.description = "Item text";
		return builder.build();
	}

	/**
	 * The list screen as the dashboard opens it, with a saved playlist that holds only the track.
	 */
	private static Podcast24176 screenWith(AudioItem track) throws Exception {
		// Every call builds a new rig, which also clears the static playlist, before the one-track
		// file is written and the list is opened.
		PodcastRig rig = new PodcastRig();
		rig.savePlaylist(System.currentTimeMillis(), track);
		return rig.openList();
	}

	/**
	 * Chooses the track info entry (group 6) for the first track and waits for the info dialog.
	 */
	private static Dialog showInfo(Podcast24176 screen) throws InterruptedException {
		// The item id is the row, here the only track, and group 6 is the id onContextItemSelected
		// handles as track info.
		RoboMenuItem menuItem = new RoboMenuItem(0);
		menuItem.setGroupId(6);
		assertTrue(screen.onContextItemSelected(menuItem));
		// The dialog can open only after background work posts back, so this polls for up to about
		// ten seconds, in 400 steps of 25 ms, and idles the main looper each time.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				return dialog;
			}
			Thread.sleep(25);
		}
		fail("the track info dialog did not open");
		return null;
	}

	/**
	 * The text of a view in the dialog, or null when the view is hidden.
	 */
	private static String shown(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden view gives null, so tests can assert that a section was left out instead of
		// comparing empty text.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * An ID3v2.4 tag: a 200-byte title frame (its syncsafe size 0,0,1,72 reads as 328 when taken as
	 * a plain number), then a UTF-8 comment; then a few bytes of audio.
	 */
	private static byte[] mp3WithComment(String comment) throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		frames.write("TIT2".getBytes("ISO-8859-1"));
		frames.write(new byte[]{0, 0, 1, 72, 0, 0});
		frames.write(new byte[200]);
		byte[] text = comment.getBytes("UTF-8");
		frames.write("COMM".getBytes("ISO-8859-1"));
		frames.write(new byte[]{0, 0, 0, (byte) (5 + text.length), 0, 0, 3, 'e', 'n', 'g', 0});
		frames.write(text);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The tag size is written as two 7-bit groups, high then low; for example 240 bytes of
		// frames give 1 and 112. This only holds while the frames stay under 16384 bytes.
		file.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, (byte) (frames.size() >> 7), (byte) (frames.size() & 0x7f)});
		frames.writeTo(file);
		// Trailing zero bytes follow the tag and stand in for audio data.
		file.write(new byte[64]);
		return file.toByteArray();
	}
}
