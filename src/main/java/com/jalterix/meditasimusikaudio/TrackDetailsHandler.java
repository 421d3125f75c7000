/*
 * Receives fetched track details and shows them in the activity's track-info dialog, taking title
 * and description from the track and artist, album and year from the details. Dialog 3 is removed
 * first; the dialog is prepared after the views are refreshed, and dialog 2 is shown last.
 */
package com.jalterix.meditasimusikaudio;

final class TrackDetailsHandler implements TrackDetailsCallback {
    final Audio186878 audio;
    final AudioItem item;

    TrackDetailsHandler(Audio186878 activity, AudioItem track) {
        this.audio = activity;
        this.item = track;
    }

    @Override
    public final void onTrackDetails(TrackDetails info) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
