/*
 * Swaps the owner's TRACK_INFO_PROGRESS_DIALOG for TRACK_INFO_DIALOG in one run. It works only
 * through the owner's shared track info fields and methods, so it needs no result from any fetch.
 */
package com.jalterix.meditasimusikaudio;

/**
 * This opens the track info dialog without fetched details. Only the item's title and description
 * are filled in, and the rest is blank.
 */
final class Audio186897ShowTrackInfoTask implements Runnable {
    final Audio186897 owner;
    
    Audio186897ShowTrackInfoTask(Audio186897 audio186897, AudioItem audioitem) {
        owner = audio186897;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio186897.TRACK_INFO_PROGRESS_DIALOG);
        // clearTrackInfo comes before the field writes so it cannot wipe the values set below.
        owner.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields change, unlike in
        // Audio186897TrackDetailsCallback, where it runs after them.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed only once all six fields hold their final values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio186897.TRACK_INFO_DIALOG);
    }

    final AudioItem item;
}
