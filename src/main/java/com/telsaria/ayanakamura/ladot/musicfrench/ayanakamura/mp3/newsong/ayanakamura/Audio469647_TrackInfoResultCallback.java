/*
 * Callback that turns a finished tag read into the Audio469647 screen's info dialog. It swaps the
 * progress dialog for dialog 2, taking title and description from the item and artist, album and
 * year from the read.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

final class Audio469647_TrackInfoResultCallback
  implements TrackInfoCallback
{
  final Audio469647 activity;
  final AudioItem audioItem;

  Audio469647_TrackInfoResultCallback(Audio469647 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void taskFinished(TrackInfo trackInfo)
  {
	  // Dialog 3 is removed before any field changes. Dialog 2 is shown only after
	  // showingTrackInfo is set.
	  activity.removeDialog(3);
	  // Runs before the fields are set, so the assignments below win over whatever it resets.
	  activity.clearTrackInfo();
	  activity.trackInfoTitle = audioItem.title;
    // A null result blanks artist, album and year, so nothing from an earlier track stays in the
    // fields.
    if (trackInfo != null)
    {
    	// Artist, album and year are taken exactly as the TrackInfo holds them.
    	activity.trackInfoArtist = trackInfo.artist;
    	activity.trackInfoAlbum = trackInfo.album;
    	activity.trackInfoYear = trackInfo.year;
    }
    else
    {
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    }
    // Shoutcast stays blank for every read. Title and description always come from the item, never
    // from the read.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
