/*
 * Lists the status values a playlist manager moves through. Loading, expanding and saving each
 * have an in-progress, a success and an error value, and loading and expanding also have a
 * cancelled value.
 */
package com.jalterix.meditasimusikaudio;

/**
 * Status of a PlaylistManager. Persisted by name under STATUS in each manager's preferences and
 * sent by name in the STATUS extra, so no constant may be renamed or removed.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
