/*
 * Implements TrackDetailsCallback for a single AudioItem captured at construction. However the
 * request was started, the dialog always shows that item's title and description next to whatever
 * details arrive, and it writes the same six owner fields as Audio186897ShowTrackInfoTask.
 */
package com.jalterix.meditasimusikaudio;

/**
 * This builds the track info dialog from the fetched details plus the item's own title and
 * description.
 */
final class Audio186897TrackDetailsCallback implements TrackDetailsCallback {
    final Audio186897 owner;
    
    Audio186897TrackDetailsCallback(Audio186897 audio186897, AudioItem audioitem) {
        owner = audio186897;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(Audio186897.TRACK_INFO_PROGRESS_DIALOG);
        // The state is reset first so the values set below are not cleared.
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result is not treated as an error: the dialog still opens with blank details. For
        // example, details with artist "A" give trackInfoArtist "A", while null details give "".
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Neither the item nor the details supply a Shoutcast value, so this field is always blank
        // on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // prepareTrackInfoDialog comes after updateTrackInfoViews here, the reverse of the order
        // in Audio186897ShowTrackInfoTask.
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio186897.TRACK_INFO_DIALOG);
    }

    final AudioItem item;
}
