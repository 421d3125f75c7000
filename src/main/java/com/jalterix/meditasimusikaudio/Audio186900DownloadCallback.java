package com.jalterix.meditasimusikaudio;

        /**
         * Track-info download callback implementation.
         */
        final class Audio186900DownloadCallback implements MetadataFetchTask.Callback {
    final Audio186900 trackInfoActivity;  // synthetic field
    final AudioItem val$item;

    Audio186900DownloadCallback(Audio186900 audio, AudioItem audioitem) {
        trackInfoActivity = audio;
        val$item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata audioresult) {
        // The result is shown for the item this callback was created with.
        trackInfoActivity.showTrackInfo(val$item, audioresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 keep the error text in lastBadHtml. All other codes are ignored.
        switch (i) {
            default:
                break;

            case -3:
            case -1:
                trackInfoActivity.lastBadHtml = s;
        }
    }
}
