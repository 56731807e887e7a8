/*
 * Sits between AudioManager and AudioService. requestFocus and abandonFocus register this object
 * as the focus listener on the service's stream. onAudioFocusChange turns each system change into
 * a call on the service, telling it whether the loss is short and whether it may duck.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for the audio focus on the player's stream and passes gains and losses on to
 * the player service.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioManager audioManager;
	private final AudioService service;

	public AudioFocusHelper(Context context, AudioService service) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.service = service;
	}

	/**
	 * focusGain is the kind of focus wanted, an AudioManager.AUDIOFOCUS_GAIN* value (1 for as
	 * long as it plays, 3 for a short sound that others may play under). True when granted.
	 */
	public boolean requestFocus(int focusGain) {
		return audioManager.requestAudioFocus(this, service.getStreamType(), focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public boolean abandonFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// A permanent loss passes false, false. A short loss passes true, false. A short loss that
		// allows quiet play passes true, true. All other codes are ignored.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				service.onGainedAudioFocus();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				service.onLostAudioFocus(false, false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				service.onLostAudioFocus(true, false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				service.onLostAudioFocus(true, true);
				break;
			default:
				break;
		}
	}
}
