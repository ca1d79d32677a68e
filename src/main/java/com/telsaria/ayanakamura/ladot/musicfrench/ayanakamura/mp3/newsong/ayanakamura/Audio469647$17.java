package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

final class Audio469647$17
  implements TrackInfoCallback
{
  final Audio469647 this$0;
  final AudioItem val$audioItem;

  Audio469647$17(Audio469647 audio, AudioItem audioItem)
  {
    this.this$0 = audio;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void taskFinished(TrackInfo trackInfo)
  {
	  // Dialog 3 is removed before any field changes. Dialog 2 is shown only after
	  // showingTrackInfo is set.
	  this.this$0.removeDialog(3);
	  this.this$0.clearTrackInfo();
	  this.this$0.trackInfoTitle = this.val$audioItem.title;
    // A null result blanks artist, album and year, so nothing from an earlier track stays in the
    // fields.
    if (trackInfo != null)
    {
    	this.this$0.trackInfoArtist = trackInfo.artist;
    	this.this$0.trackInfoAlbum = trackInfo.album;
    	this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
    	this.this$0.trackInfoArtist = "";
    	this.this$0.trackInfoAlbum = "";
    	this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
