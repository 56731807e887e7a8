/*
 * A callback registered through CacheSource.setListener, called with an entry's key and its new
 * status.
 */
package com.mivorio.dev603083.app646781;

import com.mivorio.dev603083.app646781.CacheItem.CacheStatus;

/**
 * Hears each status change of a cache entry.
 */
public interface CacheListener {
	void onStatusChanged(String key, CacheStatus status);
}
