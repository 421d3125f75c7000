/*
 * Resets the activity's track-info fields to the item's title and description with every other
 * field blank, then swaps the progress dialog for the track-info dialog.
 */
package com.jalterix.meditasimusikaudio;

final class ResetTrackInfoTask implements Runnable {
    final Audio186879 activity;
    final AudioItem item;

    ResetTrackInfoTask(Audio186879 activity,
                               AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio186879.GETTING_TRACK_INFO);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        // The dialog is prepared before these fields are set, and updateTrackInfoViews then pushes
        // the new values into its views before it is shown.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio186879.TRACK_INFO);
    }
}
