/*
 * Runs the deletions on AsyncTask's worker thread and hands one combined result to an optional
 * callback on the main thread.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given paths in the background and reports on the main thread. */
public class FileRemover extends AsyncTask<String, Void, Boolean> {
    public interface RemoveCallback {
        void onRemoved(boolean success);
    }

    private final RemoveCallback callback;

    public FileRemover(RemoveCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // The loop keeps going after a failed delete, so one stuck file doesn't spare the rest,
        // but any failure makes the whole result false.
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as removed.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback just drops the result.
        if (callback != null) {
            callback.onRemoved(success);
        }
    }
}
