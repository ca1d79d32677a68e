/*
 * Carries lookup results as fields that code in this package fills and the screens read.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

/**
 * What a track info lookup found: a live stream's stats from its server, or a file's tags. Every
 * text is "" when unknown. A lookup that found nothing answers the one shared empty() instance,
 * which the screens tell apart by reference.
 */
public class TrackInfo {
    /**
     * Shared by every caller, so its fields must not be written.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public String artist = "";
    public String album = "";
    public String year = "";
    /**
     * Package-private, so only code in this package sets it; other code reads it through
     * getSongTitle.
     */
    String songTitle = "";

    // The stream server's stats; a status other than 0 means the stream is online.
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * Like the other stats, this stays 0 unless a server lookup fills it.
     */
    public int bitrate;

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song a live stream is playing. */
    public String getSongTitle() {
        return songTitle;
    }
}
