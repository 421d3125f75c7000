/*
 * Turns the TrackDetails read for one item into the Audio186874 info dialog. The item supplies the
 * title and description, and the details supply artist, album and year.
 */
package com.jalterix.meditasimusikaudio;

/**
 * Fills the track-info fields for item and replaces dialog 3 with dialog 2.
 */
final class Audio186874TrackDetailsCallback
  implements TrackDetailsCallback
{
  final Audio186874 activity;
  final AudioItem item;

  Audio186874TrackDetailsCallback(Audio186874 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    // Dialog 3 is discarded before any field changes, and clearTrackInfo forgets the finished
    // lookup.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.infoTitle = this.item.title;
    // Without details, artist, album and year are cleared, so values from an earlier track are not
    // shown.
    if (details != null)
    {
      this.activity.infoArtist = details.artist;
      this.activity.infoAlbum = details.album;
      this.activity.infoYear = details.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    // Details never carry a stream field on this path, so that section always stays empty.
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    // The flag is set before dialog 2 is shown.
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
