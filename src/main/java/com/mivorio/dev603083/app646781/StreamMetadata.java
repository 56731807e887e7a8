/*
 * An immutable snapshot of a stream server's counters and song title. StreamInfoTask fills it from
 * the status page's seven fields, in the same order as the constructor's parameters.
 */
package com.mivorio.dev603083.app646781;

/**
 * A live stream's status as its server's status page reports it. {@link #empty()} is one shared
 * value that stands for no data; callers compare against it by reference.
 */
public class StreamMetadata {
	/**
	 * All zeros and an empty title. A real page that reports the same values is still a different
	 * object, so only a reference check tells "no data" apart from a zero report.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/**
	 * 0 when the server has no source, otherwise the stream is up.
	 */
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/**
	 * In kbit/s.
	 */
	public final int bitrate;
	private final String songTitle;

	public StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static StreamMetadata empty() {
		return EMPTY;
	}

	/**
	 * The song now playing; empty, never null, when the server names none.
	 */
	public String getSongTitle() {
		return songTitle;
	}
}
