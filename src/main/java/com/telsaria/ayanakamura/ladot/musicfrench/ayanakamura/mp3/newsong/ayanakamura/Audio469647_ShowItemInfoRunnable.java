/*
 * Runnable for the Audio469647 screen that swaps the progress dialog for the info dialog, using
 * only what the playlist item already holds.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

/**
 * Fills the track info from the audio item alone, with artist, album, year and shoutcast blank,
 * then shows dialog 2.
 */
final class Audio469647_ShowItemInfoRunnable
  implements Runnable
{
  final Audio469647 activity;
  final AudioItem audioItem;

  Audio469647_ShowItemInfoRunnable(Audio469647 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
	  // Removed rather than dismissed, so the next showDialog(3) builds that dialog afresh.
	  activity.removeDialog(3);
	  // Resets the screen's fields before this item's values go in, so nothing from an earlier
	  // track stays behind.
	  activity.clearTrackInfo();
	  activity.trackInfoTitle = audioItem.title;
	  activity.trackInfoArtist = "";
	  activity.trackInfoAlbum = "";
	  activity.trackInfoYear = "";
	  activity.trackInfoShoutcast = "";
	  activity.trackInfoDescription = audioItem.description;
	  // The flag is set before showDialog, so whatever builds dialog 2 already sees it as true.
	  activity.showingTrackInfo = true;
	  activity.showDialog(2);
  }
}
