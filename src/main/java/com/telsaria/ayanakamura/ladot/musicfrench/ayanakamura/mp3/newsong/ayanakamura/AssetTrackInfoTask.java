/*
 * Background task that reads tag fields from an asset's bytes for a track-info dialog, and turns
 * any read failure into an empty result rather than an error.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset, which the screen opens as a file descriptor, from the asset's own
 * bytes. An asset that can't be read gives TrackInfo.empty(), so the dialog still shows the
 * playlist's title and description.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Closing the stream also closes the descriptor.
        try (InputStream in = descriptors[0].createInputStream()) {
            // Hands the stream to the inherited readTags. Only the first descriptor passed to the
            // task is read.
            return readTags(in);
        } catch (IOException e) {
            return TrackInfo.empty();
        }
    }
}
