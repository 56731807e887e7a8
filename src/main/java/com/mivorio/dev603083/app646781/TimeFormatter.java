/*
 * Static text helpers with no state. formatDuration and formatTime share one m:ss rule, and the
 * size helpers use Android's Formatter to place unit texts inside a caller's format string.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts for play positions and download sizes.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * A position in ms as m:ss, e.g. 75000 gives "1:15". A negative position gives "0:00".
	 */
	public static String formatTime(int millis) {
		// Integer division drops partial seconds, so 1999 ms gives 1 second. Minutes are not
		// wrapped into hours, so 3725000 gives "62:05".
		int seconds = Math.max(millis, 0) / 1000;
		int s = seconds % 60;
		return (seconds / 60) + ":" + (s < 10 ? "0" : "") + s;
	}

	/**
	 * A duration in seconds as m:ss.
	 */
	public static String formatDuration(int seconds) {
		// Converts seconds to milliseconds and formats them the same way: 90 gives "1:30".
		return formatTime(seconds * 1000);
	}

	/**
	 * The format gets the byte count as a size text (e.g. "1.2 MB") for %1$s.
	 */
	public static String formatBytes(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/**
	 * The format gets the bytes so far for %1$s and the total for %2$s, as size texts.
	 */
	public static String formatProgress(Context context, long bytes, long total, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, total));
	}

	/**
	 * A byte count as a ProgressBar value, in KiB so large files fit an int.
	 */
	public static int toProgressValue(long bytes) {
		// Integer division drops the remainder: 1500 bytes gives 1. The bar's max must be set in
		// the same unit.
		return (int) (bytes / 1024);
	}
}
