/*
 * Fills the activity's track-info fields from the AudioItem alone, taking its title and
 * description and blanking artist, album, year and shoutcast. It removes dialog 3, prepares the
 * dialog and refreshes the views, then sets showingTrackInfo and shows dialog 2.
 */
package com.jalterix.meditasimusikaudio;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio186878 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio186878 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
