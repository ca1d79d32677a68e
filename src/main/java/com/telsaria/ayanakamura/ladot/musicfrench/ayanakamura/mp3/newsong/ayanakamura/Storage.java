/*
 * Reports the external storage state as one boolean.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.os.Environment;

/** Whether the external storage that holds the download cache can be written. */
public final class Storage {
    private Storage() {
    }

    public static boolean isAvailable() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
