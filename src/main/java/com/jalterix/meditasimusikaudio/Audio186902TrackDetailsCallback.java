/*
 * Takes the track details fetched for one item and shows them in the owner's track-info dialog. It
 * removes the progress dialog, resets and refills the owner's shared trackInfo fields, refreshes
 * the views and then opens dialog 2.
 */
package com.jalterix.meditasimusikaudio;

/**
 * Closes dialog 3, fills the track info fields for one item and opens dialog 2.
 */
final class Audio186902TrackDetailsCallback implements TrackDetailsCallback {
    final Audio186902 owner;
    final AudioItem item;

    Audio186902TrackDetailsCallback(Audio186902 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        // The progress dialog is removed first so that it does not stay on screen under the info
        // dialog.
        owner.removeDialog(Audio186902.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // Null details blank artist, album and year, so values from an earlier track don't remain.
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast text is always blank on this path, because the details carry no stream
        // metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;

        // All fields are set before dialog 2 is shown, so it opens with this item's values.
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio186902.DIALOG_TRACK_INFO);
    }
}
