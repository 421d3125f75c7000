/*
 * Receives fetched track details, fills the activity's track-info fields from them and from the
 * item, and shows the track-info dialog in place of the progress dialog.
 */
package com.jalterix.meditasimusikaudio;

final class TrackDetailsLoadedListener implements TrackDetailsCallback {
    final Audio186879 activity;
    final AudioItem item;

    TrackDetailsLoadedListener(Audio186879 activity,
                               AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        activity.removeDialog(Audio186879.GETTING_TRACK_INFO);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank beside the
        // item's title and description.
        if (trackDetails != null) {
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.trackInfoYear = trackDetails.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // The dialog is prepared only after the fields are set and the views updated.
        activity.prepareTrackInfoDialog();
        activity.showDialog(Audio186879.TRACK_INFO);
    }
}
