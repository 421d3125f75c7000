/*
 * Static helpers that answer two questions through the application context: whether to keep cached
 * entries, and whether queued downloads may resume. The second needs both a preference and a live
 * connection.
 */
package com.jalterix.meditasimusikaudio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * The network check and the two cache preferences, for code without a Context; they use the
 * application context kept by AndromoApplication.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	/** True when the active network is connected; false before the application has started. */
	public static boolean isOnline() {
		Context context = AndromoApplication.getAppContext();
		if (context == null)
			return false;

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		return network != null && network.isConnected();
	}

	/** Whether completed entries are kept: preference cache_enabled, true by default. */
	public static boolean isCacheEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext()).getBoolean("cache_enabled", true);
	}

	/** Whether queued downloads are resumed: preference cache_auto_download (true by default), and online. */
	public static boolean isDownloadAllowed() {
		// The preference is read first; thanks to short-circuiting, connectivity is only queried
		// when auto download is on.
		return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext()).getBoolean("cache_auto_download", true)
				&& isOnline();
	}
}
