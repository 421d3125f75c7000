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
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML; other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			this.outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
