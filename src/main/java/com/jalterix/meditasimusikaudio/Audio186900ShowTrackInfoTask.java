/*
 * Shows the Audio186900 activity's dialog 2 using only the AudioItem, after removing the dialog
 * with id 3. It writes all six of the activity's shared track info fields and sets
 * showingTrackInfo before the dialog is shown.
 */
package com.jalterix.meditasimusikaudio;

        final class Audio186900ShowTrackInfoTask implements Runnable {
    final Audio186900 trackInfoActivity;
    final AudioItem item;

    Audio186900ShowTrackInfoTask(Audio186900 audio, AudioItem item) {
        trackInfoActivity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        trackInfoActivity.removeDialog(3);
        // Clearing comes before the field writes so it does not undo them.
        trackInfoActivity.clearTrackInfo();
        // The dialog is prepared before the fields are set. Only the item's title and description
        // are filled, and the other fields are empty.
        trackInfoActivity.prepareTrackInfoDialog();
        trackInfoActivity.trackInfoTitle = item.title;
        trackInfoActivity.trackInfoArtist = "";
        trackInfoActivity.trackInfoAlbum = "";
        trackInfoActivity.trackInfoYear = "";
        trackInfoActivity.trackInfoShoutcast = "";
        trackInfoActivity.trackInfoDescription = item.description;
        // The views are refreshed after all six fields are set, so they show the item's values and
        // the blanks.
        trackInfoActivity.updateTrackInfoViews();
        // showingTrackInfo is true before showDialog is called.
        trackInfoActivity.showingTrackInfo = true;
        trackInfoActivity.showDialog(2);
    }
}
