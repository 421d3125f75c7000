/*
 * Closes the track-info progress dialog and shows a long toast saying the track information could
 * not be fetched.
 */
package com.jalterix.meditasimusikaudio;

import android.widget.Toast;

final class TrackDetailsErrorTask implements Runnable {
    final Audio186879 activity;

    TrackDetailsErrorTask(Audio186879 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio186879.GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
