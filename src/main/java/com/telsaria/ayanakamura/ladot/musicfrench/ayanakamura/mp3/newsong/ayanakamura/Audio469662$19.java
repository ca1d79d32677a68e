package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.widget.Toast;

/**
 * Removes dialog 3, then shows a long toast saying track info could not be fetched.
 */
final class Audio469662$19 implements Runnable {
    final Audio469662 audio;

    Audio469662$19(Audio469662 audio2) {
        audio = audio2;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
