package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

/**
 * Fills the track info from the audio item alone, with artist, album, year and shoutcast blank,
 * then shows dialog 2.
 */
final class Audio469647$18
  implements Runnable
{
  final Audio469647 this$0;
  final AudioItem val$audioItem;

  Audio469647$18(Audio469647 audio, AudioItem audioItem)
  {
    this.this$0 = audio;
    this.val$audioItem = audioItem;
  }

  @Override
  public final void run()
  {
	  this.this$0.removeDialog(3);
	  this.this$0.clearTrackInfo();
	  this.this$0.trackInfoTitle = this.val$audioItem.title;
	  this.this$0.trackInfoArtist = "";
	  this.this$0.trackInfoAlbum = "";
	  this.this$0.trackInfoYear = "";
	  this.this$0.trackInfoShoutcast = "";
	  this.this$0.trackInfoDescription = this.val$audioItem.description;
	  this.this$0.showingTrackInfo = true;
	  this.this$0.showDialog(2);
  }
}
