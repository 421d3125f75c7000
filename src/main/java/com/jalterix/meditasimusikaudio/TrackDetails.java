package com.jalterix.meditasimusikaudio;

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
}
