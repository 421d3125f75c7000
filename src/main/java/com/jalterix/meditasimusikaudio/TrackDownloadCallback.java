/*
 * Bridges a metadata fetch back to the activity: a result is passed together with the stored track
 * to showTrackInfo. An error at most records the failing URL in lastBadHtml and shows nothing to
 * the user.
 */
package com.jalterix.meditasimusikaudio;

final class TrackDownloadCallback implements MetadataFetchTask.Callback {
    TrackDownloadCallback(Audio186878 activity, AudioItem track) {
        this.audio = activity;
        this.item = track;
    }

    @Override
    public final void onResult(StreamMetadata info) {
        audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 store the URL; every other code is ignored.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
            case MetadataFetchTask.ERROR_BAD_HTML:
                audio.lastBadHtml = url;
                break;
        }
    }

    final AudioItem item;
    final Audio186878 audio;
}
