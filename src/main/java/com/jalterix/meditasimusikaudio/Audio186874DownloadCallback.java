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
    this.activity.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String response, int errorCode)
  {
    switch (errorCode)
    {
    // Only codes -3 and -1 keep the response in lastBadHtml; all other errors are dropped.
    case -3: 
    case -1: 
      this.activity.lastBadHtml = response;
      break;
    default: 
      break;
    }
  }
}
