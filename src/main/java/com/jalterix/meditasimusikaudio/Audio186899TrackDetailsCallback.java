/*
 * Turns received TrackDetails for a captured AudioItem into the Audio186899 activity's track info
 * state. It closes DIALOG_GETTING_TRACK_INFO first, then fills the fields and opens
 * DIALOG_TRACK_INFO.
 */
package com.jalterix.meditasimusikaudio;

final class Audio186899TrackDetailsCallback implements TrackDetailsCallback {
	
	final Audio186899 activity;
	final AudioItem item;

	Audio186899TrackDetailsCallback(Audio186899 audio186899, AudioItem audioitem)
	{
		this.activity = audio186899;
		this.item = audioitem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackInfo) {
		this.activity.removeDialog(Audio186899.DIALOG_GETTING_TRACK_INFO);
		// Clearing comes before any assignment, so the new values survive.
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// Null details still open the dialog. For example, null gives "" for artist, album and
		// year, while the title still comes from the item.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The Shoutcast field is blank on this path, because neither the item nor the details
		// supply it.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		// Here prepareTrackInfoDialog follows updateTrackInfoViews, whereas
		// Audio186899ShowTrackInfoTask calls it before setting the fields.
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(Audio186899.DIALOG_TRACK_INFO);
	}
}
