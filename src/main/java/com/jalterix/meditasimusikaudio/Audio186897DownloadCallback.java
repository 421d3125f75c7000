/*
 * Forwards the outcome of one metadata fetch to its Audio186897 owner. onResult hands the captured
 * AudioItem and the fetched StreamMetadata to showTrackInfo. onError only stores the failing URL
 * in the owner's lastBadHtml, and only for ERROR_NOT_SHOUTCAST and ERROR_BAD_HTML.
 */
package com.jalterix.meditasimusikaudio;

/**
 * This is the download callback for one item; a result opens that item's track info.
 */
final class Audio186897DownloadCallback implements MetadataFetchTask.Callback {
    final Audio186897 owner;
    
    Audio186897DownloadCallback(Audio186897 audio186897, AudioItem audioitem) {
        owner = audio186897;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the URL on the owner. All other codes are ignored.
        switch(errorCode) {
            // The two case labels share one body, so either code stores the URL.
            case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
            case MetadataFetchTask.ERROR_BAD_HTML:
                // A later matching error replaces the stored URL, and nothing in this class ever
                // clears it.
                owner.lastBadHtml = url;
                break;

            default:
                break;
        }
    }

    final AudioItem item;
}
