/*
 * Routes a metadata fetch for one item back to an Audio186903 screen. A result goes to
 * showTrackInfo together with that item, and the matching error codes record the failing URL in
 * lastBadHtml.
 */
package com.jalterix.meditasimusikaudio;

final class Audio186903DownloadCallback implements MetadataFetchTask.Callback
{
	final AudioItem item;
	final Audio186903 outer;

	Audio186903DownloadCallback(Audio186903 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(StreamMetadata result) {
		// Passes the result together with the item captured at construction.
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the URL; other codes are ignored.
		switch (errorCode) {
		case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
		case MetadataFetchTask.ERROR_BAD_HTML:
			// Only the latest such URL is kept, since each one overwrites the last.
			this.outer.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
