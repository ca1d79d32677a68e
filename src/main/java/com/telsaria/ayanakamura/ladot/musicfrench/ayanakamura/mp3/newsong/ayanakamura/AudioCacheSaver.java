/*
 * Saves a registered cache map to disk on an IntentService worker thread, under a foreground
 * notification. The map is looked up by file name in AudioCacheService when the request is
 * handled, so whatever it holds at that moment is written. The outcome goes back as a local
 * broadcast whose action ends in the result and which carries only the file name.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * folder, and answers SAVED, CANCELLED (nothing registered under the name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura";
    // Apart from the download notification, so that the saver's end does not remove it.
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entered in onCreate, before any intent is handled, so it happens right after the service
        // starts.
        enterForeground(this, NOTIFICATION_ID);
    }

    /**
     * The saver and AudioCacheUpdater are started through startForegroundService, so they must
     * enter the foreground at once. The channel is the one AudioCacheService creates before it
     * starts them.
     */
    static void enterForeground(Service service, int notificationId) {
        // Shared by the saver and the updater, so both post the same minimal notification under
        // their own ids.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + ".extra.FILENAME");
        // Looked up when the request is handled, so changes made between the request and now are
        // saved as well.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "CANCELLED";
        if (cache != null) {
            try {
                // Goes through writeTo's temp file and class lock, so the updater writing the same
                // file waits its turn.
                cache.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + ".AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and the updater, only the file name is sent back, not the request's
        // other extras.
        broadcast.putExtra(PREFIX + ".extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
