/*
 * An IntentService that, one intent at a time on its worker thread, loads a Playlist from an
 * app-private file, expands the current playlist with tracks from string-array resources, and
 * saves it. Each step records a PlaylistStatus both in the volatile status field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is… helpers. Every
 * outcome is announced by a broadcast carrying filename, playlist id or status extras. The loaded
 * or expanded playlist lives in the static currentPlaylist, which expand and save read, so a load
 * or setCurrentPlaylist has to come first. Cancel intents are handled in onStartCommand on the
 * main thread, which flags and cancels the in-flight storage or builder.
 */
package com.mivorio.dev603083.app646781;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that manages loading, expanding, and saving
 * Playlists on a background thread.
 */
public class Podcast24176_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.action.CANCEL";
	/**
	 * SharedPreferences file and key where writeStatus persists the status name for readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	public static final String EXTRA_FILENAME = "com.mivorio.dev603083.app646781.PlaylistManager.extra.FILENAME";

	/**
	 * These four extras carry resource ids of string arrays that ACTION_EXPAND reads; a missing
	 * extra yields 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app646781.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app646781.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app646781.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app646781.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Defaults to one day in onHandleIntent; zero or a negative value turns off the staleness
	 * check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev603083.app646781.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Read only when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app646781.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev603083.app646781.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app646781.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev603083.app646781.Podcast24176.PlaylistManager.broadcast.ERROR";

	// The currently loaded playlist.
	private static Playlist		currentPlaylist = null;
	/**
	 * Static, so it is shared by every service instance in the process and by callers outside the
	 * service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change its state
	 * while the worker thread loads or saves with it.
	 */
	private volatile Playlist.Storage	storage;
	private volatile Playlist.PlaylistBuilder		expander;
	/**
	 * Set only by a cancel intent and never cleared, so once set it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean		cancelled;
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;

	public Podcast24176_PlaylistManager() {
		super("Podcast24176_PlaylistManager");
	}

	/**
	 * Returns a Playlist only when the file loads, the load was not cancelled or failed, and the
	 * data is fresh enough. Otherwise it returns null and leaves the status as STALE, NOT_FOUND,
	 * ERROR_LOADING, or still LOADING after a cancel or failure. The caller picks the broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;

		storage = new Playlist.Storage();
		if (storage != null) {
			try {
				// Taken before loading, so the time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!(storage.isCancelled() || storage.state == Playlist.Storage.State.FAILED)) {
					// Calc the age of the old Playlist.  If it's too old, we need a new one.
					// A negative age counts as stale too.
					long age = now - storage.timestamp;

					// With maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000, so
					// the playlist counts as stale and null is returned. With maxAge 0, any age is
					// accepted.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						writeStatus(PlaylistStatus.STALE);
					}
					else {
						// Create the in-memory Playlist object
						// upon successful deserialization.
						loadedPlaylist = new Playlist(storage, this);
						writeStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reflects the last writeStatus of any service instance; it gives UNKNOWN when the key was
	 * never written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS_KEY)) {
			playlistStatus = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to an app-private file through Storage.write, then broadcasts SAVED. A
	 * null playlist, a null or empty filename, or an IOException instead leads to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			storage = new Playlist.Storage(playlist);
			try {
				if (storage != null) {
					// While storage is marked SAVING and status is SAVING, onDestroy leaves it
					// alone.
					storage.state = Playlist.Storage.State.SAVING;

					DataOutputStream dataOutputStream = null;
					try {
						dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						storage.write(dataOutputStream);
						storage.state = Playlist.Storage.State.DONE;
					} catch (IOException e) {
						storage.state = Playlist.Storage.State.FAILED;
						// Rethrown after marking FAILED, so the outer catch skips setting saved.
						throw e;
					} finally {
						if (dataOutputStream != null) {
							try {
								// Flush and close sit in nested finally blocks, so close runs even
								// if flush throws. Either exception reaches the outer catch and
								// leaves saved false.
								dataOutputStream.flush();
							} finally {
								dataOutputStream.close();
							}
						}
					}
					saved = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (saved) {
			writeStatus(PlaylistStatus.SAVED);
			// Broadcast completion.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
		else {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * commit writes synchronously, so the persisted value is in place before the broadcast that
     * follows it.
     */
    private void writeStatus(PlaylistStatus value) {
		// Save this value for other threads to read.
		status = value;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so receivers can tell which step failed.
		// Null filename or id extras are left out.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Poll the persisted status rather than the field, so they work from any component holding a
	 * Context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Don't interrupt a save in progress.
		if (	status != PlaylistStatus.SAVING
			&&	storage != null
			&&	(	storage.state == Playlist.Storage.State.LOADING || storage.state == Playlist.Storage.State.SAVING)) {
			storage.state = Playlist.Storage.State.CANCELLED;
		}
		if (expander != null
			&&	(	expander.state == Playlist.PlaylistBuilder.BuildState.WAITING
				||	expander.state == Playlist.PlaylistBuilder.BuildState.BUILDING
				)
			) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was loaded.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers calling
								// getCurrentPlaylist see the new list.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
							// receivers can tell why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so that a concurrent setCurrentPlaylist cannot change the list
				// partway through the expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;

					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedList = null;
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder starts from the current playlist's id, title and
							// metadata, and the tracks come only from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.link = playlist.link;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expandedList = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build because onStartCommand or onDestroy may cancel the
					// builder while it runs.
					if (expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedList != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						if (expandedList != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedList;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast, so receivers hear of the
						// expansion before the save result.
						if (saveAfterExpanding) {
							savePlaylist(expandedList, filename);
						}
					}
					else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist when its arguments are valid.
				writeStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Cancel the load or expand request, then shut down the
	 * service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when an intent arrives, before it is queued, so a cancel takes
		// effect while the worker is still busy with an earlier intent. The cancel intent is still
		// queued, and onHandleIntent does nothing with it.
		boolean cancel = (	intent != null
						&&	ACTION_CANCEL.equals(intent.getAction())
						);
		if (cancel) {
			cancelled = true;
			if (storage != null)
				storage.state = Playlist.Storage.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping the service leads to onDestroy, which repeats the cancellation checks.
			stopSelf();

		}
		return super.onStartCommand(intent, flags, startId);
	}
}
