/*
 * Routes one metadata fetch to an Audio186902. onResult always calls showTrackInfo with the
 * captured item, and onError writes the failing URL to lastBadHtml only for ERROR_NOT_SHOUTCAST
 * and ERROR_BAD_HTML.
 */
package com.jalterix.meditasimusikaudio;

/**
 * Passes fetched metadata for one item to its owner. A fetch error shows nothing and can only
 * record the received text.
 */
final class Audio186902DownloadCallback implements MetadataFetchTask.Callback {
   final Audio186902 owner;
   final AudioItem item;

   Audio186902DownloadCallback(Audio186902 audio, AudioItem item) {
       this.owner = audio;
       this.item = item;
   }

   @Override
   public final void onResult(StreamMetadata result) {
       owner.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String url, int errorCode) {
       // only these error codes keep the URL
       switch (errorCode) {
           case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
           case MetadataFetchTask.ERROR_BAD_HTML:
               // A later matching error replaces the stored URL, and nothing in this class clears
               // it.
               owner.lastBadHtml = url;
               break;
           // Other codes leave lastBadHtml at its earlier value.
           default:
               break;
       }
   }
}
