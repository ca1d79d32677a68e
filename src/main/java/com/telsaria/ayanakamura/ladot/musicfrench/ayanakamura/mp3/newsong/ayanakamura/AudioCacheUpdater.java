/*
 * Marks one record as downloaded in a named cache file, from a foreground IntentService. It
 * prefers the map that AudioCacheService holds under that name, otherwise reads the file,
 * otherwise starts empty, and then writes the result back through writeTo.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the service's current one: KEY's
 * file at PATH goes into AUDIO_CACHE_FILENAME as downloaded. Answers SAVED or ERROR with the
 * extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura";
    // Apart from the download and saver notifications, so that the updater's end removes neither.
    private static final int NOTIFICATION_ID = 0x0bd7;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returns before any broadcast is built, so an intent with another action gets no answer
        // at all.
        if (!(PREFIX + ".AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + ".extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + ".extra.KEY");
        String result;
        try {
            // A map of that file still held in memory is changed too, or its next save would
            // drop the record.
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A missing file starts from an empty map, so the first download recorded for a
                // file creates that file.
                cache = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            // Comes first because it creates the record. setPersisted only changes an existing
            // record, so the reverse order would lose persisted for a new key.
            cache.setFilePath(key, intent.getStringExtra(PREFIX + ".extra.PATH"));
            cache.setPersisted(key, true);
            // Status comes last, so a listener on an in-memory map hears DOWNLOADED only after the
            // path and persisted are in place.
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Written even when the map is the in-memory one, so the file matches it at once.
            cache.writeTo(file);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + ".AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras come back, so the receiver can act on its autoplay extras.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
