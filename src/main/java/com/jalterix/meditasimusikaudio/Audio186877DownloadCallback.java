package com.jalterix.meditasimusikaudio;

/**
 * A call-back that receives the result of fetching the stream metadata for an item.
 */
final class Audio186877DownloadCallback implements MetadataFetchTask.Callback {
	/**
	 * Only message ids -3 and -1 keep the HTML on the owner as lastBadHtml. Every other id is
	 * ignored.
	 */
	final Audio186877 owner;
	final AudioItem item;
	
	Audio186877DownloadCallback(Audio186877 theOwner, AudioItem theItem) {
		owner = theOwner;
		item = theItem;
	}
	
	@Override
	public void onResult(StreamMetadata theStreamMetadata) {
		owner.showTrackInfo(item,theStreamMetadata);
	}
	
	@Override
	public void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the URL on the owner as lastBadHtml. Every other code is
		// ignored.
		switch(errorCode) {
		case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
		case MetadataFetchTask.ERROR_BAD_HTML:
			owner.lastBadHtml = url;
			break;
		}
	}
}
