/*
 * Keeps per-uri cache state for downloads and playback as a map of CacheItem entries, and derives
 * where cached files go. Setters create an entry on first use. Getters fall back to an empty
 * CacheItem without adding one, so isTracked stays false until something is set. Status changes
 * reach the single listener only when they differ from the held status. The map round-trips
 * through a Parcel, which AudioCacheSaver and AudioCacheLoader use to keep it in a private file.
 */
package com.mivorio.dev603083.app646781;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev603083.app646781.CacheItem.CacheStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache as a map from uri to CacheItem. The files go to the app's folder on external storage,
 * each under the file name of its uri. The listener is not part of the parcel.
 */
public class AudioCacheMap implements CacheSource, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	// The uri's entry, created when missing.
	private CacheItem track(final String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public final CacheItem getItem(final String key) {
		final CacheItem item = items.get(key);
		// Reads never add an entry, unlike track.
		return (item != null ? item : CacheItem.empty());
	}

	@Override
	public final String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev603083.app646781/cache").getPath();
	}

	@Override
	public final void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(final String key, final int progress) {
		track(key).progress = progress;
	}

	@Override
	public final void setProgressStatus(final String key, final int progress, final CacheStatus status) {
		track(key).progress = progress;
		setStatus(key, status);
	}

	// The listener hears only a status that differs from the one held.
	@Override
	public final void setStatus(final String key, final CacheStatus status) {
		final CacheItem item = track(key);
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	@Override
	public final void setFilePath(final String key, final String filePath) {
		track(key).filePath = filePath;
	}

	@Override
	public final void setComplete(final String key, final boolean complete) {
		track(key).downloaded = complete;
	}

	@Override
	public final boolean isTracked(final String key) {
		return items.containsKey(key);
	}

	@Override
	public final boolean isCached(final String key) {
		return getItem(key).downloaded;
	}

	@Override
	public final int getProgress(final String key) {
		return getItem(key).progress;
	}

	@Override
	public final CacheStatus getStatus(final String key) {
		return getItem(key).status;
	}

	@Override
	public final String getTargetPath(final String fromUri) {
		final String filePath = getItem(fromUri).filePath;
		// A path stored by setFilePath wins. A null or empty one falls back to the path derived
		// from the uri's name.
		return (filePath != null && filePath.length() > 0 ? filePath : createTargetPath(fromUri));
	}

	@Override
	public final String getFileName(final String fromUri) {
		// Only the last path segment is used, so two uris ending in the same name map to the same
		// cached file. A uri with no path segments gives an empty name.
		final String name = Uri.parse(fromUri).getLastPathSegment();
		return (name != null ? name : "");
	}

	@Override
	public final String createTargetPath(final String fromUri) {
		// For example, a uri ending in /ep12.mp3 maps to ep12.mp3 inside getCachePath()'s folder.
		return new File(getCachePath(), getFileName(fromUri)).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The layout is a count, then for each entry the key, status name, progress, file path and
		// downloaded flag as 1 or 0. createFromParcel must read in this same order.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeString(item.filePath);
			dest.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			final int count = in.readInt();
			for (int i = 0; i < count; i++) {
				final CacheItem item = CacheItem.empty();
				final String key = in.readString();
				// valueOf throws on a name that CacheStatus lacks, so renaming a status breaks
				// reading maps saved before the rename.
				item.status = CacheStatus.valueOf(in.readString());
				item.progress = in.readInt();
				item.filePath = in.readString();
				item.downloaded = (in.readInt() != 0);
				// Entries go straight into items, so no listener hears anything while a map is
				// rebuilt.
				map.items.put(key, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
