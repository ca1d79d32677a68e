package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

/** The type under which the screens hold the bound cache service (AudioCacheService). */
public interface CacheBinding {
}
