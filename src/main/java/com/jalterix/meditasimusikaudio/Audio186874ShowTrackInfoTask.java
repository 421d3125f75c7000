/*
 * A Runnable posted to the activity's thread. It replaces the progress dialog with the info dialog
 * and fills the activity's info fields from the item alone.
 */
package com.jalterix.meditasimusikaudio;

/**
 * Shows the info dialog with only the item's own title and description. Every field that normally
 * comes from track details is cleared.
 */
final class Audio186874ShowTrackInfoTask
  implements Runnable
{
  final Audio186874 activity;
  final AudioItem item;

  Audio186874ShowTrackInfoTask(Audio186874 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // The progress dialog is removed first, so the two dialogs are never on screen together.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.prepareTrackInfoDialog();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoShoutcast = "";
    this.activity.infoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
