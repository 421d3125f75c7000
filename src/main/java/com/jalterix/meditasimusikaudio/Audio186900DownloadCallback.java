/*
 * Relays a MetadataFetchTask outcome for one AudioItem to an Audio186900 activity. onResult passes
 * the item and the metadata to showTrackInfo, and onError may store the URL in the activity's
 * lastBadHtml.
 */
package com.jalterix.meditasimusikaudio;

        /**
         * Track-info download callback implementation.
         */
        final class Audio186900DownloadCallback implements MetadataFetchTask.Callback {
    final Audio186900 trackInfoActivity;
    final AudioItem item;

    Audio186900DownloadCallback(Audio186900 audio, AudioItem item) {
        trackInfoActivity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        // The result is shown for the item this callback was created with.
        trackInfoActivity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -1 and -3 keep the URL in lastBadHtml. All other codes are ignored.
        switch (errorCode) {
            // default is placed first, and its break is what keeps unmatched codes from falling
            // through into the assignment below.
            default:
                break;

            case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
            case MetadataFetchTask.ERROR_BAD_HTML:
                // As the last statement of the switch this needs no break. A matching code
                // overwrites any URL stored before.
                trackInfoActivity.lastBadHtml = url;
        }
    }
}
