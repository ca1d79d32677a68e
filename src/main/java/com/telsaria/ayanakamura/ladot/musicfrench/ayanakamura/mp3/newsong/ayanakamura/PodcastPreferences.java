/*
 * Reads the chosen player type, with STREAM when none is stored.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.content.Context;

/** The player settings kept in the app's default preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
