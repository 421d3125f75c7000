/*
 * Hands a stream-metadata result, with the item, to the activity's showTrackInfo, and on failure
 * records the URL for two of the fetch error codes.
 */
package com.jalterix.meditasimusikaudio;

final class TrackInfoMetadataCallback implements MetadataFetchTask.Callback {
    final Audio186879 activity;
    final AudioItem item;
    TrackInfoMetadataCallback(Audio186879 activity,
                              AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the URL on the activity; any other error code is
        // ignored.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_NOT_SHOUTCAST :
            case MetadataFetchTask.ERROR_BAD_HTML : {
                // Only the URL is stored on the activity; nothing is shown to the user for any
                // error here.
                activity.lastBadHtml = url;
                break;
            }
        }
    }
}
