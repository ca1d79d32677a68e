/*
 * Ends a failed track-info lookup on the Audio469647 screen, telling the user and leaving no
 * progress dialog up.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.widget.Toast;

/**
 * On failure this only removes dialog 3 and shows a long toast. No track-info field changes.
 */
final class Audio469647_TrackInfoFailureRunnable
  implements Runnable
{
  final Audio469647 activity;

  Audio469647_TrackInfoFailureRunnable(Audio469647 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
	  // removeDialog also drops the kept dialog, so a later showDialog(3) creates a new one.
	  activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
