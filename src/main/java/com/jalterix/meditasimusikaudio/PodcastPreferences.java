/*
 * Reads the player mode from the default shared preferences and turns the stored name back into a
 * PlayerType constant.
 */
package com.jalterix.meditasimusikaudio;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player mode preference, stored by name under player_type in the default preferences. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** STREAM when the preference is unset. */
	public static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException if the stored string names no PlayerType
		// constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
	}
}
