/*
 * A mutable record of one cached episode: its CacheStatus, saved play position, file path and
 * downloaded flag. Each status carries a string resource for its label.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;

/**
 * One cache entry. A new entry has status NONE, no saved position (-1), no file path and is not
 * downloaded.
 */
public class CacheItem {

	public enum CacheStatus {
		NONE(R.string.cache_status_none),
		QUEUED(R.string.cache_status_queued),
		DOWNLOADING(R.string.cache_status_downloading),
		DOWNLOADED(R.string.cache_status_downloaded),
		PLAYING(R.string.cache_status_playing),
		STREAMING(R.string.cache_status_streaming),
		PAUSED(R.string.cache_status_paused),
		STOPPED(R.string.cache_status_stopped),
		READY(R.string.cache_status_ready),
		CANCELLED(R.string.cache_status_cancelled),
		ERROR(R.string.cache_status_error);

		/**
		 * This is a string resource id, which getLabel resolves through the given Context, so the
		 * label follows that context's locale.
		 */
		private final int labelId;

		CacheStatus(int labelId) {
			this.labelId = labelId;
		}

		/** The text the episode screen's status line shows. */
		public String getLabel(Context context) {
			return context.getString(labelId);
		}
	}

	public CacheStatus status = CacheStatus.NONE;
	public int progress = -1;
	public String filePath = "";
	public boolean downloaded;

	/**
	 * Returns a fresh instance on every call, so changing one empty item never changes another.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
