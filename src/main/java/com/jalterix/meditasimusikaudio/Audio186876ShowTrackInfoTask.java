/*
 * Swaps the owner's wait dialog for its track information dialog. It clears and prepares that
 * dialog, fills in only the item's title and description, leaves artist, album, year and the
 * Shoutcast field as empty strings, and refreshes the views before showing the dialog.
 */
package com.jalterix.meditasimusikaudio;

/**
 * A task to display the track information dialogue for an {@link AudioItem}. 
 */
final class Audio186876ShowTrackInfoTask implements Runnable {
	final Audio186876 owner;
	final AudioItem item;
	
	Audio186876ShowTrackInfoTask(Audio186876 theOwner, AudioItem theItem) {
		owner = theOwner;
		item = theItem;
	}
	
	@Override
	public void run() {
		owner.removeDialog(Audio186876.DIALOG_TRACK_INFO_WAIT);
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
		owner.showDialog(Audio186876.DIALOG_TRACK_INFO);
	}
}
