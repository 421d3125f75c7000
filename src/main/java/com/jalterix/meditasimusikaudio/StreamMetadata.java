/*
 * An immutable value holding one statistics reading. empty() always returns the same prebuilt
 * instance.
 */
package com.jalterix.meditasimusikaudio;

/** One reading of a SHOUTcast 7.html statistics page; status != 0 means the stream is online. */
final class StreamMetadata {

	/**
	 * Every count is zero, status included, so the placeholder reads as offline. The title is the
	 * empty string.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The shared placeholder for "no statistics"; the screens compare with it by identity. */
	static StreamMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
