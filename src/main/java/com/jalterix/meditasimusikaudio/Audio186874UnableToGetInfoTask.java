/*
 * Posted when no track info can be obtained. It closes the progress dialog and shows a long toast.
 */
package com.jalterix.meditasimusikaudio;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure with a long toast.
 */
final class Audio186874UnableToGetInfoTask
  implements Runnable
{
  final Audio186874 activity;

  Audio186874UnableToGetInfoTask(Audio186874 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
