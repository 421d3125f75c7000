/*
 * Declares reads and writes on per-URI cache entries. Reads of an unknown URI fall back to a
 * default instead of null, every setter takes the URI first, and createPath only computes a
 * location.
 */
package com.jalterix.meditasimusikaudio;

/**
 * The URI → entry map behind AudioCacheService. Every key is the full URI of a track.
 */
public interface AudioCache {

	/**
	 * In AudioCacheMap a single listener is held, and setState and setSizeAndState notify it.
	 */
	void setStatusListener(StatusListener listener);

	/** The entry for the URI, or a new empty item when there is none. */
	CacheItem getItem(String fullPath);

	/** The folder the downloaded files go to. */
	String getDirectory();

	/** True when the URI has an entry, complete or not. */
	boolean contains(String fullPath);

	/** True when the URI has an entry whose file was fully downloaded. */
	boolean isInCache(String fullPath);

	/** The state of the entry, NONE when there is none. */
	CacheItem.CacheState getState(String fullPath);

	/** The stored file path, "" when there is none. */
	String getPath(String fullPath);

	/** The stored file name, "" when there is none. */
	String getName(String fullPath);

	void setSize(String fullPath, int size);

	void setSizeAndState(String fullPath, int size, CacheItem.CacheState state);

	void setState(String fullPath, CacheItem.CacheState state);

	void setPath(String fullPath, String file);

	/**
	 * Marks whether the file was fully downloaded; isInCache reads this flag.
	 */
	void setComplete(String fullPath, boolean complete);

	/** The path a download of the URI is stored under; nothing is stored by this call. */
	String createPath(String fullPath);
}
