/*
 * Holds only the owner, which serves both as the host of the dialog and as the Context for the
 * toast. No track info field is touched, so earlier values stay on the owner.
 */
package com.jalterix.meditasimusikaudio;

import android.widget.Toast;

/**
 * This closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio186897UnableToGetInfoTask implements Runnable {
    final Audio186897 owner;
    
    Audio186897UnableToGetInfoTask(Audio186897 audio186897) {
        owner = audio186897;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio186897.TRACK_INFO_PROGRESS_DIALOG);
        // Toast.makeText must run on a thread with a Looper, normally the main thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
