/*
 * Lets a track lookup hand its TrackInfo result back to the screen.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

/** Receives the result of a TrackInfoTask on the main thread, once, unless the task is cancelled. */
public interface TrackInfoCallback {
    void taskFinished(TrackInfo trackInfo);
}
