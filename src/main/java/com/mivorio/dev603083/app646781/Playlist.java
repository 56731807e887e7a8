/*
 * Holds a playlist's metadata, its tracks and the playback cursor; next and previous move
 * currentIndex according to the repeat and shuffle modes. PlaylistBuilder makes instances, either
 * from the resource arrays through addTracks or from a saved file through Storage.load, whose
 * result the Storage constructor reads. Storage.write saves a playlist back as UTF-8 JSON. Both
 * the builder and the storage keep a volatile state so that another thread can cancel them while
 * they work.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes, and the state of
 * the player that plays it. The player and the screens may share one instance.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * MANUAL: built from the app's resource arrays.
	 */
	public enum SourceType {
		MANUAL
	}

	/**
	 * Why the next track is wanted: the user asked (MANUAL) or the current track ended
	 * (COMPLETION).
	 */
	public enum NextTrigger {
		MANUAL,
		COMPLETION
	}

	/**
	 * Shared by every playlist and used only by the shuffle branch of next.
	 */
	private static final Random random = new Random();

	public final String id;
	public final String title;
	public final String description;
	public final String link;
	public final String imageUrl;
	public final String author;
	/**
	 * The detail screen's class name, and the part of the id before '/' (the screen that built the
	 * list).
	 */
	public final String className;
	public final String classNameFragment;
	public final String assetFolder;
	public final SourceType sourceType;
	/**
	 * When the tracks were built; the saved file keeps it, so the manager can tell the list's age.
	 */
	public final long timestamp;
	public final List<AudioItem> tracks;
	public RepeatMode repeatMode;
	public ShuffleMode shuffleMode;
	/**
	 * Starts as Stopped on every new instance; Storage does not save it.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track. The setter stores any value unchecked, so readers go through
	 * isValidIndex or getTrack.
	 */
	private int currentIndex = -1;

	Playlist(PlaylistBuilder builder) {
		id = builder.id;
		title = builder.title;
		description = builder.description;
		link = builder.link;
		imageUrl = builder.imageUrl;
		author = builder.author;
		className = builder.detailActivityClassName;
		// For example, id "feeds/42" gives the fragment "feeds". An id without '/' is kept whole,
		// and a null id stays null.
		int slash = id != null ? id.indexOf('/') : -1;
		classNameFragment = slash != -1 ? id.substring(0, slash) : id;
		assetFolder = builder.assetFolder;
		sourceType = builder.sourceType;
		timestamp = builder.timestamp;
		// Copies the builder's list, so later changes to builder.items do not reach the playlist.
		tracks = builder.items != null ? new ArrayList<AudioItem>(builder.items) : new ArrayList<AudioItem>();
		// Null modes fall back to OFF and SEQUENTIAL.
		repeatMode = builder.repeatMode != null ? builder.repeatMode : RepeatMode.OFF;
		shuffleMode = builder.shuffleMode != null ? builder.shuffleMode : ShuffleMode.SEQUENTIAL;
		currentIndex = builder.currentIndex;
	}

	/**
	 * The playlist read by a finished load.
	 */
	public Playlist(Storage storage, Context context) {
		// Uses the builder that a successful load left in storage.loaded. Only a load that reached
		// DONE sets it, so call this after such a load.
		this(storage.loaded);
	}

	/**
	 * Whether the app's playlist goes through Podcast24176_PlaylistManager (load, expand, save)
	 * rather than being built in place from the resource arrays.
	 */
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/**
	 * Two playlists are the same list when their ids are equal, even as different objects.
	 */
	public boolean isSameAs(Playlist other) {
		// False when either id is null, so two playlists without ids never match.
		return other != null && id != null && id.equals(other.id);
	}

	public int getTrackCount() {
		return tracks.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	/**
	 * Null for an invalid index.
	 */
	public AudioItem getTrack(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getTrackUri(int index) {
		AudioItem item = getTrack(index);
		return item != null ? item.uri : null;
	}

	/**
	 * The index of the first track with this uri, or -1.
	 */
	public int indexOf(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			// Compares with equals, so every track uri must be non-null.
			if (tracks.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even while no track is current.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getTrack(currentIndex);
	}

	/**
	 * Moves to the next track and returns its index, or -1 (nothing changes) when there is none.
	 * At a track's end ONE_TRACK repeats the same track; past the last track ALL_TRACKS starts
	 * again at the first; SHUFFLE picks another track at random.
	 */
	public int next(NextTrigger trigger) {
		int count = tracks.size();
		if (count == 0) {
			return -1;
		}
		// ONE_TRACK repeats only at a natural end; a MANUAL next still moves on to another track.
		if (trigger == NextTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		int index;
		// Shuffle needs at least two tracks. With one track it falls through to the sequential
		// branch below.
		if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
			// Draws one of count-1 values and skips over the current index, so the current track
			// is never picked again. For example, with 5 tracks and current 2, draws 0 to 3 become
			// 0, 1, 3 or 4. Repeat mode does not limit shuffle.
			index = random.nextInt(count - 1);
			if (index >= currentIndex && currentIndex >= 0) {
				index++;
			}
		} else {
			// For example, with 3 tracks and current 2, index 3 is past the end. ALL_TRACKS wraps
			// to 0, while the other modes return -1 and keep current at 2.
			index = currentIndex + 1;
			if (index >= count) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					return -1;
				}
				index = 0;
			}
		}
		currentIndex = index;
		return index;
	}

	/**
	 * Moves to the previous track and returns its index, or -1 (nothing changes) when there is
	 * none. Before the first track ALL_TRACKS goes on at the last.
	 */
	public int previous() {
		int count = tracks.size();
		// Shuffle mode is not consulted, so previous always steps back in list order.
		int index = currentIndex - 1;
		if (index < 0) {
			// With current 0 or -1 the index goes negative. Only ALL_TRACKS on a non-empty list
			// wraps; for example, 3 tracks give 2.
			if (repeatMode != RepeatMode.ALL_TRACKS || count == 0) {
				return -1;
			}
			index = count - 1;
		}
		currentIndex = index;
		return index;
	}

	/**
	 * Builds a playlist, from the resource arrays with addTracks. It can be cancelled from another
	 * thread while it builds.
	 */
	public static class PlaylistBuilder {

		public enum BuildState {
			WAITING,
			STARTED,
			BUILDING,
			FINISHED,
			CANCELLED
		}

		public String id;
		public String title;
		public String description;
		public String link;
		public String imageUrl;
		public String author;
		public String detailActivityClassName;
		public String assetFolder;
		public SourceType sourceType = SourceType.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ArrayList<AudioItem> items;
		public long timestamp;
		/**
		 * volatile, so a cancel from another thread is seen by the loop in addTracks.
		 */
		public volatile BuildState state = BuildState.WAITING;
		/**
		 * Package-private: Storage.load sets it from the saved file, and the Playlist constructor
		 * copies it.
		 */
		int currentIndex = -1;

		/**
		 * Leaves every field at its default, including a null id and a null title.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public void cancel() {
			state = BuildState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == BuildState.CANCELLED;
		}

		/**
		 * Adds one track per index of the four arrays, which must have equal lengths (otherwise
		 * nothing is added). Each type is the name of an AudioItem.AudioType constant.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A builder cancelled before the call stays CANCELLED and gets no tracks.
			if (isCancelled()) {
				return this;
			}
			state = BuildState.BUILDING;
			if (items == null) {
				items = new ArrayList<AudioItem>();
			}
			// Mismatched lengths add no tracks, but the builder is still time-stamped and marked
			// FINISHED.
			if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
				for (int i = 0; i < files.length; i++) {
					// Checked before each track. A cancel partway through keeps the tracks added
					// so far and skips both the timestamp and FINISHED.
					if (isCancelled()) {
						return this;
					}
					AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
					itemBuilder.uri = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					// An unknown type name makes valueOf throw IllegalArgumentException, which
					// leaves the state at BUILDING.
					itemBuilder.type = AudioItem.AudioType.valueOf(types[i]);
					items.add(itemBuilder.build());
				}
			}
			// Each call stamps the time again, so calling addTracks twice appends to items and
			// moves the timestamp to the second call.
			timestamp = System.currentTimeMillis();
			state = BuildState.FINISHED;
			return this;
		}

		public Playlist build() {
			return new Playlist(this);
		}
	}

	/**
	 * Writes a playlist to its file and reads it back, with the timestamp the list was built at.
	 * The file holds the playlist as JSON text.
	 */
	public static class Storage {

		public enum State {
			WAITING,
			LOADING,
			SAVING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * volatile, so CANCELLED set from another thread is seen by load's read loop.
		 */
		public volatile State state = State.WAITING;
		/**
		 * The playlist's build time: copied from the playlist to write, or read from the file by
		 * load.
		 */
		public long timestamp;
		private Playlist playlist;
		/**
		 * Filled only by a load that parsed the whole file; the Playlist(Storage, Context)
		 * constructor reads it.
		 */
		private PlaylistBuilder loaded;

		public Storage() {
		}

		public Storage(Playlist playlist) {
			this.playlist = playlist;
			this.timestamp = playlist.timestamp;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, IOException when it can't be
		 * read or parsed. A cancel during the read leaves nothing loaded.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Opens filename in the app's private files directory.
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Checked after each 8 KB read. Returning here still closes the stream in
					// finally and leaves loaded and timestamp unchanged.
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, n);
				}
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			} finally {
				in.close();
			}
			try {
				// The whole file is held in memory and decoded as UTF-8, the encoding that write
				// uses.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// optString with a null fallback turns absent keys into null. Null fields are
				// absent because write passes them to org.json's put, which removes a key whose
				// value is null.
				PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
				builder.description = json.optString("description", null);
				builder.link = json.optString("link", null);
				builder.imageUrl = json.optString("imageUrl", null);
				builder.author = json.optString("author", null);
				builder.detailActivityClassName = json.optString("className", null);
				builder.assetFolder = json.optString("assetFolder", null);
				// These keys, plus each track's uri and type, are required. A missing key throws
				// JSONException and an unknown enum name throws IllegalArgumentException; both end
				// as an IOException with state FAILED.
				builder.sourceType = SourceType.valueOf(json.getString("sourceType"));
				builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				builder.currentIndex = json.getInt("currentIndex");
				builder.timestamp = json.getLong("timestamp");
				JSONArray array = json.getJSONArray("tracks");
				builder.items = new ArrayList<AudioItem>(array.length());
				for (int i = 0; i < array.length(); i++) {
					JSONObject track = array.getJSONObject(i);
					AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
					itemBuilder.uri = track.getString("uri");
					itemBuilder.title = track.optString("title", null);
					itemBuilder.description = track.optString("description", null);
					itemBuilder.artist = track.optString("artist", null);
					itemBuilder.album = track.optString("album", null);
					itemBuilder.year = track.optString("year", null);
					itemBuilder.date = track.optString("date", null);
					// A missing duration reads as 0.
					itemBuilder.duration = track.optInt("duration", 0);
					itemBuilder.type = AudioItem.AudioType.valueOf(track.getString("type"));
					builder.items.add(itemBuilder.build());
				}
				builder.state = PlaylistBuilder.BuildState.FINISHED;
				// loaded and timestamp are set before the volatile write of DONE, so a thread that
				// reads DONE also sees both.
				loaded = builder;
				timestamp = builder.timestamp;
				state = State.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			}
		}

		/**
		 * Needs a Storage made with a playlist. The bytes go to out as UTF-8 JSON, and out is not
		 * closed here.
		 */
		public void write(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				// Saved so that load can give back the list's build time.
				json.put("timestamp", playlist.timestamp);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("link", playlist.link);
				json.put("imageUrl", playlist.imageUrl);
				json.put("author", playlist.author);
				json.put("className", playlist.className);
				json.put("assetFolder", playlist.assetFolder);
				json.put("sourceType", playlist.sourceType.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				// Lets a reloaded list resume at the same track; -1 is saved as is.
				json.put("currentIndex", playlist.getCurrentIndex());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("date", item.date);
					track.put("duration", item.duration);
					track.put("type", item.type.name());
					array.put(track);
				}
				json.put("tracks", array);
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				// Rethrown as IOException, so callers handle a single exception type.
				throw new IOException(e);
			}
		}
	}
}
