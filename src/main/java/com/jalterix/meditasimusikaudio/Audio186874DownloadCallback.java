/*
 * Carries one item through a MetadataFetchTask lookup for Audio186874. A result is shown against
 * that item, and two error codes record the failed URL on the activity.
 */
package com.jalterix.meditasimusikaudio;

/**
 * Metadata callback for one item; the result is handed back to the activity.
 */
final class Audio186874DownloadCallback
  implements MetadataFetchTask.Callback
{
  final Audio186874 activity;
  final AudioItem item;

  Audio186874DownloadCallback(Audio186874 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(StreamMetadata metadata)
  {
    // The item captured in the constructor is passed along with the metadata, so the result
    // belongs to the row that asked for it.
    this.activity.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    switch (errorCode)
    {
    // Only these two codes keep the URL in lastBadHtml; all other errors are dropped.
    case MetadataFetchTask.ERROR_NOT_SHOUTCAST: 
    case MetadataFetchTask.ERROR_BAD_HTML: 
      this.activity.lastBadHtml = url;
      break;
    default: 
      break;
    }
  }
}
