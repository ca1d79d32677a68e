/*
 * Runs download requests one at a time on IntentService's worker thread and streams each HTTP
 * response into a ".part" file. When the download is complete, that file is renamed onto TO_PATH.
 * A cancel arrives as its own action: onStartCommand records its time at once on the main thread,
 * and the worker polls isCancelled before starting and between chunks. Every outcome goes out as a
 * local broadcast carrying all of the request's extras, so receivers match each reply to its
 * request by those extras.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the extras it was started with, so that
 * AudioCacheService gets back its AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {
    /**
     * Action names and extra keys are built from this prefix, so senders and receivers must build
     * the same strings.
     */
    private static final String PREFIX = "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura";
    private static final String ACTION_CANCEL = PREFIX + ".FileDownloader.action.CANCEL";
    private static final String EXTRA = PREFIX + ".extra.";

    // Cancel times by uri: a download of the uri requested at or before that time is dropped.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must reach a download that is running or waiting on the worker thread, so it
        // is recorded here. It still goes through the queue, which keeps the start ids in order.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A cancel with no TIMESTAMP records Long.MAX_VALUE, which is at least any request
                // time, so it drops the next check for that uri. The map is concurrent because it
                // is written here on the main thread and read on the worker.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // On the worker a cancel intent does nothing; its effect was already recorded in
        // onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A request with no TIMESTAMP counts as 0, so any recorded cancel for its uri drops it.
        long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Unless OVERWRITE is set, an existing file is reported DOWNLOADED without a request or a
        // cancel check.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send(reply("DOWNLOADED", intent));
            return;
        }
        // Example: a cancel recorded at 2000 drops a request made at 1500. A request made at 2500
        // goes ahead.
        if (isCancelled(fromUri, requested)) {
            send(reply("CANCELLED", intent));
            return;
        }
        send(reply("DOWNLOADING", intent));
        // The data goes to a side file first, so a file at TO_PATH is always complete.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // The request is sent here. Dividing by 100 keeps the class of the code: 206 passes,
            // while 404 gives 4 and fails.
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // A server that answers with a page instead of audio (an error or login page) is refused.
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters and case are stripped before comparing, e.g. "Audio/MPEG; charset=x"
                // becomes "audio/mpeg".
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String refusedType : refused) {
                    if (mime.equals(refusedType.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + mime);
                    }
                }
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            boolean cancelled = false;
            // The result of mkdirs is ignored. If the folder can't be made, FileOutputStream
            // throws FileNotFoundException, an IOException that is reported as ERROR.
            target.getAbsoluteFile().getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastReport = 0;
                for (int n; (n = in.read(buffer)) != -1;) {
                    // The check runs after each read and before the write, so a chunk read after a
                    // cancel is never written. A cancel arriving after the last chunk isn't seen,
                    // and the file completes.
                    if (isCancelled(fromUri, requested)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.uptimeMillis();
                    // lastReport of 0 makes the first chunk always reported; after that, at most
                    // one report goes out every 500 ms. The final byte count may not be reported
                    // before DOWNLOADED.
                    if (lastReport == 0 || now - lastReport >= 500) {
                        lastReport = now;
                        send(reply("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (cancelled) {
                part.delete();
                send(reply("CANCELLED", intent));
            } else if (part.renameTo(target)) {
                send(reply("DOWNLOADED", intent));
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // Any IO failure, including a refused status or content type, deletes the partial
            // data. A file already at TO_PATH is left untouched.
            part.delete();
            // Some exceptions carry no message, so their toString is sent instead.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            send(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", message));
        } finally {
            if (connection != null) {
                // The connection is released on every outcome.
                connection.disconnect();
            }
        }
    }

    /**
     * A match removes the entry, so a cancel drops one download at most. Example: a cancel at 2000
     * drops a request at 1500 and is removed. For a request at 2500 it is not matched and stays
     * recorded.
     */
    private boolean isCancelled(String fromUri, long requested) {
        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        if (cancelTime != null && cancelTime >= requested) {
            cancelTimes.remove(fromUri);
            return true;
        }
        return false;
    }

    /** A broadcast for the event that carries every extra of the request. */
    private static Intent reply(String event, Intent request) {
        Intent broadcast = new Intent(PREFIX + ".FileDownloader.broadcast." + event);
        // With this category added, only receivers whose IntentFilter lists CATEGORY_DEFAULT match
        // the broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast) {
        // LocalBroadcastManager delivers only within this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
