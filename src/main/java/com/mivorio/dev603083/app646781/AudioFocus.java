/*
 * AudioService keeps one of these to decide whether to play, duck or stay silent.
 */
package com.mivorio.dev603083.app646781;

/**
 * What the player holds of the audio focus: none (it must stay silent), none but it may play
 * quietly (duck), or the focus itself.
 */
public enum AudioFocus {
	NoFocusNoDuck,
	NoFocusCanDuck,
	Focused
}
