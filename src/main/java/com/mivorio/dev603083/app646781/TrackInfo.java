/*
 * A plain mutable holder of three tag texts. Each is null until it is set.
 */
package com.mivorio.dev603083.app646781;

/**
 * The tags read from a track for the track info dialog.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
