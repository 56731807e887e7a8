/*
 * Lists the in-progress, done, error and cancelled states of the load, expand and save steps.
 * Because values are stored by name, renaming one would stop stored values from matching.
 */
package com.mivorio.dev603083.app646781;

/**
 * What Podcast24176_PlaylistManager last did with the playlist; stored by name in its
 * preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
