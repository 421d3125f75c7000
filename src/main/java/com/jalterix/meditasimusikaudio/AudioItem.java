/*
 * Holds one playlist track as public fields plus its TrackType, and the type decides how the track
 * is played and whether it can be cached. Tracks are compared by uri only, so two items with the
 * same uri are the same track whatever their titles. The parcel writes the six strings and then
 * the type name, and the Parcel constructor reads them back in that order.
 */
package com.jalterix.meditasimusikaudio;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. Parcelable for the saved state of the track-info dialog and the ringtone intent. */
public class AudioItem implements Parcelable {

	/** Kind of a track; stored by name in the playlist JSON and in a parcel. */
	public enum TrackType {
		ASSET, FILE, URL, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		public boolean isExpandable() {
			return this == PLAYLIST;
		}

		/**
		 * Parses a _track_types entry (case-insensitive). An empty or unknown entry is inferred from
		 * the _track_files entry: http(s) is a URL, an absolute path or file:// a FILE, else an ASSET.
		 */
		public static TrackType fromString(String typeEntry, String fileEntry) {
			// Lower-casing uses Locale.US so the match does not depend on the device language; for
			// example, " Playlist " gives PLAYLIST.
			String type = typeEntry == null ? "" : typeEntry.trim().toLowerCase(java.util.Locale.US);
			if (type.equals("asset")) {
				return ASSET;
			} else if (type.equals("file")) {
				return FILE;
			} else if (type.equals("url")) {
				return URL;
			} else if (type.equals("live_stream")) {
				return LIVE_STREAM;
			} else if (type.equals("playlist")) {
				return PLAYLIST;
			}
			String file = fileEntry == null ? "" : fileEntry.toLowerCase(java.util.Locale.US);
			if (file.startsWith("http://") || file.startsWith("https://")) {
				return URL;
			} else if (file.startsWith("/") || file.startsWith("file://")) {
				return FILE;
			}
			return ASSET;
		}
	}

	/**
	 * All its fields are null and its type is FILE; because it is shared, a change to it would
	 * show wherever empty() is used.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

	public String title, description, uri, artist, album, year;
	/**
	 * The type stays FILE unless the four-argument constructor or a parcel sets another one.
	 */
	public TrackType trackType = TrackType.FILE;

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		uri = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		// The read order must match writeToParcel exactly, and valueOf throws on a name that is
		// not a TrackType.
		trackType = TrackType.valueOf(in.readString());
	}

	/** True when the uri is a web address, which the share text appends. */
	public boolean hasWebUrl() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A remote audio file, which can be cached. */
	public boolean isDownloadable() {
		return trackType == TrackType.URL;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** Path of an asset track under the playlist's asset folder; uri alone when there is no folder. */
	String getAssetPath(String folder) {
		// With folder "tracks" and uri "a.mp3" this gives "tracks/a.mp3", while a null or empty
		// folder gives "a.mp3".
		return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
	}

	public boolean isSameTrack(AudioItem other) {
		// A null uri equals nothing, not even another null uri, so empty() matches no track.
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		// Both arguments may be null: a null a or b gives false.
		return a != null && a.isSameTrack(b);
	}

	/** Shared placeholder whose null uri matches no row. */
	public static AudioItem empty() {
		return EMPTY;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
