/*
 * Failure path beside the track-details callback: it only ends the wait shown by dialog 3 and
 * leaves the owner's trackInfo fields and showingTrackInfo as they were.
 */
package com.jalterix.meditasimusikaudio;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports in a long toast that track info couldn't be fetched.
 */
final class Audio186902UnableToGetInfoTask implements Runnable {
    final Audio186902 owner;

    Audio186902UnableToGetInfoTask(Audio186902 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio186902.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
