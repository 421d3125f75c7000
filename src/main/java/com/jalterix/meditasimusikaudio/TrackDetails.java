/*
 * Holds the artist, album and year tags, read from a MediaMetadataRetriever that already has a
 * data source set.
 */
package com.jalterix.meditasimusikaudio;

import android.media.MediaMetadataRetriever;

/** Tags of a track; any field may be null when the file has no such tag. */
final class TrackDetails {
	final String artist;
	final String album;
	final String year;

	TrackDetails(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** The tags of the retriever's data source: the artist, else the album artist; the album; the year. */
	static TrackDetails read(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		// Falls back to the album-artist tag only when the artist tag is absent.
		if (artist == null) {
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		}
		return new TrackDetails(artist, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}
}
