package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

/**
 * Shows the item's own title and description, with every other track field left blank.
 */
final class Audio469662$18 implements Runnable {
    final Audio469662 audio;
    final AudioItem item;

    Audio469662$18(Audio469662 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Show the basic track info.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Show track details as a dialog.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
