/*
 * Merges received TrackDetails with the title and description of one captured AudioItem into the
 * Audio186900 activity's track info fields. Every one of the six fields is assigned after
 * clearTrackInfo, so each has a value from this call when dialog 2 opens. Dialog 3 is removed
 * before anything else happens.
 */
package com.jalterix.meditasimusikaudio;

        /**
         * Track-info callback implementation.
         */
        final class Audio186900TrackDetailsCallback implements TrackDetailsCallback {
    final Audio186900 trackInfoActivity;
    final AudioItem item;

    Audio186900TrackDetailsCallback(Audio186900 audio, AudioItem item) {
        trackInfoActivity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        trackInfoActivity.removeDialog(3);
        // clearTrackInfo runs before the assignments so it cannot undo them.
        trackInfoActivity.clearTrackInfo();
        trackInfoActivity.trackInfoTitle = item.title;
        // Null details still open the dialog, with the artist, album and year left empty.
        if (null != details) {
            // Each value is taken exactly as the details hold it, so a null artist inside non-null
            // details stays null here.
            trackInfoActivity.trackInfoArtist = details.artist;
            trackInfoActivity.trackInfoAlbum = details.album;
            trackInfoActivity.trackInfoYear = details.year;
        } else {
            trackInfoActivity.trackInfoArtist = "";
            trackInfoActivity.trackInfoAlbum = "";
            trackInfoActivity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, because only the item and details supply
        // values on this path.
        trackInfoActivity.trackInfoShoutcast = "";
        trackInfoActivity.trackInfoDescription = item.description;
        // The views are refreshed only after every field has its final value.
        trackInfoActivity.updateTrackInfoViews();
        trackInfoActivity.showingTrackInfo = true;
        // On this path the dialog is prepared after the fields are filled and refreshed, then
        // shown.
        trackInfoActivity.prepareTrackInfoDialog();
        trackInfoActivity.showDialog(2);
    }
}
