/*
 * Wraps one MediaPlayer for AudioService and tracks whether its current source is prepared.
 * Position, duration and seek checks therefore answer 0 or false until preparation ends, without
 * asking the MediaPlayer. Each setDataSource resets the player and clears the flag. prepareAsync
 * then leads to onPrepared, which sets the flag and notifies the service. After release, a new
 * wrapper is needed.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * A small wrapper around android.media.MediaPlayer for the player service. The service gets the
 * player's prepared, completion, error and seek-complete callbacks. The player keeps the CPU
 * awake while it plays.
 */
public class AudioPlayer {

	/**
	 * What the loaded source allows. A live stream has no length, so it can't seek.
	 */
	public enum Capability {
		SEEK_TO
	}

	private final MediaPlayer mediaPlayer;
	private final int streamType;
	private boolean prepared;

	public AudioPlayer(Context context, final AudioService service) {
		streamType = service.getStreamType();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The flag is set before the service hears, so the service can read the duration
				// and seek straight away.
				prepared = true;
				service.onPrepared(mp);
			}
		});
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
		mediaPlayer.setOnSeekCompleteListener(service);
	}

	/**
	 * A file path or a url. Whatever was loaded before is dropped.
	 */
	public void setDataSource(String path) throws IOException {
		prepared = false;
		// reset returns the player to idle, which setDataSource requires when a source was loaded
		// before. The stream type must be set before preparing.
		mediaPlayer.reset();
		mediaPlayer.setAudioStreamType(streamType);
		mediaPlayer.setDataSource(path);
	}

	/**
	 * A file in the app's assets. The descriptor is closed once the player has it.
	 */
	public void setDataSource(AssetFileDescriptor afd) throws IOException {
		prepared = false;
		mediaPlayer.reset();
		mediaPlayer.setAudioStreamType(streamType);
		try {
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			afd.close();
		}
	}

	/**
	 * onPrepared reaches the service once the source is ready to play.
	 */
	public void prepareAsync() {
		mediaPlayer.prepareAsync();
	}

	public boolean supports(Capability capability) {
		switch (capability) {
			case SEEK_TO:
				// For example, a prepared 90-second file reports 90000 and allows seeking, while
				// an unprepared source never does.
				return prepared && mediaPlayer.getDuration() > 0;
			default:
				return false;
		}
	}

	public void seekTo(int msec) {
		mediaPlayer.seekTo(msec);
	}

	public void start() {
		mediaPlayer.start();
	}

	public void pause() {
		mediaPlayer.pause();
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	/**
	 * In milliseconds; 0 before the source is prepared.
	 */
	public int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * In milliseconds; 0 before the source is prepared, and 0 or less for a live stream.
	 */
	public int getDuration() {
		return prepared ? mediaPlayer.getDuration() : 0;
	}

	public void setVolume(float volume) {
		mediaPlayer.setVolume(volume, volume);
	}

	public void release() {
		// Cleared first, so no getter reads the released MediaPlayer.
		prepared = false;
		mediaPlayer.release();
	}
}
