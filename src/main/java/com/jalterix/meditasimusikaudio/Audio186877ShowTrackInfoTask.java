/*
 * Closes the owner's getting-track-info dialog and opens its track info dialog. The dialog shows
 * the item's own title and description, with artist, album, year and the Shoutcast field blanked,
 * and the views are refreshed and showingTrackInfo is set before it is shown.
 */
package com.jalterix.meditasimusikaudio;

/**
 * A task to display the track information dialogue for an {@link AudioItem}. 
 */
final class Audio186877ShowTrackInfoTask implements Runnable {
	final Audio186877 owner;
	final AudioItem item;
	
	Audio186877ShowTrackInfoTask(Audio186877 theOwner, AudioItem theItem) {
		owner = theOwner;
		item = theItem;
	}
	
	@Override
	public void run() {
		owner.removeDialog(Audio186877.GETTING_TRACKINFO_DIALOG);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio186877.TRACKINFO_DIALOG);
	}
}
