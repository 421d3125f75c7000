package com.jalterix.meditasimusikaudio;

final class Audio186903$17 implements TrackInfoCallback
{
	final AudioItem item;
	final Audio186903 outer;

	Audio186903$17(Audio186903 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// All track-info fields are reset and filled before updateTrackInfoViews is called. A null
		// trackInfo leaves artist, album and year empty rather than null. Title and description
		// always come from the item.
		this.outer.removeDialog(3);
		Audio186903.clearTrackInfo(outer);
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
		Audio186903.updateTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		Audio186903.resetTrackInfoState(this.outer);
		this.outer.showDialog(2);
	}
}
