/*
 * Works like Audio186902's track-details callback, but for Audio186903. It closes progress dialog
 * 3, turns the details fetched for one item into the owner's track-info fields, and then opens
 * dialog 2.
 */
package com.jalterix.meditasimusikaudio;

final class Audio186903TrackDetailsCallback implements TrackDetailsCallback
{
	final AudioItem item;
	final Audio186903 outer;

	Audio186903TrackDetailsCallback(Audio186903 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackInfo) {
		// All track-info fields are reset and filled before updateTrackInfoViews is called. A null
		// trackInfo leaves artist, album and year empty rather than null. Title and description
		// always come from the item.
		this.outer.removeDialog(3);
		outer.clearTrackInfo();
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		// prepareTrackInfoDialog comes after the fields are set and before showDialog, so the
		// dialog is prepared with this item's values.
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
