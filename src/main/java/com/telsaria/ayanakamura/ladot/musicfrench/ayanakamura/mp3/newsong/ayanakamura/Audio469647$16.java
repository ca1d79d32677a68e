package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

final class Audio469647$16
  implements UrlTrackInfoTask.LoadListener
{
  final Audio469647 this$0;
  final AudioItem val$audioItem;

  Audio469647$16(Audio469647 audio, AudioItem audioItem)
  {
    this.this$0 = audio;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void onLoaded(TrackInfo trackInfo)
  {
	  this.this$0.showTrackInfo(this.val$audioItem, trackInfo);
  }

  @Override
  public final void onError(String response, int errorCode)
  {
    switch (errorCode)
    {
    // Only error codes -3 and -1 keep the response in lastBadHtml. Any other error is dropped
    // silently.
    case -3:
    case -1:
    	this.this$0.lastBadHtml = response;
    }
  }
}
