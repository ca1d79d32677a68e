/*
 * Passes a UrlTrackInfoTask's result for one captured item back to the Audio469662 screen. On
 * failure it only records the response in the screen's lastBadHtml.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

/**
 * Fetch callback bound to one item. A successful fetch is shown as that item's track info. A
 * failure shows nothing.
 */
final class Audio469662_StatsLoadListener implements UrlTrackInfoTask.LoadListener {
    final Audio469662 audio;
    final AudioItem item;

    Audio469662_StatsLoadListener(Audio469662 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onLoaded(TrackInfo result) {
        // Passes the captured item, not the screen's current one, so a late result still belongs
        // to the track that started the load.
        audio.showTrackInfo(item, result);
    }

    @Override
    public void onError(String html, int errorCode) {
        // Only these error codes keep the returned html.
        if (errorCode == -1 || errorCode == -3) {
            // Other codes leave lastBadHtml unchanged, so it holds the last kept response, which
            // is not always the latest error.
            audio.lastBadHtml = html;
        }
    }
}
