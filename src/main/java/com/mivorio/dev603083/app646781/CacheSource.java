/*
 * A keyed store of cache entries, one per episode uri. Callers read and write each field by key,
 * and register a listener through setListener to hear status changes.
 */
package com.mivorio.dev603083.app646781;

import com.mivorio.dev603083.app646781.CacheItem.CacheStatus;

/**
 * The episode cache: one entry a uri, holding its status, saved play position, file path and
 * downloaded flag. Setters create the entry when the uri is not tracked yet.
 */
public interface CacheSource {
	/** The uri's entry, or an empty one when the uri is not tracked. */
	CacheItem getItem(String key);

	/** The folder the downloaded files go to. */
	String getCachePath();

	void setListener(CacheListener listener);

	/**
	 * Sets the saved play position. A value of -1 means none, which is what getProgress reports
	 * for an entry with no position.
	 */
	void setProgress(String key, int progress);

	/**
	 * Sets the position and the status in one call.
	 */
	void setProgressStatus(String key, int progress, CacheStatus status);

	void setStatus(String key, CacheStatus status);

	void setFilePath(String key, String filePath);

	void setComplete(String key, boolean complete);

	/** True when the uri has an entry, whatever its status. */
	boolean isTracked(String key);

	/** True when the uri's file has been downloaded completely. */
	boolean isCached(String key);

	/** The saved play position, or -1 when none. */
	int getProgress(String key);

	CacheStatus getStatus(String key);

	/** The entry's file path, or the path that createTargetPath gives when it has none. */
	String getTargetPath(String fromUri);

	/** The file name from the uri. */
	String getFileName(String fromUri);

	/** The uri's file name in the cache folder. */
	String createTargetPath(String fromUri);
}
