/*
 * Bridges MetadataFetchTask outcomes for one AudioItem to an Audio186899 activity. Success is
 * delegated entirely to showTrackInfo, and a failure can only record the URL in the activity's
 * lastBadHtml.
 */
package com.jalterix.meditasimusikaudio;

/**
 * Fetch callback for one item. A result goes to showTrackInfo for the item.
 */
final class Audio186899DownloadCallback implements MetadataFetchTask.Callback {
	
	final Audio186899 activity;
	final AudioItem item;

	Audio186899DownloadCallback(Audio186899 audio186899, AudioItem audioitem) {
		this.activity = audio186899;
		this.item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata audioResult) {
		this.activity.showTrackInfo(this.item, audioResult);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the URL in lastBadHtml. Other codes are ignored.
		switch (errorCode) {
			// The two case labels share one body. With no default branch, any other code simply
			// leaves the switch without effect.
			case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
			case MetadataFetchTask.ERROR_BAD_HTML:
				// A later matching error overwrites the earlier URL.
				this.activity.lastBadHtml = url;
				break;
				
			}
		
		
	}
}
