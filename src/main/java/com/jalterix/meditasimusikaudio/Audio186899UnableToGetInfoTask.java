/*
 * Ends a failed track info request on the Audio186899 activity: it drops DIALOG_GETTING_TRACK_INFO
 * and shows unable_to_get_track_info as a long toast, with the activity as the Context.
 */
package com.jalterix.meditasimusikaudio;

import android.widget.Toast;

final class Audio186899UnableToGetInfoTask implements Runnable {
	
	final Audio186899 activity;

	Audio186899UnableToGetInfoTask(Audio186899 audio186899) {
		this.activity = audio186899;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio186899.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
