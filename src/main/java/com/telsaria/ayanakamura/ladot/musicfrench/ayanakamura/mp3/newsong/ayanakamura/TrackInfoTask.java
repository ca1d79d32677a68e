/*
 * Runs a track lookup on a background thread and passes the resulting TrackInfo to a callback on
 * the main thread; subclasses supply doInBackground with their own parameter type. It also holds a
 * static ID3v2 reader that walks an MP3's tag header and then its frames from a stream. That
 * reader decodes only the artist, album and year text frames and skips the rest, using the
 * syncsafe and big-endian helpers for sizes and skipFully to move past unread bytes.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a track's info off the main thread and hands the result to its callback. The screens
 * keep the running task so that cancelling the progress dialog can cancel it; AsyncTask then calls
 * onCancelled instead of onPostExecute, so a cancelled lookup hands nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
    /**
     * May be null, in which case onPostExecute drops the result.
     */
    private final TrackInfoCallback callback;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (callback != null) {
            callback.taskFinished(trackInfo);
        }
    }

    /**
     * Reads artist, album and year from the ID3v2 tag (version 2.3 or 2.4) at the start of an MP3
     * file. The title frame is passed over: the dialog shows the playlist's title. Only the tag is
     * read, so a remote file need not be downloaded whole. A file without a tag, or whose tag has
     * none of these frames, gives TrackInfo.empty().
     */
    static TrackInfo readTags(InputStream input) throws IOException {
        // readFully throws EOFException when the stream ends early, so a stream shorter than the
        // 10-byte tag header raises an exception to the caller instead of giving
        // TrackInfo.empty().
        DataInputStream in = new DataInputStream(new BufferedInputStream(input));
        byte[] header = new byte[10];
        in.readFully(header);
        // Byte 3 is the major version; byte 4, the revision, is not checked.
        int version = header[3];
        if ((header[0] != 'I') || (header[1] != 'D') || (header[2] != '3') || ((version != 3) && (version != 4))) {
            return TrackInfo.empty();
        }
        // Bytes 6 to 9 give the size of everything after this 10-byte header; for example 00 00 02
        // 01 gives 2 * 128 + 1 = 257.
        int remaining = syncsafe(header, 6);
        if ((header[5] & 0x40) != 0) {
            // An extended header comes first; in 2.3 its size leaves out its own 4 bytes.
            in.readFully(header, 0, 4);
            // The header buffer is reused for the 4 size bytes. A 2.3 stored size of 6 becomes 10
            // here, so in both versions extendedSize counts the size bytes too.
            int extendedSize = (version == 3) ? bigEndian(header, 0) + 4 : syncsafe(header, 0);
            // The 4 size bytes are already read, so only the rest is skipped.
            skipFully(in, extendedSize - 4);
            remaining -= extendedSize;
        }
        TrackInfo info = new TrackInfo();
        boolean found = false;
        // A frame header takes 10 bytes (id, size, flags), so fewer remaining bytes cannot hold
        // another frame.
        while (remaining >= 10) {
            in.readFully(header);
            remaining -= 10;
            if (header[0] == 0) {
                // Padding: no frames follow.
                break;
            }
            String id = new String(header, 0, 4, StandardCharsets.ISO_8859_1);
            // Sizes are syncsafe in 2.4 and plain 32-bit in 2.3; a 2.3 size with its top bit set
            // comes out negative and stops the walk below.
            int size = (version == 4) ? syncsafe(header, 4) : bigEndian(header, 4);
            // A size past the tag's end ends the walk; frames already read are kept.
            if ((size < 0) || (size > remaining)) {
                break;
            }
            remaining -= size;
            // Only these four frames are read into memory: TYER is the 2.3 year frame and TDRC the
            // 2.4 one. A later frame with the same id overwrites an earlier one.
            if ("TPE1".equals(id) || "TALB".equals(id) || "TYER".equals(id) || "TDRC".equals(id)) {
                byte[] body = new byte[size];
                in.readFully(body);
                String text = decodeText(body);
                if ("TPE1".equals(id)) {
                    info.artist = text;
                } else if ("TALB".equals(id)) {
                    info.album = text;
                } else {
                    // TDRC (2.4) is a timestamp such as 2020-05-01; the dialog shows its year.
                    info.year = (text.length() > 4) ? text.substring(0, 4) : text;
                }
                found = true;
            } else {
                // Frames that are not wanted are never buffered, whatever their size.
                skipFully(in, size);
            }
        }
        // found is set by any of the four frames, even one whose text is empty.
        return found ? info : TrackInfo.empty();
    }

    /** A text frame starts with its encoding; 2.4 may hold several values split by NULs. */
    private static String decodeText(byte[] body) {
        // An empty body has no encoding byte.
        if (body.length == 0) {
            return "";
        }
        Charset charset;
        // The ID3v2 encoding byte: 1 is UTF-16 with a byte-order mark, 2 is UTF-16BE, 3 is UTF-8,
        // and 0 or any unknown value falls to ISO-8859-1.
        switch (body[0]) {
            case 1:
                charset = StandardCharsets.UTF_16;
                break;
            case 2:
                charset = StandardCharsets.UTF_16BE;
                break;
            case 3:
                charset = StandardCharsets.UTF_8;
                break;
            default:
                charset = StandardCharsets.ISO_8859_1;
                break;
        }
        String text = new String(body, 1, body.length - 1, charset);
        // Only the first value is kept: the body bytes 3, A, B, NUL, C give AB.
        int end = text.indexOf('\0');
        return ((end >= 0) ? text.substring(0, end) : text).trim();
    }

    /**
     * Each of the 4 bytes carries 7 bits, so the result is at most 2^28 - 1 and never negative.
     */
    private static int syncsafe(byte[] bytes, int offset) {
        return ((bytes[offset] & 0x7f) << 21) | ((bytes[offset + 1] & 0x7f) << 14)
                | ((bytes[offset + 2] & 0x7f) << 7) | (bytes[offset + 3] & 0x7f);
    }

    /**
     * A plain 4-byte big-endian value; masking with 0xff stops each signed byte from
     * sign-extending.
     */
    private static int bigEndian(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    /**
     * Moves past exactly count bytes or throws EOFException if the stream ends first; a count of
     * zero or less does nothing.
     */
    private static void skipFully(DataInputStream in, int count) throws IOException {
        while (count > 0) {
            int skipped = in.skipBytes(count);
            if (skipped <= 0) {
                // skipBytes may stop short; readByte throws at the end of the file.
                in.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
