/*
 * Value object for one playlist entry: its uri, display text, optional tags and a track type.
 * Where it plays from depends on both the type and the uri, since any http or https uri counts as
 * remote, even for ASSET. isSameTrack compares the uri only, while areEqual also compares title
 * and type. The parcel form writes seven fields in a fixed order that the parcel constructor reads
 * back in the same order.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset inside the playlist's folder, a remote file, a live stream or
 * a podcast feed that expands into episodes. Parcelable so the screens can put it in intents and
 * saved state.
 */
public class AudioItem implements Parcelable {
    /** The track types that the resource arrays name. */
    public enum TrackType {
        ASSET("asset"), FILE("file"), STREAM("stream"), FEED("feed");

        final String arrayName;

        TrackType(String arrayName) {
            this.arrayName = arrayName;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** An unknown or empty name is a remote file for a URL and an asset otherwise. */
        static TrackType fromName(String name, String uri) {
            for (TrackType type : values()) {
                // Compared case-insensitively, so "Stream" and "STREAM" both give STREAM.
                if (type.arrayName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return isUrl(uri) ? FILE : ASSET;
        }
    }

    /**
     * One shared instance with public, mutable fields, so a change made through empty() reaches
     * every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isUrl(String uri) {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isRemote() {
        return isUrl(uri);
    }

    public boolean isAsset() {
        // An item typed ASSET but with an http uri is not an asset and plays as remote.
        return (type == TrackType.ASSET) && !isRemote();
    }

    public boolean isDownloadable() {
        // The same test as isRemote, so streams and feeds with a web uri also count as
        // downloadable.
        return isRemote();
    }

    public boolean isSameTrack(AudioItem other) {
        // A null uri never matches, not even another null uri.
        return (other != null) && (uri != null) && uri.equals(other.uri);
    }

    /** Null-safe: two nulls are equal; otherwise uri, title and type must match. */
    public static boolean areEqual(AudioItem first, AudioItem second) {
        if ((first == null) || (second == null)) {
            return first == second;
        }
        // Description and tags are ignored, so items that differ only there are equal.
        return equal(first.uri, second.uri) && equal(first.title, second.title) && (first.type == second.type);
    }

    private static boolean equal(String first, String second) {
        return (first == null) ? (second == null) : first.equals(second);
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Reads in the order writeToParcel writes. valueOf throws for a name that this enum lacks.
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written by enum name, which the parcel constructor turns back with valueOf.
        out.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
