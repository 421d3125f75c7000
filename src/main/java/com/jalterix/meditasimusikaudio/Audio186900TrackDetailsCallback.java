package com.jalterix.meditasimusikaudio;

        /**
         * Track-info callback implementation.
         */
        final class Audio186900TrackDetailsCallback implements TrackDetailsCallback {
    final Audio186900 trackInfoActivity;  // synthetic field
    final AudioItem val$item;

    Audio186900TrackDetailsCallback(Audio186900 audio, AudioItem audioitem) {
        trackInfoActivity = audio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackinfo) {
        trackInfoActivity.removeDialog(3);
        trackInfoActivity.clearTrackInfo();
        trackInfoActivity.trackInfoTitle = val$item.title;
        // A null trackinfo still opens the dialog, with the artist, album and year left empty.
        if (null != trackinfo) {
            trackInfoActivity.trackInfoArtist = trackinfo.artist;
            trackInfoActivity.trackInfoAlbum = trackinfo.album;
            trackInfoActivity.trackInfoYear = trackinfo.year;
        } else {
            trackInfoActivity.trackInfoArtist = "";
            trackInfoActivity.trackInfoAlbum = "";
            trackInfoActivity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, because only the item and trackinfo supply
        // values on this path.
        trackInfoActivity.trackInfoShoutcast = "";
        trackInfoActivity.trackInfoDescription = val$item.description;
        trackInfoActivity.updateTrackInfoViews();
        trackInfoActivity.showingTrackInfo = true;
        // On this path the dialog is prepared after the fields are filled and refreshed, then
        // shown.
        trackInfoActivity.prepareTrackInfoDialog();
        trackInfoActivity.showDialog(2);
    }
}
