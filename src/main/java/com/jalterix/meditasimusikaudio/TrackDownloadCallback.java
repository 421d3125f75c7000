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
    public final void onError(String debugInfo, int errorReason) {
        // Only codes -3 and -1 store debugInfo; every other code is ignored.
        switch (errorReason) {
            case -3:
            case -1:
                audio.lastBadHtml = debugInfo;
                break;
        }
    }

    final AudioItem item;
    final Audio186878 audio;
}
