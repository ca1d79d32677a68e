/*
 * Receives the tag read for one item and fills the Audio469662 screen's track fields from it. It
 * then replaces the progress dialog with the track-info dialog.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

final class Audio469662_TrackInfoResultCallback implements TrackInfoCallback {
    final Audio469662 audio;
    final AudioItem item;

    Audio469662_TrackInfoResultCallback(Audio469662 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void taskFinished(TrackInfo trackInfo) {
        audio.removeDialog(Audio469662.GETTING_INFO_DIALOG_ID);
        // Runs before the fields are set, so the values below win over whatever it resets.
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank, so a failed
        // read still shows the item's title and description.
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
        // Shoutcast is always blank here, and title and description always come from the item,
        // whatever the read returned.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Show track details as a dialog.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio469662.TRACK_INFO_DIALOG_ID);
    }
}
