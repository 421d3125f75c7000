/*
 * Holds the mutable state of one cached audio entry as public fields: its cache state, completion
 * flag, file path, name and stored position, with non-null string defaults.
 */
package com.jalterix.meditasimusikaudio;

/** One entry of the audio cache. */
public class CacheItem {

	/** Sent by name in the STATUS extra and stored by name in the cache file: the names must not change. */
	public enum CacheState {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		STREAMING,
		PLAYING,
		PAUSED,
		STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** True once the file has been fully downloaded. */
	public boolean complete;
	public String path = "";
	public String name = "";
	/** The stored start position in milliseconds. */
	public int size;

	public static CacheItem empty() {
		// A fresh instance on every call, so callers can change the result without touching anyone
		// else's.
		return new CacheItem();
	}
}
