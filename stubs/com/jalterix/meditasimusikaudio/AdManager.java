package com.jalterix.meditasimusikaudio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad SDK's banner helper, which cannot be had here. It shows no ads: both calls
 * do nothing.
 */
public final class AdManager {

	private AdManager() {
	}

	/** adContainer may be null. */
	public static void loadBanner(Activity activity, LinearLayout adContainer) {
	}

	public static void refresh() {
	}
}
