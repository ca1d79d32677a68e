package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.widget.Toast;

/**
 * On failure this only removes dialog 3 and shows a long toast. No track-info field changes.
 */
final class Audio469647$19
  implements Runnable
{
  final Audio469647 this$0;

  Audio469647$19(Audio469647 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
	  this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
