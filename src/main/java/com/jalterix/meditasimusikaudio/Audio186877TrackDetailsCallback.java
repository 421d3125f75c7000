package com.jalterix.meditasimusikaudio;

/**
 * A callback that is run when information about a track has been downloaded. Passes this information to the 
 * next stage in displaying the information about the track to the user. 
 */
final class Audio186877TrackDetailsCallback implements TrackDetailsCallback {
	final Audio186877 owner;
	final AudioItem item;
	
	Audio186877TrackDetailsCallback(Audio186877 theOwner, AudioItem theItem) {
		owner = theOwner;
		item = theItem;
	}
	
	@Override
	public void onTrackDetails(TrackDetails theDetails) {
		owner.removeDialog(Audio186877.GETTING_TRACKINFO_DIALOG);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// Null details still open the dialog, with empty artist, album and year rather than nulls.
		if(theDetails!=null) {
			owner.trackInfoArtist = theDetails.artist;
			owner.trackInfoAlbum = theDetails.album;
			owner.trackInfoYear = theDetails.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Here the image load comes after the fields and showingTrackInfo are set. The
		// show-track-info task starts it before setting them.
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio186877.TRACKINFO_DIALOG);
	}
}
