/*
 * Runnable for the Audio469662 screen that swaps the getting-info dialog for the track-info
 * dialog, filled from the playlist item alone.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

/**
 * Shows the item's own title and description, with every other track field left blank.
 */
final class Audio469662_ShowItemInfoRunnable implements Runnable {
    final Audio469662 audio;
    final AudioItem item;

    Audio469662_ShowItemInfoRunnable(Audio469662 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // Removed rather than dismissed, so the next showDialog with this id creates a fresh
        // dialog.
        audio.removeDialog(Audio469662.GETTING_INFO_DIALOG_ID);
        // Resets the screen's fields before this item's values go in, so nothing from an earlier
        // track stays behind.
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
        // The flag and all the fields are set before this call, so the dialog finds them in place
        // as it is built.
        audio.showDialog(Audio469662.TRACK_INFO_DIALOG_ID);
    }
}
