/*
 * Callback interface keyed by the cache entry's full path, receiving its new state.
 */
package com.jalterix.meditasimusikaudio;

/** Told of every state change of a cache entry. */
public interface StatusListener {
	void onStatusChanged(String fullPath, CacheItem.CacheState state);
}
