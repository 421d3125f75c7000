/*
 * Removes the activity's dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * with the activity as the toast's context.
 */
package com.jalterix.meditasimusikaudio;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio186878 audio;

    UnableToGetInfoRunnable(Audio186878 activity) {
        this.audio = activity;
    }

    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
