/*
 * Shows one episode of the current podcast playlist and drives its playback and caching through a
 * bound AudioService and a bound AudioCacheService. The playlist comes from
 * Podcast24176_PlaylistManager or is adopted from the audio service, and the track index comes
 * from the launching intent, saved state or TRACK_CHANGED broadcasts; showTrack renders that track
 * into the views. Play and pause buttons, the long-press context menu and the options menu route
 * to playEpisode, pausePlayback or direct service calls, with explicit service intents used when a
 * service is not yet bound. onStart binds both services and registers three broadcast receivers
 * whose handlers update the status text, seek bar, buttons and menu items for the shown track
 * only; onStop saves the cache, unbinds and unregisters them. The service references are null
 * outside the bound window, so the methods below check them before use.
 */
package com.mivorio.dev603083.app646781;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev603083.app646781.AudioService.PlaybackState;
import com.mivorio.dev603083.app646781.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast24176_Episode extends MivorioActivity {

	/**
	 * Gates the download menu entries: when false, onPrepareOptionsMenu hides download, cancel and
	 * delete, and the context menu omits its download-and-play and download entries. Being static,
	 * it is shared by every instance of this screen.
	 */
	private static boolean cacheEnabled = true;
	/**
	 * Shared by all instances and consulted only by isParentReachable.
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

	/**
	 * Position of the parent Podcast24176 class inside the activity_000_classes array, found once
	 * in onCreate; stays -1 when no entry matches and is later passed to ActivityIdResolver in
	 * showTrack.
	 */
	int parentClassIndex = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * serviceBindRequested is set as soon as bindService is called, serviceBound only once
	 * onServiceConnected delivers the service. Together they stop onStart from binding twice, and
	 * onStop unbinds whenever a bind was requested, even before the connection arrived.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private AudioService audioService;
	/**
	 * Same requested/bound pairing as the audio service flags, for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private SeekBar seekBar;
	/**
	 * Flipped on every blink tick, so consecutive runs alternate the current-time label between
	 * visible and invisible.
	 */
	private boolean blinkVisible;
	private BlinkTask blinkTask;
	/**
	 * Index of the shown track in playlist; -1 means nothing is shown yet. Saved under "Track" and
	 * compared with audioService.currentTrack to decide whether the shown track is the one the
	 * service is playing.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item entirely.
	 */
	private boolean shareEnabled = false;

	/**
	 * Default mode for the play button and the context menu "play" entry; replaced from
	 * PodcastPreferences on every onStart, so a changed preference applies when the user returns.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;

	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private ProgressBar downloadProgress;

	/**
	 * Used only to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * ARGB white with alpha 0xDF (223 of 255, about 87% opaque); replaced by applyTint before any
	 * view is tinted.
	 */
	private int tintColor = 0xdfffffff;

	/**
	 * Kept as fields so setPlayingButtons can swap the same two listener instances onto
	 * buttonsView as playback starts and stops.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Plays the shown track using the preferred mode held in playMode.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playEpisode(playMode);
		}
	}

	/**
	 * Pauses only if the shown track is the one the service is playing; see pausePlayback.
	 */
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * A white swatch leaves the control and header backgrounds unchanged; any other swatch paints
	 * both. The tint is applied in either case, and a white tint is resolved from the toolbar
	 * theme by applyTint.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int tint) {
		if (swatch != Color.WHITE) {
			toolbarColor = swatch;
			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeaderLayout = findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null) {
				episodeHeaderLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyTint(tint);
	}

	/**
	 * White is treated as "use the theme": the toolbar_theme attribute is resolved and its color
	 * read. If the attribute resolves to 0 the previous tintColor is kept. SRC_IN makes the play
	 * and pause icons take the tint color while keeping their shapes.
	 */
	private void applyTint(int color) {
		if (color == Color.WHITE) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				tintColor = ThemeUtils.readColor(ThemeUtils.getTheme(this, themeId));
			}
		} else {
			tintColor = color;
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		textView = findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the fixed toolbar title before the track title is filled in by showTrack.
		setToolbarTitle(R.string.Podcast24176_activity_title);

		// Each run flips the current-time label between visible and invisible; startBlink posts
		// this runnable through the task's own handler and stopBlink removes it and forces the
		// label visible again.
		blinkTask = new BlinkTask(new Runnable() {
			@Override
			public void run() {
				if (timeCurrentText != null) {
					if (blinkVisible) {
						timeCurrentText.setVisibility(View.VISIBLE);
					} else {
						timeCurrentText.setVisibility(View.INVISIBLE);
					}

					blinkVisible = !blinkVisible;
				}
			}
		});

		// Registering the buttons for a context menu makes a long press open the playback menu
		// built in onCreateContextMenu; a short press uses the click listeners.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Runs a single pass: arrayResId starts as index 0, is then overwritten with the resource
		// id, which is nonzero, so the while condition fails after the first array is scanned.
		if (parentClassIndex == -1) {
			int[] classesArrayIds = new int[] {R.array.activity_000_classes};
			int arrayResId = 0;
			while ((arrayResId == 0) && (arrayResId < classesArrayIds.length)) {
				arrayResId = classesArrayIds[arrayResId];
				String[] classesArray = getResources().getStringArray(arrayResId);
				String packageName = getPackageName();
				String prefix = packageName + ".";
				// Each short class name is prefixed with the package name and compared with the
				// fully qualified parent name; the first match wins and stops the scan.
				for (int i = 0; i < classesArray.length; ++i) {
					String name = classesArray[i];
					name = prefix + name;
					if ("com.mivorio.dev603083.app646781.Podcast24176".equals(name)) {
						parentClassIndex = i;
						break;
					}
				}
			}
		}
		// Restores the shown index saved by onSaveInstanceState; onStart shows that track once the
		// playlist has been loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Otherwise the index comes from the TRACK_INDEX extra of the launching intent.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24176_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		LinearLayout adLayout;
		adLayout = findViewById(R.id.contentAdLayout);
		// Loads an ad into the content ad container.
		AdLoader.load(this, adLayout);

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// White means the theme's toolbar color is used until onToolbarSwatchReady supplies a
		// palette color.
		applyTint(Color.WHITE);
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null) {
				AudioItem audioItem = playlist.getTrack(trackIndex);
				// Remote items with no cached copy get download, cancel and stream entries; local,
				// downloaded or cached items get a plain play entry instead.
				if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
					if (cacheEnabled && isDownloadable(getCurrentUri())) {
						addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					String uri = getCurrentUri();
					boolean streamable = false;
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService.getStatus(uri);
						// Streaming is offered only when the cache has no active claim on the uri;
						// for example QUEUED or NONE allow it, while DOWNLOADING or PLAYING
						// suppress it.
						if (status != CacheStatus.STREAMING
							&& status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED)
						{
							streamable = true;
						}
					}
					if (streamable) {
						addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
					}
				} else {
					// Play is offered unless this exact track is the service's current track and
					// is playing.
					if (audioService != null) {
						if (!isShownTrackCurrent()
							|| !audioService.isPlaying())
						{
							addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
						}
					} else {
						if (!isShownTrackCurrent()
							|| !audioService.isPlaying())
						{
							addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				// Pause appears only while the shown track is the one playing.
				if (isShownTrackCurrent() && audioService != null) {
					if (audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					}
				}
				// Stop appears while the shown track is playing or paused in the service.
				if (isShownTrackCurrent() && audioService != null) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				// Rewind appears once the seek bar has moved past position 0.
				if (seekBar != null) {
					if (seekBar.getProgress() > 0) {
						addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
					}
				}
				// Delete appears whenever a cached copy of the shown uri exists, whether local or
				// remote.
				if (audioCacheService.isCached(getCurrentUri())) {
					addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Skips the add when an item with this id is already present, for example one added by the
	 * superclass call.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11: // download and play
				if (audioCacheService != null) {
					// The third argument matches the AUTOPLAY extra of the fallback intent: true
					// here, false for the plain download entry.
					audioCacheService.download(getCurrentUri(), false, true);
				} else {
					Intent intent = new Intent("com.mivorio.dev603083.app646781.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev603083.app646781.extra.AUTOPLAY", true);
					startService(intent);
				}
				return true;

			case 12: // download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev603083.app646781.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev603083.app646781.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case 13: // cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;

			case 14: // stream
				// Forces streaming regardless of the preferred play mode.
				playEpisode(PlaybackMode.STREAM);
				return true;

			case 15: // play
				playEpisode(playMode);
				return true;

			case 16: // pause
				// Re-checked because the service may have moved to another track since the menu
				// was built.
				if (isShownTrackCurrent()) {
					pausePlayback();
				}
				return true;

			case 17: // stop
				// Stop is sent only if the service is playing from this screen's playlist.
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev603083.app646781.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18: // rewind
				// Seeks the service to 0 and zeroes the stored progress of the playlist's current
				// item, which can differ from the shown track; the seek bar and label are reset
				// only when the shown track is that current one.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isShownTrackCurrent()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case 19: // delete download
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev603083.app646781.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playlistMatch = playlist.isSameAs(this.audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				visible = playlistMatch && currentIndex != -1 && (currentIndex != trackIndex);
			}
			gotoCurrentTrackItem.setVisible(visible);
		}
		if (cacheEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem audioItem = playlist.getTrack(trackIndex);
			boolean isRemote = audioItem != null && audioItem.isRemote();
			boolean isCached = audioCacheService.isCached(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(isRemote && !isCached && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				// Here cancel also shows for QUEUED, whereas updateDownloadMenuItems shows it only
				// for DOWNLOADING.
				cancelDownloadItem.setVisible(isRemote && !isCached && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(isRemote && isCached);
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {

			// Same download path as context entry 12: no autoplay.
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev603083.app646781.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev603083.app646781.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.delete: // delete_download
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev603083.app646781.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app646781.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			// Does nothing when the cache service is not bound.
			case R.id.cancel_download:

				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;

			case R.id.rewind: // rewind
				// Same rewind sequence as context entry 18.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isShownTrackCurrent()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case R.id.goto_current_track: // goto_current
				// Jumps to the playlist's current index, or explains by toast why there is none.
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.share: {
				// Builds "title (artist, album, date) uri" from whichever parts are present, with
				// the date shown abbreviated. For example artist "Ann", no album and an unparsable
				// date give "title (Ann) uri"; no artist, album or date give "title uri". Without
				// a playlist the activity title is used; with a playlist but no track at
				// trackIndex the text is empty.
				String contentTitle = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getTrack(trackIndex);
					if (audioItem != null) {
						contentTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean artistDefined = (artist != null && artist.length() > 0);
						boolean albumDefined = (album != null && album.length() > 0);
						boolean dateDefined = (date != null && date.length() > 0);
						if (artistDefined || albumDefined || dateDefined) {
							contentTitle = contentTitle + " (";
							if (artistDefined) {
								contentTitle = contentTitle + artist;
								if (albumDefined) {
									contentTitle = contentTitle + ", " + album;
								}
								if (dateDefined) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										contentTitle = contentTitle + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (albumDefined) {
								contentTitle = contentTitle + album;
								if (dateDefined) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										contentTitle = contentTitle + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (dateDefined) {
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									contentTitle = contentTitle + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							contentTitle = contentTitle + ")";
						}
						contentTitle = contentTitle + " ";
						contentTitle = contentTitle + audioItem.uri;
					}
				} else {
					contentTitle = title;
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The composed text is inserted into the listening_to string resource and sent as
				// plain text through the system share chooser.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, contentTitle));
				startActivity(intent);
			}
			return true;

			case R.id.stop:

				// Stop is sent only if the service is playing from this screen's playlist.
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev603083.app646781.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * True when the service is bound and holds a playlist that isSameAs this screen's, regardless
	 * of which track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSameAs(this.audioService.getPlaylist()));
	}

	/**
	 * False when the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
		}
		return false;
	}

	/**
	 * True for any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, PAUSED,
	 * CANCELLED or ERROR allow a new download; false when the cache service is unbound.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(uri);
			return (status != CacheStatus.QUEUED
				&& status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING);
		}
		return false;
	}

	/**
	 * Same playlist check as isPlaylistActive plus the service's current track equal to
	 * trackIndex.
	 */
	private boolean isShownTrackCurrent() {
		return (audioService != null && playlist != null && playlist.isSameAs(this.audioService.getPlaylist())
				&& this.audioService.currentTrack == trackIndex);
	}

	private void playEpisode(PlaybackMode mode) {

		// Decision order: local or downloaded items play directly. Remote items play from the
		// cache if cached. Otherwise they stream in STREAM mode or when stream-only, or are
		// queued for download with autoplay in any other mode.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Hands this screen's playlist to the service and marks the player type as 2 before
			// any PLAY intent, so the service's playlist is the one trackIndex refers to.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getTrack(trackIndex);
			if (item != null) {
				// A track that is neither local, downloaded nor remote falls through without any
				// action.
				if ((!item.isLocalFile())
					&& (!item.isDownloaded()))
				{
					if (item.isRemote())
					{
						if (audioCacheService != null) {
							if (audioCacheService.isCached(item.uri)) {
								Intent intent = new Intent("com.mivorio.dev603083.app646781.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev603083.app646781.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev603083.app646781.extra.PLAYER_TYPE", 2);
								// Starts from the seek bar position, which is also stored as the
								// cache's progress for the uri.
								int seekTo = getSeekPosition();
								intent.putExtra("com.mivorio.dev603083.app646781.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(item.uri, seekTo);

								// Shows STREAMING if the service is already streaming this same
								// file, otherwise PLAYING.
								if (audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()) {
									setStatusText(CacheStatus.STREAMING);
								} else {
									setStatusText(CacheStatus.PLAYING);
								}
								startAudioService(intent);
							} else {
								if (mode == PlaybackMode.STREAM || item.isStreamOnly()) {
									Intent intent = new Intent("com.mivorio.dev603083.app646781.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.mivorio.dev603083.app646781.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev603083.app646781.extra.PLAYER_TYPE", 2);
									int seekTo = getSeekPosition();
									intent.putExtra("com.mivorio.dev603083.app646781.extra.SEEK_TO", seekTo);
									audioCacheService.setProgress(item.uri, seekTo);

									// The label is chosen the other way round: PLAYING when the
									// service already has this file cached, otherwise STREAMING.
									if (audioService != null 
										&& isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isCached()) {
										setStatusText(CacheStatus.PLAYING);
									} else {
										setStatusText(CacheStatus.STREAMING);
									}
									startAudioService(intent);
								} else { // download
									// Stores the seek position for the uri, then queues a download
									// with autoplay; a false return from download is reported by
									// toast, as is an unavailable network.
									if (isDownloadable(item.uri)) {
										String uri = item.uri;
										if (uri != null && uri.length() > 0) {
											if (NetworkChecker.isAvailable()) {
												audioCacheService.setProgress(item.uri, getSeekPosition());
												if (!audioCacheService.download(uri, false, true)) {
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											} else {
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}

						} else {
							// Remote playback needs the cache service, so an unbound cache only
							// produces an error toast.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// local file playback
					Intent intent = new Intent("com.mivorio.dev603083.app646781.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev603083.app646781.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev603083.app646781.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev603083.app646781.extra.SEEK_TO", seekTo);
					// Progress is recorded only when the cache service is bound; the PLAY intent
					// is sent either way.
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekTo);
					}
					setStatusText(CacheStatus.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

	private void pausePlayback() {
		// Acts only when the shown track is the service's current track; it records PAUSED in the
		// cache for the uri and then sends PAUSE to the service.
		if (audioService != null && playlist != null
				&& playlist.isSameAs(this.audioService.getPlaylist())
				&& this.audioService.currentTrack == trackIndex)
		{
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev603083.app646781.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);

		}
	}

	/**
	 * Returns 0 when the seek bar view cannot be found.
	 */
	private int getSeekPosition() {
		int seekTo = 0;
		if (getSeekBar() != null) {
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}

	private String getCurrentUri() {
		// Without a playlist or a shown track this returns "". Callers compare it against
		// non-empty uris only, so "" never matches.
		return (playlist != null && playlist.isValidIndex(trackIndex)) ? playlist.getTrack(trackIndex).uri : "";
	}

	/**
	 * Null and empty paths never match, which filters service broadcasts down to the shown track.
	 */
	private boolean isCurrentFile(String fullPath) {
		return(fullPath != null
				&& fullPath.length() > 0
				&& fullPath.equals(getCurrentUri()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate, onRestoreInstanceState,
		// and onPostCreate if the process is killed and restarted by the run time.
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Reuses this screen for a new launch: the playlist is refreshed from the manager when one
		// exists, and an index of -1 keeps the track already shown.
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast24176_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The playlist survives stop and start; it is loaded from the manager only when none is
		// held yet.
		if (playlist == null) {
			playlist = Podcast24176_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The bind intent carries the START action and player type 2; the flags prevent a second
		// bind while one is pending or active.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev603083.app646781.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev603083.app646781.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev603083.app646781.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only if not already registered; onStop nulls them so the next
		// onStart registers fresh ones.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app646781.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev603083.app646781.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev603083.app646781.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev603083.app646781.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev603083.app646781.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app646781.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev603083.app646781.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev603083.app646781.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev603083.app646781.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app646781.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev603083.app646781.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// When the service is not yet bound this only looks up the seek bar;
		// audioServiceConnection calls it again once the service arrives.
		updatePlaybackUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast24176_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev603083.app646781.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev603083.app646781.extra.FILENAME", "Podcast24176_cache.dat");
			startService(intent);
		}

		// Unbinds whenever a bind was requested, even if onServiceConnected never ran.
		if (serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBindRequested) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Same array scanned in onCreate to find parentClassIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Lazy lookup; onStop clears seekBar, so the next call finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	/**
	 * Uses the cache's status unless it is NONE or the cache is unbound; for example an unbound
	 * cache with default PLAYING yields PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String uri, CacheStatus defaultStatus) {
		CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
		return (status == CacheStatus.NONE ? defaultStatus : status);
	}

	/**
	 * Starts the service with the intent and, if not yet bound, also binds with the same intent so
	 * onServiceConnected refreshes the UI; when already bound the UI is refreshed at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// The binder exposes the service through serviceRef; a null result leaves this screen
		// unbound. The connection then reconciles playlists: if the service holds this same
		// playlist its instance is adopted; a different playlist is replaced only when the service
		// is not preparing, playing or paused; an empty one is replaced outright.
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService != null) {
				serviceBound = true;
				updatePlaybackUi();
				if (playlist != null) {
					Playlist otherList = audioService.getPlaylist();
					boolean serviceHasTracks = (otherList != null && otherList.getTrackCount() != 0);
					if (serviceHasTracks) {
						if (playlist.isSameAs(otherList)) {
							// Adopting the service's instance makes the current index and player
							// state come from the playlist the service actually uses.
							playlist = otherList;
						} else {
							boolean inactive = otherList.playerState != PlaybackState.Preparing
								&& otherList.playerState != PlaybackState.Playing
								&& otherList.playerState != PlaybackState.Paused;
							if (inactive) {
								// if not playing, then reset playlist
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Recomputes menu visibility now that the service and playlist are known, then
					// resumes blinking if the shown track is the service's paused current item.
					supportInvalidateOptionsMenu();
					if (audioService != null) {
						if (playlist.getCurrentIndex() == trackIndex 
							&& audioService.playbackState == PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null && item.matches(audioService.getCurrentItem())) {
								startBlink();
							}
						}
					}
				} else {
					// With no playlist of its own, the screen adopts the service's playlist only
					// when it uses player type 2 and names this class, either exactly or by
					// containing its fragment, and then shows its current track.
					Playlist otherList = audioService.getPlaylist();
					if (otherList != null && otherList.getTrackCount() > 0 && audioService.getPlayerType() == 2) {
						String className = Podcast24176_Episode.this.getClass().getName();
						if (className.equals(otherList.className) || className.contains(otherList.classNameFragment)) {
							playlist = otherList;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		@Override public void onServiceDisconnected(ComponentName name) {
			// serviceBindRequested stays true here, so onStart does not rebind and onStop still
			// unbinds.
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		// Selects this screen's cache file, shows the cached status of the shown track, and
		// restores stored progress unless the service is playing that very track, whose live
		// position takes precedence; the download menu items are then refreshed.
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.setActiveFile("Podcast24176_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getTrack(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						if (audioService != null) {
							boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist()) 
								&& audioService.currentTrack == trackIndex;
							if (!playlistMatch) {
								updateProgressFromCache(item.uri);
							}
						} else {
							updateProgressFromCache(item.uri);
						}

					}
					updateDownloadMenuItems();
				}
			}
		}
		@Override public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * STATE_CHANGED acts only when the player type is 2, the shown track is the playlist's
		 * current one and the broadcast item matches it; any other state broadcast resets this
		 * screen's progress, buttons and blink. PlaybackState.valueOf throws on a null or unknown
		 * state name.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app646781.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev603083.app646781.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev603083.app646781.extra.CURRENT_ITEM");

				if (playerType == 2 && playlist != null && currentItem != null) {
					if (playlist.getCurrentIndex() == trackIndex
						&& currentItem.matches(playlist.getCurrentItem())) {
						PlaybackState playbackState = PlaybackState.valueOf(state);
						// Pause is shown only in the Playing state; every other state shows play.
						setPlayingButtons(playbackState == PlaybackState.Playing);
						if (playbackState == PlaybackState.Playing) {
							updatePlaybackUi();
							stopBlink();
							setStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
						} else if (playbackState == PlaybackState.Paused) {
							startBlink();
							setStatusText(CacheStatus.PAUSED);
						} else if (playbackState == PlaybackState.Stopped) {
							resetProgress();
							stopBlink();
							setStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
						} else if (playbackState == PlaybackState.Preparing) {
							stopBlink();
							if (playlist != null) {
								AudioItem item = playlist.getTrack(trackIndex);
								if (item != null) {
									if (item.isRemote()) {
										boolean isCached = audioCacheService != null && audioCacheService.isCached(item.uri);
										if (!isCached) {
											setStatusMessage(getString(R.string.buffering));
										}
									}
								}
							}
						}
						if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
							updateCurrentTrackMenuItem();
						}
					} else {
						// Another track or player is active, so this screen returns to its idle
						// look.
						resetProgress();
						setPlayingButtons(false);
						stopBlink();
					}
				} else {
					resetProgress();
					setPlayingButtons(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev603083.app646781.broadcast.POSITION_CHANGED".equals(action)) {
				// Updates the seek bar and label for the shown track's file and stores the
				// position in the cache, so it is restored the next time this track is shown.
				String fullPath = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FILE");
				if (isCurrentFile(fullPath)) {
					int progress = intent.getIntExtra("com.mivorio.dev603083.app646781.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fullPath, progress);
					}
				}
			} else if ("com.mivorio.dev603083.app646781.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// the now-playing text is not shown on this screen
			} else if ("com.mivorio.dev603083.app646781.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track; the same index is ignored.
				int index = intent.getIntExtra("com.mivorio.dev603083.app646781.extra.TRACK_INDEX", -1);
				if (index != trackIndex) {
					showTrack(index);
				}
			} else if ("com.mivorio.dev603083.app646781.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Handles downloader broadcasts for the shown uri only. With a known total the text shows
		 * "x of y" and the progress bar is scaled by toProgressValue; the bar hides once current
		 * reaches max, for example when progress equals the total. An unknown total of 0 shows
		 * only the byte count.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app646781.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev603083.app646781.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("com.mivorio.dev603083.app646781.extra.TOTAL_BYTES", 0);
					if (totalSize > 0) {
						setStatusMessage(
							TimeFormatter.formatProgress(
								context,
								progress,
								totalSize,
								context.getString(R.string.downloading_x_of_y_bytesize)
							)
						);

						int currentValue = TimeFormatter.toProgressValue(progress);
						int maxValue = TimeFormatter.toProgressValue(totalSize);
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxValue);
							downloadProgress.setProgress(currentValue);
							downloadProgress.setVisibility(currentValue < maxValue ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(
						TimeFormatter.formatBytes(
							context,
								progress,
								context.getString(R.string.downloading_x_bytesize)
							)
						);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev603083.app646781.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusText(CacheStatus.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev603083.app646781.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.ERROR_MESSAGE");
					// A supplied error message is shown in full; otherwise the generic ERROR label
					// is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * LOADED reacts only to this screen's cache file; the other actions react only to the
		 * shown uri.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app646781.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FILENAME");
				if (filename != null && filename.equals("Podcast24176_cache.dat")) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev603083.app646781.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev603083.app646781.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev603083.app646781.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI");
				if (uri != null && uri.length() > 0
					&& uri.equals(getCurrentUri())) {
					if (downloadProgress == null) {
						downloadProgress = findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
					// With autoplay the item is marked PLAYING in the cache, together with the
					// service's position when one is available, and a PLAY intent for the shown
					// track is sent. Unlike playEpisode, this intent carries no SEEK_TO extra.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev603083.app646781.extra.AUTOPLAY", false);
					if (autoPlay) {
						Intent playIntent = new Intent("com.mivorio.dev603083.app646781.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusText(CacheStatus.PLAYING);
						if (uri != null && audioCacheService != null && playlist != null) {
							// -1 stands for "no service", in which case only the status is stored.
							int progress = (audioService != null) ? audioService.getPosition() : -1;
							if (progress != -1) {
								audioCacheService.setProgressStatus(uri, progress, CacheStatus.PLAYING);
							} else {
								audioCacheService.setStatus(uri, CacheStatus.PLAYING);
							}
						}
						playIntent.putExtra("com.mivorio.dev603083.app646781.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev603083.app646781.extra.PLAYER_TYPE", 2);
						startAudioService(playIntent);
					} else {
						// Without autoplay the item is recorded as DOWNLOADED, with the service
						// position when available.
						setStatusText(CacheStatus.DOWNLOADED);
						if (uri != null && audioCacheService != null && playlist != null) {
							int progress = (audioService != null) ? audioService.getPosition() : -1;
							if (progress != -1) {
								audioCacheService.setProgressStatus(uri, progress, CacheStatus.DOWNLOADED);
							} else {
								audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev603083.app646781.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// The deleted message stays for 4500 ms; the posted runnable then restores the
					// label from the service state or, failing that, the cache status, and
					// refreshes the download menu.
					setStatusMessage(context.getString(R.string.status_deleted));
					
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheStatus.PAUSED);
									} else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentUri()));
										}
									}
								} else {
									if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentUri()));
									}
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast24176_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev603083.app646781.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusText(CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev603083.app646781.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// A supplied error message is shown in full; otherwise the generic ERROR
						// label is used.
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev603083.app646781.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the uri in the FILE extra rather than FROM_URI;
				// CacheStatus.valueOf throws on an unknown status name.
				String uri = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String statusName = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.STATUS");
					if (statusName != null) {
						CacheStatus cacheStatus = CacheStatus.valueOf(statusName);
						setStatusText(cacheStatus);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * The current-time label is looked up lazily and cached; stopBlink relies on this field being
	 * set.
	 */
	private void setCurrentTimeText(String timeStr) {
		if (timeCurrentText == null) {
			timeCurrentText = findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(timeStr);
		}
	}

	private void setTotalTimeText(String timeStr) {
		if (timeTotalText == null) {
			timeTotalText = findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(timeStr);
		}
	}

	private void setStatusMessage(String statusStr) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusStr);
		}
	}

	/**
	 * STOPPED and READY blank the label; every other status shows its own localized label.
	 */
	private void setStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void updateStatus(String uri) {
		// Does nothing while the cache service is unbound.
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(uri));
		}
	}

	private void updateCurrentTrackMenuItem() {
		// Visible when the service plays this playlist and its current index differs from the
		// shown track; the menu is invalidated only when visibility actually changes, and
		// onPrepareOptionsMenu then recomputes it.
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean goVisible = (audioService != null && trackIndex != -1
				&& isPlaylistActive()
				&& !(playlist != null && playlist.getCurrentIndex() == trackIndex));
			if (visible != goVisible) {
				gotoCurrentTrackItem.setVisible(goVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateProgressFromCache(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			// Only positive stored progress is applied; 0 leaves the seek bar as it is.
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

	private void updatePlaybackUi() {
		// Always looks the seek bar up again and does nothing further until the audio service is
		// bound.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean currentTrack = false;
			if(playlist != null 
				&& playlist.isSameAs(audioService.getPlaylist()) 
				&& audioService.currentTrack == trackIndex) {
				currentTrack = true;
			}

			// For the current track with a known duration the live service position and duration
			// are shown, and the one-second progressUpdater is started while playing; otherwise
			// the cache's stored progress for the shown track is used.
			if (audioService.hasDuration() && currentTrack) {
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatTime(duration));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getTrack(trackIndex);
				}
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// Reinstalled on each call. A user drag seeks the service only when the shown track is
			// current, but always updates the label and the stored cache progress, so a later play
			// starts from the dragged position.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean currentTrack = (playlist != null 
							&& playlist.isSameAs(audioService.getPlaylist()) 
							&& audioService.currentTrack == trackIndex);
						if(currentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Pause is shown only when the service is playing this very track.
			boolean localPlaying = false;
			if (audioService.isPlaying() && currentTrack) {
				localPlaying = true;
			}
			setPlayingButtons(localPlaying);

		}
	}

	private void setPlayingButtons(boolean playing) {
		// Lazy lookups because this can run from receivers or connections before onCreate's
		// references are usable. buttonsView gets whichever listener matches the opposite action
		// of the current state.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself every 1000 ms while playing; in the paused state it makes one last
		// update and stops. Positions update the UI only for the shown track.
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean currentTrack = false;
				if (playlist != null 
					&& playlist.isSameAs(audioService.getPlaylist()) 
					&& audioService.currentTrack == trackIndex) {
					currentTrack = true;
				}

				if (currentTrack) {
					int progress = audioService.getPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	// Starts blinking the current time while playback is paused.
	private void startBlink() {
		// The running flag keeps a second call from posting a duplicate callback.
		if (blinkTask != null) {
			if (!blinkTask.running) {
				blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.delay);
				blinkTask.running = true;
			}
		}
	}

	private void stopBlink() {
		// Does nothing until the current-time label has been looked up; when it runs, it cancels
		// pending blinks and leaves the label visible.
		if (blinkTask != null && timeCurrentText != null) {
			blinkTask.handler.removeCallbacks(blinkTask.runnable);
			blinkTask.running = false;
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// Zeroes both the seek bar and the current-time label.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateDownloadMenuItems() {
		// Mirrors the visibility rules of onPrepareOptionsMenu but invalidates the menu only when
		// something changed. Cancel here requires DOWNLOADING, not QUEUED. Without a bound cache
		// or a playlist all three items are hidden.
		if (audioCacheService != null && playlist != null) {
			boolean changed = false;
			String uri = getCurrentUri();
			AudioItem audioItem = playlist.getTrack(trackIndex);
			boolean isRemote = audioItem != null && audioItem.isRemote();
			boolean isCached = audioCacheService.isCached(uri);
			if (downloadItem != null) {
				boolean downloadVisible = downloadItem.isVisible();
				boolean showDownload = isRemote && !isCached && isDownloadable(uri);
				if (downloadVisible != showDownload) {
					downloadItem.setVisible(showDownload);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean cancelVisible = cancelDownloadItem.isVisible();
				boolean showCancel = isRemote && !isCached
					&& audioCacheService != null
					&& audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
				if (cancelVisible != showCancel) {
					cancelDownloadItem.setVisible(showCancel);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean deleteVisible = deleteItem.isVisible();
				boolean showDelete = isRemote && audioCacheService.isCached(getCurrentUri());
				if (deleteVisible != showDelete) {
					deleteItem.setVisible(showDelete);
					changed = true;
				}
			}

			if (changed) {
				supportInvalidateOptionsMenu();
			}
		} else {
			boolean changed = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
			if (changed) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void showTrack(int index) {
		// Indices with no track in the playlist are ignored and leave trackIndex unchanged. A
		// parsable date becomes a relative, abbreviated time span; an unparsable one is shown raw.
		if (playlist != null) {
			AudioItem item = playlist.getTrack(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String subtitle = "";
				String description = item.description;
				String artist = "";
				String date = item.date;

				if (date != null && date.length() > 0) {
					Date parsedDate = DateParser.parse(date);
					Date now = new Date();
					if (parsedDate != null) {
						subtitle = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						subtitle = item.date;
					}
				}

				TextView titleText = findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position is shown 1-based: trackIndex 0 in a 12-track playlist passes 1
					// and 12 to the x_of_y format.
					String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.getTrackCount());
					if (trackText != null) {
						trackText.setText(trackStr);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}

				TextView subtitleText = findViewById(R.id.date_text);
				if (subtitle != null && subtitle.length() > 0) {
					if (subtitleText != null) {
						subtitleText.setText(subtitle);
						subtitleText.setVisibility(View.VISIBLE);
					}
				} else if (subtitleText != null) {
					subtitleText.setVisibility(View.GONE);
				}

				TextView descriptionText = findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}

				// artist is always empty here, so the artist heading, divider and text are always
				// hidden.
				boolean artistDefined = (artist != null && artist.length() > 0);
				TextView artistHeading = findViewById(R.id.artist_heading);
				View artistDivider = findViewById(R.id.artist_line);
				TextView artistText = findViewById(R.id.artist_text);
				if (artistDefined) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistDivider != null) artistDivider.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				
				// Restores the cached status and stored progress before the service state is
				// applied below, which can override both.
				updateStatus(item.uri);
				updateProgressFromCache(item.uri);

				// item.duration is multiplied by 1000 for the seek bar max, so 90 becomes 90000; a
				// duration of 0 leaves the previous max and total time unchanged.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				updateCurrentTrackMenuItem();
				updateDownloadMenuItems();

				// Brings buttons, blink and status in line with the service's player state, using
				// the same per-state handling as the STATE_CHANGED broadcast.
				if (audioService != null) {
					setPlayingButtons(audioService.isPlaying());
					PlaybackState state = audioService.getPlayerState();
					if (state == PlaybackState.Playing) {
						updatePlaybackUi();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
					} else if (state == PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheStatus.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem shownItem = playlist.getTrack(trackIndex);
							if (shownItem != null && shownItem.isRemote()) {
								boolean isCached = (audioCacheService != null && audioCacheService.isCached(shownItem.uri));
								if (!isCached) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}

				String menuTitle = "Podcast (" + ActivityIdResolver.getName(this, parentClassIndex) + ")";
			}
		}
	}

}
