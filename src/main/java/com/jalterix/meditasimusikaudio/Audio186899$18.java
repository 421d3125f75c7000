package com.jalterix.meditasimusikaudio;

final class Audio186899$18 implements Runnable {
	final Audio186899 this$0;
	final AudioItem val$item;

	Audio186899$18(Audio186899 audio186899, AudioItem audioitem) {
		this.this$0 = audio186899;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		// Only the scroll is reset here; the showDialog(2) below fills the views from the fields.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
