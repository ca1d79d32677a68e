/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread.
 * onHandleIntent reads the track, its asset folder and the sound type from the extras, and
 * setSound works in order: pick the public folder, copy the audio there, insert a media store row
 * with that type's flag set, then point the system default at the row. Any failure on that path,
 * whether thrown or returned, ends as an ERROR broadcast.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track's audio is
 * copied into the shared folder for that kind of sound, registered with the media store as such a
 * sound and set as the default. The screens hear the outcome as a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String AUDIO_ITEM = "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET = "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and sends no broadcast.
        if (intent == null) {
            return;
        }
        AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without this extra, the request is for a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean isSet;
        try {
            isSet = setSound(audioItem, folder, type);
        } catch (IOException | RuntimeException e) {
            // A missing item, asset or file name fails here as well as a broken copy.
            isSet = false;
        }
        Intent resultIntent = new Intent(isSet ? RINGTONE_SET : ERROR);
        // IntentFilter matching needs every category of the intent to be in the filter, so
        // receivers must list the default category too.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /** Returns false for a type other than 1, 2 or 4, a track that can't be read, or a refused insert. */
    private boolean setSound(AudioItem audioItem, String folder, int type) throws IOException {
        String directoryType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryType = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // An existing folder passes; otherwise it is created with its parents, and if that fails
        // the method returns false.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return false;
        }
        // The file keeps the track's own name, taken from the last part of its asset path or URL.
        String fileName = Uri.parse(audioItem.uri).getLastPathSegment();
        // A file with the same name already in that folder is overwritten by the copy.
        File file = new File(directory, fileName);
        if (audioItem.isAsset()) {
            // The asset path joins the folder and the item's uri: folder "tones" with uri
            // "bell.mp3" opens "tones/bell.mp3".
            copy(getAssets().open(folder + "/" + audioItem.uri), file);
        } else if (audioItem.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.uri).openConnection();
            try {
                // An error status makes getInputStream throw, so a missing remote file fails the copy.
                copy(connection.getInputStream(), file);
            } finally {
                // The connection is closed whether or not the copy succeeds.
                connection.disconnect();
            }
        } else {
            return false;
        }

        // For "bell.mp3" the extension "mp3" maps to "audio/mpeg"; an extension the map doesn't
        // know also falls back to that type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        if (mimeType == null) {
            mimeType = "audio/mpeg";
        }
        String title = ((audioItem.title != null) && (audioItem.title.length() > 0)) ? audioItem.title : fileName;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (audioItem.artist != null) {
            values.put(MediaStore.Audio.Media.ARTIST, audioItem.artist);
        }
        // Exactly one of the three flags is true, since the switch lets only these three types
        // through.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Marks the row as not a music track.
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // The content URI is chosen from the path, so a file on external storage goes into the
        // external audio table.
        Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // If the insert is refused it returns null, and the system default is left unchanged.
        if (soundUri == null) {
            return false;
        }
        // Writes the system setting for the chosen type; if the write is refused with a runtime
        // exception, onHandleIntent reports ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * Takes ownership of source: both streams are closed on return, even when a read or write
     * throws.
     */
    private static void copy(InputStream source, File file) throws IOException {
        try (InputStream in = source; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns how many bytes it filled, which may be fewer than 8192, or -1 at the
            // end; only that count is written.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
