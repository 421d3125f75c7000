/*
 * Closes the Audio186900 activity's dialog with id 3 and shows unable_to_get_track_info as a long
 * toast. The activity doubles as the toast's Context, and no track info field changes.
 */
package com.jalterix.meditasimusikaudio;

import android.widget.Toast;

        /**
         * Reports that the track info could not be fetched.
         */
        final class Audio186900UnableToGetInfoTask implements Runnable {
    final Audio186900 trackInfoActivity;

    Audio186900UnableToGetInfoTask(Audio186900 audio) {
        trackInfoActivity = audio;
    }

    @Override
    public final void run() {
        trackInfoActivity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(trackInfoActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
