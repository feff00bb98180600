package com.bramemex.rhomairamamp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, so that screens keep it in their saved state and hand it on
 * in intents. An asset's uri is relative to its playlist's folder.
 */
public class AudioItem implements Parcelable {

	/** The kinds of the track_types arrays: "asset", "url", "stream" and "podcast". */
	public enum TrackType {
		/** A file bundled under the playlist folder in the assets. */
		ASSET,
		/** A remote MP3 over http: cacheable. */
		URL,
		/** A SHOUTcast live stream: never cached, its info comes from the server's status page. */
		STREAM,
		/** An RSS feed that the PlaylistExpander turns into URL tracks. */
		PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** The kind named in a track_types entry; a missing entry is an asset. */
		static TrackType of(String name) {
			return name == null || name.length() == 0 ? ASSET : valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String album;
	public String year;
	public String artist;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isCacheable() {
		return type == TrackType.URL;
	}

	/** True when the uri is a web address worth sharing. */
	public boolean isRemote() {
		return type != TrackType.ASSET;
	}

	/** The same track: same kind and uri. */
	public boolean matches(AudioItem other) {
		return other != null && type == other.type && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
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
		out.writeString(album);
		out.writeString(year);
		out.writeString(artist);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.year = in.readString();
			item.artist = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
