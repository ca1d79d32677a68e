/*
 * Keeps download records keyed by uri and saves them as one JSON object per uri, holding state,
 * persisted, filePath and progress. setStatus and setFilePath create a record on demand, while
 * setPersisted and setProgress only change an existing one, so a download needs a status or path
 * before those two take effect. Status changes reach statusListener. File paths are stored
 * relative to getDirectory unless they are absolute. merge and readFrom let a saved file and the
 * live map be combined.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's records, one CacheItem per track uri. The screens' CacheSyncTask reads and
 * changes it on a worker thread while the service does on the main thread, hence the concurrent
 * map. Saved by AudioCacheSaver and AudioCacheUpdater, read back by AudioCacheLoader, as JSON.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String downloadUri, String filePath, boolean success);
    }

    /**
     * One shared instance, so anything written to it is seen by every user of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * volatile, so a listener set on one thread is seen by setStatus on another without locking.
     */
    public volatile CacheStatusListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * Keyed by download uri. A null key never reaches it, since every entry point checks for null
     * first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Where downloads are written: a cache folder in the shared Music folder. */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "cache")
                .getPath();
    }

    /** True when the uri has a record at all, whatever its state. */
    public boolean contains(String downloadUri) {
        return downloadUri != null && items.containsKey(downloadUri);
    }

    /** True when the uri's file was downloaded and has not been removed since. */
    public boolean isInCache(String downloadUri) {
        CacheItem item = downloadUri != null ? items.get(downloadUri) : null;
        // A record whose state says downloaded still reads false here unless persisted was also
        // set.
        return item != null && item.persisted;
    }

    /** The live record, or CacheItem.empty() for an unknown uri. */
    public CacheItem getItem(String downloadUri) {
        CacheItem item = downloadUri != null ? items.get(downloadUri) : null;
        // Never null, so getStatus can read state without a check.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String downloadUri) {
        return getItem(downloadUri).state;
    }

    /** Creates the record when needed; the listener hears only real changes. */
    public void setStatus(String downloadUri, CacheItem.CacheState state) {
        // Null and empty uris are ignored, so they never get a record.
        if (downloadUri == null || downloadUri.length() == 0) {
            return;
        }
        CacheItem item = obtain(downloadUri);
        // Setting the state it already has may still create the record, but it fires no listener.
        if (item.state != state) {
            item.state = state;
            // Read once into a local, so a listener cleared by another thread between the check
            // and the call can't cause a call on null.
            CacheStatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(downloadUri, state);
            }
        }
    }

    public void setPersisted(String downloadUri, boolean persisted) {
        // Unlike setStatus, this never creates a record. For an unknown uri the call does nothing.
        CacheItem item = downloadUri != null ? items.get(downloadUri) : null;
        if (item != null) {
            item.persisted = persisted;
        }
    }

    public void setProgress(String downloadUri, int progress) {
        CacheItem item = downloadUri != null ? items.get(downloadUri) : null;
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setFilePath(String downloadUri, String filePath) {
        if (downloadUri != null && downloadUri.length() > 0) {
            // A null path is stored as "", which getFilePath then reports as having no file.
            obtain(downloadUri).filePath = filePath != null ? filePath : "";
        }
    }

    /**
     * The full path of a uri's file. A key that is no uri of this map is taken as a file name
     * itself, so the screens can resolve a record's filePath. "" when there is no name.
     */
    public String getFilePath(String key) {
        if (key == null) {
            return "";
        }
        CacheItem item = items.get(key);
        // Example: the key "abc_song.mp3" with no record of its own is taken as the name and
        // resolves to the cache folder's "abc_song.mp3".
        String name = item != null ? item.filePath : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        File file = new File(name);
        // Absolute names are returned as they are. Relative ones are placed under getDirectory().
        return file.isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    /**
     * A file name for a new download of the uri: its last path segment, prefixed with the uri's
     * hash so that tracks of the same name from different places keep apart.
     */
    public String newFilePath(String downloadUri) {
        String segment = Uri.parse(downloadUri).getLastPathSegment();
        String name = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // hashCode can be negative. toHexString then prints its two's-complement form, so the
        // prefix never has a minus sign.
        return Integer.toHexString(downloadUri.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
    }

    /**
     * Takes over the records of another map, which are the newer ones, except that a record of a
     * file on disk is not replaced by one without.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // Example: if mine is persisted and the other is not, mine is kept. If the other is
            // persisted, it is taken whatever mine was. If neither is persisted, the other's
            // record wins. Taken records are the same objects, so both maps then share them.
            if (mine == null || entry.getValue().persisted || !mine.persisted) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem obtain(String downloadUri) {
        // Returns the live record, so callers change it in place.
        CacheItem item = items.get(downloadUri);
        if (item == null) {
            item = new CacheItem();
            items.put(downloadUri, item);
        }
        return item;
    }

    /**
     * Writes the records to a temporary file first, so a failed write leaves the old file whole.
     * AudioCacheSaver and AudioCacheUpdater may write one file from two threads, so writes take
     * turns.
     */
    public void writeTo(File file) throws IOException, JSONException {
        // Locks on the class rather than the instance, because two different map objects may write
        // the same file.
        synchronized (AudioCacheMap.class) {
            write(file);
        }
    }

    private void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Iterates a concurrent map, so a record changed during the write may or may not be in
        // this snapshot.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                    .put("persisted", item.persisted).put("filePath", item.filePath).put("progress", item.progress));
        }
        // The temp file sits beside the target, so the rename stays within one folder.
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        // A failed rename leaves the old file untouched and is reported as an IOException.
        if (!tmp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    public static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        // Collects all the bytes before decoding, so a UTF-8 character split across two buffer
        // reads still decodes whole.
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // Stops at -1, the end of the file. read returns 0 only for an empty buffer, which
            // this 8192-byte buffer never is.
            for (int n; (n = in.read(buffer)) > 0;) {
                text.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
        // The map that is read has no delete listener and no status listener, so the caller sets
        // any it needs.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // A missing state reads as NONE. An unknown name makes valueOf throw
            // IllegalArgumentException.
            item.state = CacheItem.CacheState.valueOf(record.optString("state", "NONE"));
            // Missing fields default to false, "" and 0.
            item.persisted = record.optBoolean("persisted");
            item.filePath = record.optString("filePath", "");
            item.progress = record.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
