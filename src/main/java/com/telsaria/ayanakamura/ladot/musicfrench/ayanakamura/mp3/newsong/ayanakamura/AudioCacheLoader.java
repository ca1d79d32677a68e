/*
 * Loads a cache file off the main thread. The IntentService handles requests one at a time on its
 * worker thread, reads the JSON map, hands it to AudioCacheService and reports the outcome by
 * local broadcast. The broadcast's action ends with the result, so a listener registers for each
 * outcome it cares about.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers its map under that
 * name, where AudioCacheService picks it up on LOADED. Answers LOADED, FILE_NOT_FOUND or ERROR
 * with the FILENAME and MERGE_AND_DELETE extras it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + ".extra.FILENAME");
        // Resolves the name inside the app's private files folder.
        File file = getFileStreamPath(filename);
        // A missing file is reported as FILE_NOT_FOUND rather than as an error, and nothing is
        // registered.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                // Registered only after the whole file has parsed, so a partly read file is never
                // registered.
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
                result = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // IllegalArgumentException: a state name this version does not know.
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + ".AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request back, so the receiver can tell which file and which
        // merge mode this answer is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
