package com.jalterix.meditasimusikaudio;

/**
 * This builds the track info dialog from the fetched details plus the item's own title and
 * description.
 */
final class Audio186897$17 implements TrackInfoCallback {
    final Audio186897 owner;
    
    Audio186897$17(Audio186897 audio186897, AudioItem audioitem) {
        owner = audio186897;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // The state is reset first so the values set below are not cleared.
        Audio186897.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio186897.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio186897.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    final AudioItem item;
}
