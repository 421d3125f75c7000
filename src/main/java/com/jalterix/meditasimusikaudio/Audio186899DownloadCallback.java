package com.jalterix.meditasimusikaudio;

/**
 * Fetch callback for one item. A result goes to showTrackInfo for val$item.
 */
final class Audio186899DownloadCallback implements MetadataFetchTask.Callback {
	
	final Audio186899 activity;
	final AudioItem val$item;

	Audio186899DownloadCallback(Audio186899 audio186899, AudioItem audioitem) {
		this.activity = audio186899;
		this.val$item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata audioResult) {
		this.activity.showTrackInfo(this.val$item, audioResult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep s in lastBadHtml. Other codes are ignored.
		switch (i) {
			case -3:
			case -1:
				this.activity.lastBadHtml = s;
				break;
				
			}
		
		
	}
}
