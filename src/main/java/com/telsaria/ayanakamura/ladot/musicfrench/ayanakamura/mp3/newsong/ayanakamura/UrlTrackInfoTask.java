/*
 * Fetches a Shoutcast server's 7.html stats page in the background and turns its single
 * comma-separated line into a TrackInfo with listener counts, status, bitrate and song title.
 * doInBackground builds the page URL, reads at most about MAX_PAGE_BYTES of the reply and hands
 * the text to parseStats. A failure to connect, read or parse gives TrackInfo.empty(), which
 * TrackInfoTask then passes to the callback.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's stats from its Shoutcast server's stats page, {@code <stream url>/7.html}.
 * The page's body is one line: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate, song title. A page that doesn't parse, or no page, gives TrackInfo.empty(),
 * so the dialog still shows the playlist's title and description.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {
    // A server that sends its stream instead of the page would never end it.
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    /**
     * The outcome of a stats page fetch, as the screens' StatsLoadListener classes take it. onError's codes: -1, the
     * page has fewer fields than the stats line; -3, a count on the page is not a number. Both
     * come with the page that didn't parse; any other code means no page was read. The screens'
     * own lookups answer through their TrackInfoCallback alone.
     */
    public interface LoadListener {
        void onLoaded(TrackInfo trackInfo);

        void onError(String html, int errorCode);
    }

    public UrlTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first parameter is used.
        String streamUrl = urls[0];
        if (streamUrl.endsWith("/")) {
            streamUrl = streamUrl.substring(0, streamUrl.length() - 1);
        }
        URLConnection connection = null;
        try {
            connection = new URL(streamUrl + "/7.html").openConnection();
            // Shoutcast servers answer the page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                // The cap is checked before each 4096-byte read, so the page can end up to 4095
                // bytes past MAX_PAGE_BYTES.
                while ((page.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1)) {
                    page.write(buffer, 0, count);
                }
            }
            // The bytes are decoded as UTF-8 whatever charset the server names.
            return parseStats(new String(page.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return TrackInfo.empty();
        } finally {
            // Only an HttpURLConnection has disconnect; the stream itself is already closed by the
            // try-with-resources above.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private static TrackInfo parseStats(String html) {
        // The line sits in the page's body; the tags around it are dropped.
        String line = html.replaceAll("<[^>]*>", "").trim();
        // The song title comes last and may itself hold commas.
        String[] fields = line.split(",", 7);
        // For example, <html><body>12,1,30,100,8,128,Band - Song, Live</body></html> strips to the
        // bare line, and the limit of 7 leaves fields[6] as Band - Song, Live. A line with six or
        // fewer fields gives the empty result.
        if (fields.length < 7) {
            return TrackInfo.empty();
        }
        TrackInfo info = new TrackInfo();
        // All six counts must parse; a single bad number discards the whole line, so the result is
        // never half filled.
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
        // The title is not checked and may be empty.
        info.songTitle = fields[6].trim();
        return info;
    }
}
