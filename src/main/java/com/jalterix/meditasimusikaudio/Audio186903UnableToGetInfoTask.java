/*
 * Failure path for Audio186903's track-info fetch: it closes progress dialog 3 and shows a long
 * toast, leaving the trackInfo fields unchanged.
 */
package com.jalterix.meditasimusikaudio;

import android.widget.Toast;

final class Audio186903UnableToGetInfoTask implements Runnable
{
	final Audio186903 outer;

	Audio186903UnableToGetInfoTask(Audio186903 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
