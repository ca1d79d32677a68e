/*
 * Runnable bound to one Audio469662 screen for a failed track-info lookup. The screen's track
 * fields keep their earlier values.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.widget.Toast;

/**
 * Removes dialog 3, then shows a long toast saying track info could not be fetched.
 */
final class Audio469662_TrackInfoFailureRunnable implements Runnable {
    final Audio469662 audio;

    Audio469662_TrackInfoFailureRunnable(Audio469662 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // Uses the screen's own id constant, the same one that the result callbacks remove.
        audio.removeDialog(Audio469662.GETTING_INFO_DIALOG_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
