/*
 * Renaming a constant changes which saved preference values it matches.
 */
package com.mivorio.dev603083.app646781;

/**
 * How an episode that is not in the cache is played: streamed, or downloaded first. The names are
 * the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlaybackMode {
	STREAM,
	DOWNLOAD
}
