/*
 * Holds a track's cache state, file and playback position as volatile public fields, so a change
 * written on one thread is seen on other threads without locking.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

/**
 * One track's record in an AudioCacheMap. filePath holds the file's name inside the map's
 * directory (or an absolute path); persisted is set while that file is on disk.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public volatile CacheState state = CacheState.NONE;
    public volatile boolean persisted;
    public volatile String filePath = "";
    // The stored playback position, reset when a track is restarted.
    public volatile int progress;

    /** A record for an unknown track: no file, state NONE. */
    public static CacheItem empty() {
        // Each call makes a new record, so callers never share one.
        return new CacheItem();
    }
}
