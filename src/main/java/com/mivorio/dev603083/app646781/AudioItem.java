/*
 * Describes one playable track, built once through AudioItemBuilder and then passed as a
 * Parcelable between screens and the player service. Identity is the uri alone, which matches and
 * areSame compare. The type decides how the player loads the track. The cached and streaming flags
 * are set at play time and travel in the parcel too.
 */
package com.mivorio.dev603083.app646781;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode file, a file in the app's assets or a live stream. It is
 * passed between the screens and the player service as a Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * The names are the entries of the Podcast24176_track_types array.
	 */
	public enum AudioType {
		FILE,
		ASSET,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItemBuilder().build();

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final String date;
	/**
	 * In seconds; 0 when unknown.
	 */
	public final int duration;
	public final AudioType type;
	/**
	 * Set by the player when it starts the track: played from the episode cache's file, or
	 * streamed from the uri.
	 */
	boolean cached;
	boolean streaming;

	AudioItem(AudioItemBuilder builder) {
		// A null uri becomes empty, so matches and isRemote can call methods on it without a null
		// check. A null type becomes FILE.
		uri = builder.uri != null ? builder.uri : "";
		title = builder.title;
		description = builder.description;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		date = builder.date;
		duration = builder.duration;
		type = builder.type != null ? builder.type : AudioType.FILE;
	}

	/**
	 * The one empty item, with an empty uri, so no real track matches it.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * True for the same track: both have the same uri.
	 */
	public boolean matches(AudioItem other) {
		// Only the uri counts, so two items with different titles but the same uri match.
		return other != null && uri.equals(other.uri);
	}

	/**
	 * Null-safe matches: two nulls are the same, a null and an item are not.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.matches(b);
	}

	public boolean isRemote() {
		String lower = uri.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isLocalFile() {
		// An asset never counts as a local file, even when its uri starts with a slash. For other
		// types, a bare absolute path or a file: uri counts.
		return type != AudioType.ASSET && (uri.startsWith("/") || uri.startsWith("file:"));
	}

	public boolean isAsset() {
		return type == AudioType.ASSET;
	}

	/**
	 * A live stream can only be streamed, never downloaded.
	 */
	public boolean isStreamOnly() {
		return type.isLiveStream();
	}

	public boolean isDownloaded() {
		return cached;
	}

	public boolean isStreaming() {
		return streaming;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(date);
		out.writeInt(duration);
		// The type goes by name and both flags as 1 or 0. createFromParcel reads in exactly this
		// order.
		out.writeString(type.name());
		out.writeInt(cached ? 1 : 0);
		out.writeInt(streaming ? 1 : 0);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItemBuilder builder = new AudioItemBuilder();
			builder.uri = in.readString();
			builder.title = in.readString();
			builder.description = in.readString();
			builder.artist = in.readString();
			builder.album = in.readString();
			builder.year = in.readString();
			builder.date = in.readString();
			builder.duration = in.readInt();
			// valueOf throws on a name that AudioType lacks.
			builder.type = AudioType.valueOf(in.readString());
			// cached and streaming are not builder fields, so they are set on the built item.
			AudioItem item = builder.build();
			item.cached = in.readInt() != 0;
			item.streaming = in.readInt() != 0;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public static class AudioItemBuilder {
		public String uri;
		public String title;
		public String description;
		public String artist;
		public String album;
		public String year;
		public String date;
		public int duration;
		public AudioType type;

		public AudioItem build() {
			return new AudioItem(this);
		}
	}
}
