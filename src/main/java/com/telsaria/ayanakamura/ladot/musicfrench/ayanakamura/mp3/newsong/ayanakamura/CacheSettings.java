/*
 * Static settings only: storage availability is asked of Storage on each call, and resuming queued
 * downloads is a fixed constant.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

/**
 * The download cache's settings, read by the screens' CacheSyncTask on a worker thread, so they
 * need no context.
 */
public final class CacheSettings {
    // Downloads still queued when the app last stopped are started again when a screen binds.
    private static final boolean RESUME_DOWNLOADS = true;

    /**
     * Private, so the class is never instantiated.
     */
    private CacheSettings() {
    }

    /** Downloaded files can only be on disk while external storage is mounted. */
    public static boolean hasExternalStorage() {
        return Storage.isAvailable();
    }

    public static boolean shouldResumeDownloads() {
        return RESUME_DOWNLOADS;
    }
}
