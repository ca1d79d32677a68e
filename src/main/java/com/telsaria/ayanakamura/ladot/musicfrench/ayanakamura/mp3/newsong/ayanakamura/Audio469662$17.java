package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

final class Audio469662$17 implements TrackInfoCallback {
    final Audio469662 audio;
    final AudioItem item;

    Audio469662$17(Audio469662 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    @Override
    public void taskFinished(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Show track details as a dialog.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
