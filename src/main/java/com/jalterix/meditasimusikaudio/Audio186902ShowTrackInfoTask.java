/*
 * Swaps the owner's DIALOG_GETTING_TRACK_INFO for DIALOG_TRACK_INFO. It fills the owner's shared
 * track info fields from the AudioItem alone and touches no fetched data.
 */
package com.jalterix.meditasimusikaudio;

/**
 * Shows the track info dialog with only the item's title and description. The other fields are
 * blanked so an earlier track's values don't remain.
 */
final class Audio186902ShowTrackInfoTask implements Runnable {
    final Audio186902 owner;
    final AudioItem item;

    Audio186902ShowTrackInfoTask(Audio186902 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio186902.DIALOG_GETTING_TRACK_INFO);
        // clearTrackInfo goes before the field writes so it cannot erase them.
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // updateTrackInfoViews runs once all six fields hold their final values.
        owner.updateTrackInfoViews();
        // showingTrackInfo is already true when showDialog is called.
        owner.showingTrackInfo = true;

        owner.showDialog(Audio186902.DIALOG_TRACK_INFO);
    }
}
