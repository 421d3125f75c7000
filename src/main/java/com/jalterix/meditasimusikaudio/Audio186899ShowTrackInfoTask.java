/*
 * Replaces the activity's DIALOG_GETTING_TRACK_INFO with DIALOG_TRACK_INFO. It fills the
 * activity's shared track info fields from the AudioItem alone and blanks artist, album, year and
 * Shoutcast, so values from an earlier track are not shown.
 */
package com.jalterix.meditasimusikaudio;

final class Audio186899ShowTrackInfoTask implements Runnable {
	final Audio186899 activity;
	final AudioItem item;

	Audio186899ShowTrackInfoTask(Audio186899 audio186899, AudioItem audioitem) {
		this.activity = audio186899;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio186899.DIALOG_GETTING_TRACK_INFO);
		// Clearing comes first, so the assignments below are the values that remain.
		this.activity.clearTrackInfo();
		// Only the scroll is reset here; the showDialog(2) below fills the views from the fields.
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The views are refreshed only after all six fields hold their final values.
		this.activity.updateTrackInfoViews();
		// showingTrackInfo is already true when the dialog is requested.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio186899.DIALOG_TRACK_INFO);
	}
}
