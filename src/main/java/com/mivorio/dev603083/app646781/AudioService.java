/*
 * Plays one playlist track or requested url at a time through a lazily created AudioPlayer. It is
 * driven by start intents, by AudioPlayer, by AudioFocusHelper and by the bound episode cache
 * service. Requests move playbackState among Stopped, Preparing, Playing and Paused. Every change
 * goes through setPlaybackState, which mirrors it into the playlist and the cache status and
 * broadcasts it. Loading is asynchronous: playItem sets the source and calls prepareAsync,
 * onPrepared marks Playing, and startMediaPlayer starts the player as the focus allows.
 * pendingSeek and resumeOnFocusGain carry requests across these steps, and relaxResources and
 * giveUpAudioFocus undo what playback took.
 */
package com.mivorio.dev603083.app646781;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.mivorio.dev603083.app646781.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * The player service. Screens bind it (ServiceBinder), hand it their playlist and send it
 * intents: START, PLAY (extras TRACK_INDEX, SEEK_TO, PLAYER_TYPE), PAUSE, STOP, SKIP, PREVIOUS,
 * REWIND, URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED. A track whose file the episode cache holds
 * plays from that file, any other remote track is streamed. While it plays the service holds the
 * audio focus and a foreground notification with the now-playing text. It tells the screens what
 * it does by the broadcasts STATE_CHANGED (extras STATE, PLAYER_TYPE, CURRENT_ITEM),
 * POSITION_CHANGED (FILE, SEEK_POSITION), TRACK_CHANGED (TRACK_INDEX), NOW_PLAYING_TEXT_CHANGED
 * and ERROR (ERROR_MESSAGE).
 *
 * SoundboardService plays short sounds through this class: it has its own actions (the get*Action
 * methods) and overrides the hooks (getNotificationId, getStreamType, tryToGetAudioFocus and the
 * on* and update* methods) that the podcast player fills in here.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	static final String EXTRA_TRACK_INDEX = "com.mivorio.dev603083.app646781.extra.TRACK_INDEX";
	static final String EXTRA_SEEK_TO = "com.mivorio.dev603083.app646781.extra.SEEK_TO";
	static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev603083.app646781.extra.PLAYER_TYPE";

	/**
	 * The volume while another app holds the focus but lets this one go on quietly.
	 */
	private static final float DUCK_VOLUME = 0.1f;
	private static final String NOTIFICATION_CHANNEL = "audio";

	/**
	 * Created on the first playItem and dropped by relaxResources. It is non-null while the state
	 * is Preparing, Playing or Paused.
	 */
	AudioPlayer player;
	PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * Only tryToGetAudioFocus and onGainedAudioFocus set Focused.
	 */
	AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
	AudioFocusHelper focusHelper;
	/**
	 * The kind of screen that put the service to use (2: the podcast screens). A PLAYER_TYPE extra
	 * sets it too; it goes out with every state change.
	 */
	int playerType;
	/**
	 * The playlist index of the track in the player; -1 for none, or for a url played on request.
	 */
	int currentTrack = -1;
	private Playlist playlist;
	/**
	 * Null until the first playItem; getCurrentItem hides that behind the empty item.
	 */
	private AudioItem currentItem;
	private boolean active;
	/**
	 * Set by a pause that a short loss of the audio focus forced: playback goes on when the focus
	 * comes back. A pause the user asked for clears it.
	 */
	private boolean resumeOnFocusGain;
	/**
	 * Where the next start of the player seeks to, in milliseconds; -1 for nowhere.
	 */
	private int pendingSeek = -1;
	private String nowPlayingText = "";
	private String notificationText = "";
	private boolean foreground;
	/**
	 * Null until the bind from onCreate connects, and null again after a disconnect, so each use
	 * checks it.
	 */
	private AudioCacheService cacheService;

	/**
	 * Only a ServiceBinder is unwrapped, and the service it refers to is cast to
	 * AudioCacheService.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof ServiceBinder) {
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new AudioFocusHelper(getApplicationContext(), this);
		nowPlayingText = getString(R.string.no_track);
		// The episode cache tells which tracks can play from a downloaded file.
		Intent cacheIntent = new Intent("com.mivorio.dev603083.app646781.AudioCache.action.START", null, this, AudioCacheService.class);
		// BIND_AUTO_CREATE starts the cache service if needed. The connection arrives later, so
		// tracks played before it connects do not count as cached.
		bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		relaxResources();
		giveUpAudioFocus();
		// This undoes the binding from onCreate; without unbindService the connection would leak.
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// These action strings must stay equal to those returned by the get*Action methods
			// below.
			if ("com.mivorio.dev603083.app646781.audio.action.START".equals(action)) {
				// START only records the player type, keeping the old one when the extra is
				// absent. Nothing plays.
				playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			} else if ("com.mivorio.dev603083.app646781.audio.action.PLAY".equals(action)) {
				processPlayRequest(intent);
			} else if ("com.mivorio.dev603083.app646781.audio.action.PAUSE".equals(action)) {
				processPauseRequest(true);
			} else if ("com.mivorio.dev603083.app646781.audio.action.SKIP".equals(action)) {
				processSkipRequest();
			} else if ("com.mivorio.dev603083.app646781.audio.action.PREVIOUS".equals(action)) {
				processPreviousRequest();
			} else if ("com.mivorio.dev603083.app646781.audio.action.STOP".equals(action)) {
				processStopRequest();
			} else if ("com.mivorio.dev603083.app646781.audio.action.REWIND".equals(action)) {
				processRewindRequest();
			} else if ("com.mivorio.dev603083.app646781.audio.action.URL".equals(action)) {
				processUrlRequest(intent);
			} else if ("com.mivorio.dev603083.app646781.audio.action.PAUSE_IF_PLAYING".equals(action)) {
				processPauseIfPlayingRequest();
			} else if ("com.mivorio.dev603083.app646781.audio.action.PLAY_IF_PAUSED".equals(action)) {
				processPlayIfPausedRequest(intent);
			}
		}
		// START_NOT_STICKY: after being killed, the service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder holding this service, which callers reach through
		// serviceRef.
		return new ServiceBinder<AudioService>(this);
	}

	public String getPlayAction() {
		return "com.mivorio.dev603083.app646781.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev603083.app646781.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev603083.app646781.audio.action.STOP";
	}

	public String getSkipAction() {
		return "com.mivorio.dev603083.app646781.audio.action.SKIP";
	}

	public String getPreviousAction() {
		return "com.mivorio.dev603083.app646781.audio.action.PREVIOUS";
	}

	public String getRewindAction() {
		return "com.mivorio.dev603083.app646781.audio.action.REWIND";
	}

	/**
	 * Plays the playlist's track at TRACK_INDEX when the player holds another one, or is stopped;
	 * without an index it plays the playlist's current track (the first when none). A paused track
	 * goes on. SEEK_TO (milliseconds) is where the track starts or goes on. A track
	 * already playing or preparing is left as it is.
	 */
	void processPlayRequest(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
		tryToGetAudioFocus();
		// inPlayer means the index is already current and the playlist's track at that index is
		// the item in the player. It is false when the playlist has been replaced since.
		boolean inPlayer = index == currentTrack && playlist != null && getCurrentItem().matches(playlist.getTrack(index));
		// For example, with track 3 paused, PLAY with TRACK_INDEX 5 loads track 5. PLAY with
		// TRACK_INDEX 3 falls to the Paused branch and resumes, seeking to SEEK_TO if given. With
		// track 3 playing, the same request does nothing.
		if (index != -1 && (!inPlayer || playbackState == PlaybackState.Stopped)) {
			playTrack(index, seekTo);
		} else if (playbackState == PlaybackState.Stopped) {
			int current = playlist != null ? playlist.getCurrentIndex() : -1;
			// A playlist with no current index starts at 0. Without a playlist, playTrack does
			// nothing.
			playTrack(current != -1 ? current : 0, seekTo);
		} else if (playbackState == PlaybackState.Paused) {
			// The seek waits for onPlaybackStarted, which runs only once the player actually
			// starts, so it stays pending while the focus is missing.
			pendingSeek = seekTo;
			resumePlayback();
		}
	}

	/**
	 * userRequest is true for a pause asked for by an intent, which lasts until the next play
	 * request; false for one that a short loss of the audio focus forces, which ends when the
	 * focus comes back.
	 */
	void processPauseRequest(boolean userRequest) {
		if (playbackState == PlaybackState.Playing) {
			resumeOnFocusGain = !userRequest;
			// Without focus, startMediaPlayer leaves the player paused even in the Playing state,
			// so pause is called only while the player actually runs.
			if (player.isPlaying()) {
				player.pause();
			}
			setPlaybackState(PlaybackState.Paused);
			// true also removes the notification. setNotificationText then stops updating it until
			// startForeground runs again.
			stopForeground(true);
			foreground = false;
			onPlaybackPaused();
		}
	}

	/**
	 * Plays the playlist's next track; past the last one only when it repeats all tracks.
	 */
	void processSkipRequest() {
		if (playlist != null) {
			tryToGetAudioFocus();
			// MANUAL tells the playlist the user asked, as opposed to COMPLETION when a track
			// ends. A result of -1 leaves playback as it is.
			int next = playlist.next(Playlist.NextTrigger.MANUAL);
			if (next != -1) {
				playTrack(next, -1);
			}
		}
	}

	/**
	 * Plays the playlist's previous track; before the first one only when it repeats all tracks.
	 */
	void processPreviousRequest() {
		if (playlist != null) {
			tryToGetAudioFocus();
			int previous = playlist.previous();
			if (previous != -1) {
				playTrack(previous, -1);
			}
		}
	}

	/**
	 * Releases the player, the focus and the notification and ends the service once no screen is
	 * bound. The current track stays current, so a play request starts it again.
	 */
	void processStopRequest() {
		resumeOnFocusGain = false;
		// A seek from an earlier request must not apply to whatever starts next.
		pendingSeek = -1;
		setPlaybackState(PlaybackState.Stopped);
		relaxResources();
		giveUpAudioFocus();
		onPlaybackStopped();
		stopSelf();
	}

	/**
	 * Back to the start of the track in the player.
	 */
	void processRewindRequest() {
		if ((playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
				&& player.supports(AudioPlayer.Capability.SEEK_TO)) {
			// The state check comes first because the player is null when Stopped. Seeking also
			// needs a prepared source with a length.
			player.seekTo(0);
		}
	}

	/**
	 * Plays the url in the intent's data, outside the playlist.
	 */
	void processUrlRequest(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			tryToGetAudioFocus();
			AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
			builder.uri = uri.toString();
			builder.title = uri.toString();
			// -1 marks a track outside the playlist. onPlaybackCompleted then does not advance the
			// playlist, and TRACK_CHANGED carries -1.
			currentTrack = -1;
			playItem(builder.build(), -1);
		}
	}

	void processPauseIfPlayingRequest() {
		if (playbackState == PlaybackState.Playing) {
			processPauseRequest(true);
		}
	}

	void processPlayIfPausedRequest(Intent intent) {
		if (playbackState == PlaybackState.Paused) {
			// Only a paused player reacts, so a stopped or playing one ignores this request,
			// unlike a plain PLAY.
			processPlayRequest(intent);
		}
	}

	/**
	 * Makes the track at index current and starts it, seekTo milliseconds in (from the start when
	 * negative). Nothing happens for an index outside the playlist.
	 */
	private void playTrack(int index, int seekTo) {
		AudioItem item = playlist != null ? playlist.getTrack(index) : null;
		if (item != null) {
			// The current index moves before loading, so the new track stays current even when its
			// load fails.
			playlist.setCurrentIndex(index);
			currentTrack = index;
			playItem(item, seekTo);
		}
	}

	/**
	 * Loads the item into the player: an asset from the playlist's asset folder, a track the cache
	 * holds from its file, anything else from its uri. onPrepared starts it.
	 */
	private void playItem(AudioItem item, int seekTo) {
		if (currentItem != null && !currentItem.matches(item)) {
			// The track being replaced gets STOPPED in the cache. Playing the same uri again keeps
			// its status.
			setCacheStatus(currentItem, CacheStatus.STOPPED);
		}
		currentItem = item;
		pendingSeek = seekTo;
		resumeOnFocusGain = false;
		// Playing from the cache needs three things: the cache service bound, the uri marked
		// cached, and the file still present at its target path. An asset never plays from the
		// cache.
		item.cached = !item.isAsset() && cacheService != null && cacheService.isCached(item.uri)
				&& new File(cacheService.getTargetPath(item.uri)).exists();
		// For example, a remote uri not yet downloaded is streamed. Once cached, it plays from the
		// file and streaming is false.
		item.streaming = !item.cached && item.isRemote();
		if (player == null) {
			player = new AudioPlayer(this, this);
		}
		String source = item.cached ? cacheService.getTargetPath(item.uri) : item.uri;
		try {
			if (item.isAsset()) {
				String folder = playlist != null ? playlist.assetFolder : null;
				// With asset folder music and uri a.mp3, the asset opened is music/a.mp3. With no
				// folder, it is a.mp3 itself.
				source = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
				player.setDataSource(getAssets().openFd(source));
			} else {
				player.setDataSource(source);
			}
		} catch (IOException e) {
			// A source that cannot be set stops everything. The error broadcast comes after, so
			// screens see Stopped first.
			processStopRequest();
			broadcastError(getString(R.string.audio_error_playing, getCurrentTitle()));
			return;
		}
		// Preparing is broadcast before the source is announced and the notification goes up.
		// setPlaybackState leaves the cache status alone in this state.
		setPlaybackState(PlaybackState.Preparing);
		onStreamChanged(source);
		setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_loading) + ")");
		// Foreground starts during loading, so the notification shows the loading text while
		// prepareAsync works.
		setUpAsForeground();
		player.prepareAsync();
	}

	private void resumePlayback() {
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startMediaPlayer();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// start playback
		setPlaybackState(PlaybackState.Playing);
		updateTrackInfo(getCurrentTitle(), player.getDuration());
		setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		// Playing is set even when startMediaPlayer then holds back for lack of focus. The player
		// starts when onGainedAudioFocus calls startMediaPlayer again.
		startMediaPlayer();
	}

	/**
	 * Starts the prepared player, or lets it go on, as the audio focus allows: not at all without
	 * the focus (it starts when the focus comes back), quietly while it may duck.
	 */
	void startMediaPlayer() {
		if (audioFocus == AudioFocus.NoFocusNoDuck) {
			if (player.isPlaying()) {
				player.pause();
			}
			return;
		}
		// Ducking means 0.1 of full volume. The volume is set on every start, so coming back from
		// ducking restores 1.0.
		player.setVolume(audioFocus == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1.0f);
		if (!player.isPlaying()) {
			player.start();
		}
		// startForeground is repeated on every start, because a pause removed the notification.
		setUpAsForeground();
		onPlaybackStarted();
	}

	/**
	 * A track ended: onPlaybackCompleted may start another one; otherwise the player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		onPlaybackCompleted();
		// If the hook started another track, the state is now Preparing and nothing more happens.
		// Otherwise it is still Playing and everything stops. For example, OFF after the last
		// track stops, while ALL_TRACKS moves to the first track.
		if (playbackState == PlaybackState.Playing) {
			processStopRequest();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		processStopRequest();
		broadcastError(getString(R.string.audio_error_playing, getCurrentTitle()));
		// Returning true tells MediaPlayer the error is handled, so onCompletion does not follow.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Each finished seek, rewinds included, reports the new position under the item's uri.
		broadcastPosition();
	}

	void onGainedAudioFocus() {
		audioFocus = AudioFocus.Focused;
		if (playbackState == PlaybackState.Playing) {
			// While Playing, this restores full volume after ducking, or starts a player that was
			// held back for lack of focus.
			startMediaPlayer();
		} else if (playbackState == PlaybackState.Paused && resumeOnFocusGain) {
			resumePlayback();
		}
	}

	/**
	 * transientLoss: the other app gives the focus back soon; canDuck: this one may go on quietly
	 * meanwhile. Any other loss pauses until the user plays again.
	 */
	void onLostAudioFocus(boolean transientLoss, boolean canDuck) {
		// The focus is recorded before acting, so a later startMediaPlayer respects it.
		audioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
		if (playbackState == PlaybackState.Playing) {
			if (canDuck) {
				player.setVolume(DUCK_VOLUME);
			} else {
				// A short loss passes userRequest false, which arms the resume on gain. A
				// permanent loss counts as a user pause and lasts until the next PLAY.
				processPauseRequest(!transientLoss);
			}
		}
	}

	/**
	 * The podcast player wants the focus for as long as it plays.
	 */
	void tryToGetAudioFocus() {
		// A refused request leaves audioFocus as it was and the caller still goes on.
		// startMediaPlayer then keeps the player silent while the focus is NoFocusNoDuck.
		if (audioFocus != AudioFocus.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
			audioFocus = AudioFocus.Focused;
	}

	private void giveUpAudioFocus() {
		if (audioFocus == AudioFocus.Focused && focusHelper != null && focusHelper.abandonFocus())
			audioFocus = AudioFocus.NoFocusNoDuck;
	}

	/**
	 * Drops the foreground notification and the player.
	 */
	private void relaxResources() {
		stopForeground(true);
		foreground = false;
		if (player != null) {
			// A released AudioPlayer cannot be reused, so the next playItem creates a fresh one.
			player.release();
			player = null;
		}
	}

	/**
	 * Sets the state, keeps the playlist's copy of it and the episode cache's status of the current
	 * item, and broadcasts it with the current item.
	 */
	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		if (state != PlaybackState.Preparing) {
			// Playing maps to STREAMING or PLAYING by whether the item streams, Paused to PAUSED,
			// and Stopped to STOPPED. Preparing leaves the status unchanged, and setCacheStatus
			// skips items that are not remote.
			setCacheStatus(currentItem, state == PlaybackState.Playing ? (isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING)
					: state == PlaybackState.Paused ? CacheStatus.PAUSED : CacheStatus.STOPPED);
		}
		Intent intent = new Intent("com.mivorio.dev603083.app646781.broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// CURRENT_ITEM is null until a track has been loaded.
		intent.putExtra("com.mivorio.dev603083.app646781.extra.CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	/**
	 * The screens read a remote item's playing status from the episode cache.
	 */
	private void setCacheStatus(AudioItem item, CacheStatus status) {
		if (item != null && item.isRemote() && cacheService != null) {
			cacheService.setStatus(item.uri, status);
		}
	}

	/**
	 * FILE is the current item's uri, the key the episode cache keeps its position under.
	 */
	private void broadcastPosition() {
		Intent intent = new Intent("com.mivorio.dev603083.app646781.broadcast.POSITION_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.FILE", getCurrentItem().uri);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.SEEK_POSITION", getPosition());
		sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent("com.mivorio.dev603083.app646781.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev603083.app646781.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	/**
	 * The text of the notification; shown at once while the notification is up.
	 */
	void setNotificationText(String text) {
		notificationText = text;
		if (foreground) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// This is the same id as startForeground's, so notify replaces the foreground
			// notification in place.
			manager.notify(getNotificationId(), buildNotification());
		}
	}

	private void setUpAsForeground() {
		startForeground(getNotificationId(), buildNotification());
		foreground = true;
	}

	private Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is created on every build. Creating an existing channel again does not
			// add a second one, and IMPORTANCE_LOW shows it without sound.
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(true)
				.build();
	}

	int getNotificationId() {
		// Used for both startForeground and notify, so the two always address the same
		// notification.
		return 2;
	}

	/**
	 * The audio stream the player plays on and takes the focus for.
	 */
	int getStreamType() {
		return AudioManager.STREAM_MUSIC;
	}

	/**
	 * Hooks, called at the moments their names give. The podcast player resumes a track where the
	 * request asked, keeps the screens' resume point on a pause, clears the now-playing text on a
	 * stop, and goes on by the playlist's repeat mode when a track ends.
	 */
	protected void onPlaybackStarted() {
		// Only positive offsets seek; 0 or -1 start from the beginning. For example, SEEK_TO 30000
		// on a file starts 30 seconds in, while on a live stream the seek is dropped.
		if (pendingSeek > 0 && player.supports(AudioPlayer.Capability.SEEK_TO)) {
			player.seekTo(pendingSeek);
		}
		// Cleared either way, so a later resume after a pause does not jump back.
		pendingSeek = -1;
	}

	protected void onPlaybackPaused() {
		broadcastPosition();
	}

	protected void onPlaybackStopped() {
		updateTrackInfo(getString(R.string.no_track), 0);
	}

	/**
	 * ONE_TRACK plays the track again, ALL_TRACKS goes on after the last track with the first,
	 * OFF ends after the last track.
	 */
	protected void onPlaybackCompleted() {
		if (playlist != null && currentTrack != -1) {
			// COMPLETION lets the playlist apply its repeat mode, unlike a manual skip.
			int next = playlist.next(Playlist.NextTrigger.COMPLETION);
			if (next != -1) {
				playTrack(next, -1);
			}
		}
	}

	/**
	 * title is the now-playing text; durationMs the track's length in milliseconds (0 or less for
	 * a live stream).
	 */
	protected void updateTrackInfo(String title, long durationMs) {
		nowPlayingText = title;
		Intent intent = new Intent("com.mivorio.dev603083.app646781.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries no text; receivers read it back with getNowPlayingText on the
		// bound service.
		sendBroadcast(intent);
	}

	/**
	 * source is the file, asset or url the player has just loaded.
	 */
	protected void onStreamChanged(String source) {
		Intent intent = new Intent("com.mivorio.dev603083.app646781.broadcast.TRACK_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the index, not the source, and -1 for a url played on request.
		intent.putExtra(EXTRA_TRACK_INDEX, currentTrack);
		sendBroadcast(intent);
	}

	/**
	 * The current track's title, or its uri when it has none.
	 */
	String getCurrentTitle() {
		AudioItem item = getCurrentItem();
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Replacing the playlist leaves the player alone, so the current track keeps playing.
		// processPlayRequest's inPlayer check then compares against the new list.
		this.playlist = playlist;
	}

	/**
	 * The track in the player, or the empty item.
	 */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	public PlaybackState getPlayerState() {
		return playbackState;
	}

	public int getPlayerType() {
		return playerType;
	}

	/**
	 * Set by the screens that put the service to use.
	 */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/**
	 * The current track plays from the episode cache's file.
	 */
	public boolean isCached() {
		return getCurrentItem().isDownloaded();
	}

	/**
	 * The current track is streamed from its url.
	 */
	public boolean isStreaming() {
		return getCurrentItem().isStreaming();
	}

	/**
	 * In milliseconds; -1 when no track is playing or paused.
	 */
	public int getPosition() {
		return (isPlaying() || isPaused()) && player != null ? player.getCurrentPosition() : -1;
	}

	public boolean hasDuration() {
		return getDuration() > 0;
	}

	/**
	 * The length of the track in the player in milliseconds; 0 when unknown.
	 */
	public int getDuration() {
		return (isPlaying() || isPaused()) && player != null ? player.getDuration() : 0;
	}

	/**
	 * Seeks the track in the player, when it can.
	 */
	public void seekTo(int msec) {
		if ((isPlaying() || isPaused()) && player != null && player.supports(AudioPlayer.Capability.SEEK_TO)) {
			player.seekTo(msec);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// Without a playlist, the mode is dropped.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}
}
