/*
 * A single-method callback, so a lambda or a small class can implement it.
 */
package com.mivorio.dev603083.app646781;

/**
 * Gets the tags read from a track, or null when none could be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo metadata);
}
