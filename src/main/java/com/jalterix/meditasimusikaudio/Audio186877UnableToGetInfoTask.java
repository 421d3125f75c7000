package com.jalterix.meditasimusikaudio;

import android.widget.Toast;

/**
 * A task to warn the user if it is not possible to get information about a track. 
 */
final class Audio186877UnableToGetInfoTask implements Runnable {
	final Audio186877 owner;
	
	Audio186877UnableToGetInfoTask(Audio186877 theOwner) {
		owner = theOwner;
	}
	
	@Override
	public void run() {
		// Dialog 3 is removed first, then the failure is reported with a long toast.
		owner.removeDialog(Audio186877.GETTING_TRACKINFO_DIALOG);
		Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
