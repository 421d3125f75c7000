package com.jalterix.meditasimusikaudio;

/**
 * Fetch callback for one item. A result goes to showTrackInfo for val$item.
 */
final class Audio186899$16 implements MetadataFetchTask.Callback {
	
	final Audio186899 this$0;
	final AudioItem val$item;

	Audio186899$16(Audio186899 audio186899, AudioItem audioitem) {
		this.this$0 = audio186899;
		this.val$item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata audioResult) {
		this.this$0.showTrackInfo(this.val$item, audioResult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep s in lastBadHtml. Other codes are ignored.
		switch (i) {
			case -3:
			case -1:
				this.this$0.lastBadHtml = s;
				break;
				
			}
		
		
	}
}
