/*
 * Opens a connection to the given URL and hands its input stream to the inherited readTags,
 * turning any I/O failure into the empty result.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the tags of a remote file from the start of its bytes, without downloading the rest. A
 * file that can't be fetched gives TrackInfo.empty(), so the dialog still shows the playlist's
 * title and description.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {
    public StreamTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        URLConnection connection = null;
        try {
            // Only the first URL is used.
            connection = new URL(urls[0]).openConnection();
            // The stream is closed before the finally block disconnects.
            try (InputStream in = connection.getInputStream()) {
                return readTags(in);
            }
        } catch (IOException e) {
            // A malformed URL also ends here, since MalformedURLException is an IOException.
            return TrackInfo.empty();
        } finally {
            // The rest of the file is not wanted: drop the connection rather than drain it.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
