/*
 * Soundboard flavour of AudioService. onStartCommand maps each soundboard action string to one of
 * the inherited request handlers, and the get*Action methods return the same strings. Sounds play
 * on the ring stream under transient, duckable audio focus; once the player is prepared, the
 * notification shows the title and playback starts. Replaying a sound that is still playing
 * rewinds it first, and the playback lifecycle hooks do nothing.
 */
package com.mivorio.dev603083.app646781;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// handle action from intent
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app646781.soundboard.action.PLAY".equals(action)) {
				processPlayRequest(intent);
			} else if ("com.mivorio.dev603083.app646781.soundboard.action.PAUSE".equals(action)) {
				processPauseRequest(true);
			} else if ("com.mivorio.dev603083.app646781.soundboard.action.SKIP".equals(action)) {
				processSkipRequest();
			} else if ("com.mivorio.dev603083.app646781.soundboard.action.STOP".equals(action)) {
				processStopRequest();
			} else if ("com.mivorio.dev603083.app646781.soundboard.action.REWIND".equals(action)) {
				processRewindRequest();
			} else if ("com.mivorio.dev603083.app646781.soundboard.action.URL".equals(action)) {
				processUrlRequest(intent);
			} else if ("com.mivorio.dev603083.app646781.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				processPauseIfPlayingRequest();
			} else if ("com.mivorio.dev603083.app646781.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				processPlayIfPausedRequest(intent);
			}
		}
		// If the system kills the service, it is not restarted until another start request
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<SoundboardService>(this);
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// start playback
		setPlaybackState(PlaybackState.Playing);
		// The notification reads the title followed by the playing label in parentheses.
		setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startMediaPlayer();
	}

	@Override
	final int getNotificationId() {
		return 1;
	}

	@Override
	final int getStreamType() {
		// Ring stream, so the ringer volume controls these sounds.
		return AudioManager.STREAM_RING;
	}

	@Override
	protected final void onPlaybackStarted() {
	}

	@Override
	final void tryToGetAudioFocus() {
		// Asks only when not already focused and a focus helper exists; focus is recorded only if
		// the request is granted.
		if (audioFocus != AudioFocus.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
			audioFocus = AudioFocus.Focused;
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	protected final void updateTrackInfo(String title, long durationMs) {
	}

	@Override
	protected final void onStreamChanged(String source) {
	}

	@Override
	final void processPlayRequest(Intent intent) {
		// replaying a sound that is already playing restarts it from the beginning
		if(playbackState == PlaybackState.Playing && player != null && player.supports(AudioPlayer.Capability.SEEK_TO))
			player.seekTo(0);
		super.processPlayRequest(intent);
	}

	@Override
	public final String getPlayAction() {
		// Must match the string onStartCommand tests for play.
		return "com.mivorio.dev603083.app646781.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev603083.app646781.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev603083.app646781.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev603083.app646781.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev603083.app646781.soundboard.action.REWIND";
	}
}
