/*
 * Shows the track-info dialog for one item without any fetched details. It closes progress dialog
 * 3, resets the shared fields, blanks artist, album, year and Shoutcast text, and opens dialog 2
 * with the item's title and description.
 */
package com.jalterix.meditasimusikaudio;

final class Audio186903ShowTrackInfoTask implements Runnable
{
	final AudioItem item;
	final Audio186903 outer;

	Audio186903ShowTrackInfoTask(Audio186903 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		outer.clearTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are filled, which is the reverse of
		// the order in the track-details callback.
		outer.prepareTrackInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
