/*
 * Callbacks get the track's download uri and its new CacheState.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

/** Told by an AudioCacheMap whenever one of its items changes state. */
public interface CacheStatusListener {
    void onStatusChanged(String downloadUri, CacheItem.CacheState state);
}
