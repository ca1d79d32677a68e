/*
 * Listener bound to one Audio469647 screen and one item. A loaded TrackInfo goes to the screen's
 * showTrackInfo for that item, and a failed load at most stores the response.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

final class Audio469647_StatsLoadListener
  implements UrlTrackInfoTask.LoadListener
{
  final Audio469647 activity;
  final AudioItem audioItem;

  Audio469647_StatsLoadListener(Audio469647 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onLoaded(TrackInfo trackInfo)
  {
	  // Uses the item captured when the fetch began, so a result is shown for the track it was
	  // asked for.
	  activity.showTrackInfo(audioItem, trackInfo);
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
    	activity.lastBadHtml = response;
    }
  }
}
