/*
 * Keeps an ordered track list and a current track, and steps through them by play position. In
 * SEQUENTIAL mode a position is the list index; in SHUFFLE mode it goes through the order
 * permutation. PlaylistBuilder gathers tracks from string arrays, turning each RSS feed into its
 * episodes, and build copies them into a new Playlist with its settings. PlaylistFile saves a
 * playlist as JSON, including its order and current index. It restores one in two calls:
 * readHeader loads and parses the file, then readPlaylist makes the playlist. Both helpers poll
 * cancel flags that other threads may set.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a play order for shuffling, and the repeat and
 * shuffle modes that decide where next and previous lead. Its id is the playlist's path, which is
 * also the asset folder that its asset tracks live in.
 */
public class Playlist {
    /**
     * Switching modes keeps the order array, so going back to SHUFFLE reuses the last permutation
     * until shuffle is called.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK holds the track only for COMPLETED advances. A MANUAL next still moves on, and
     * previous ignores the mode.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's next or previous; COMPLETED is the player moving on after a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * A built playlist gets the builder's path as both its id and its folder; a saved file may
     * hold different values.
     */
    public final String id;
    public final String type;
    public final String folder;
    /**
     * These four numbers are only carried: build and the JSON file copy them, and nothing in this
     * class reads them.
     */
    public int sortIndex;
    public int expectedSize;
    public int version;
    public int minRequiredVersion;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String activityClassName;
    /**
     * Only saved and restored by PlaylistFile; this class never changes it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Held as passed in. The builder and readPlaylist each pass a list of their own.
     */
    private final List<AudioItem> items;
    /** The shuffled play order, a permutation of the item indexes. */
    private int[] order;
    /**
     * -1 means no current track. setCurrentIndex keeps the value between -1 and the last index.
     */
    private int currentIndex = -1;

    /**
     * The order starts as the identity, so SHUFFLE mode before any shuffle plays in list order,
     * e.g. [0, 1, 2] for three tracks.
     */
    Playlist(String id, String type, String folder, List<AudioItem> items) {
        this.id = id;
        this.type = type;
        this.folder = folder;
        this.items = items;
        this.order = new int[items.size()];
        for (int index = 0; index < order.length; index++) {
            order[index] = index;
        }
    }

    /** True when any track of the arrays is a feed, whose episodes only an expansion can fetch. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // The arrays are paired by index only up to the shorter one: five types with four files
        // checks four tracks.
        for (int index = 0; (index < types.length) && (index < files.length); index++) {
            if (AudioItem.TrackType.fromName(types[index], files[index]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int getCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any other value is ignored, e.g. 7 in a five-track list leaves the current track as it
        // was.
        if (isValidIndex(index) || (index == -1)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts, even while no track is current.
        return (index != -1) && (index == currentIndex);
    }

    public int indexOf(AudioItem item) {
        // With duplicates, the first match wins.
        for (int index = 0; index < items.size(); index++) {
            if (AudioItem.areEqual(items.get(index), item)) {
                return index;
            }
        }
        return -1;
    }

    public int indexOfFile(String uri) {
        for (int index = 0; index < items.size(); index++) {
            // A null uri matches nothing and gives -1.
            if ((uri != null) && uri.equals(items.get(index).uri)) {
                return index;
            }
        }
        return -1;
    }

    /** The same playlist, by id, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        // A null id is never the same as anything, even another null id.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same list order. */
    public boolean matches(Object other) {
        // Only ids, counts and each pair of items at the same list index are compared. Play order,
        // modes and current index are not.
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || (((Playlist) other).getCount() != getCount())) {
            return false;
        }
        for (int index = 0; index < items.size(); index++) {
            if (!AudioItem.areEqual(items.get(index), ((Playlist) other).items.get(index))) {
                return false;
            }
        }
        return true;
    }

    /** True when both shuffle the tracks into the same play order. */
    public boolean isSameOrder(Playlist other) {
        // Only the permutations are compared, not ids or tracks, so two playlists of equal size
        // still in identity order match.
        return (other != null) && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order that holds every track once. */
    public void shuffle() {
        Random random = new Random();
        // A Fisher–Yates pass: each position, from the last down, swaps with a random position at
        // or below it. In three tracks, position 2 picks from 0 to 2, then position 1 picks from 0
        // to 1. The current index is untouched, so the current track stays current but its play
        // position moves.
        for (int index = order.length - 1; index > 0; index--) {
            int other = random.nextInt(index + 1);
            int swap = order[index];
            order[index] = order[other];
            order[other] = swap;
        }
    }

    private int trackAt(int position) {
        // Maps a play position to an item index.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    private int positionOf(int index) {
        // The inverse of trackAt, found by a linear scan of the order. An index not found there is
        // returned unchanged.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
        }
        return index;
    }

    /**
     * Moves to the track after the current one in play order and returns false when there is none.
     * A finished track repeats under ONE_TRACK; past the last track only ALL_TRACKS wraps round.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            // An empty list leaves the current index as it is.
            return false;
        }
        if (currentIndex == -1) {
            // With nothing current, play starts at the first play position, whatever the repeat
            // mode or reason.
            currentIndex = trackAt(0);
            return true;
        }
        if ((repeatMode == RepeatMode.ONE_TRACK) && (reason == AdvanceReason.COMPLETED)) {
            // Returns true without moving, so the player plays the same track again.
            return true;
        }
        // Example: in SHUFFLE with order [2, 0, 3, 1] and current track 3, the current position is
        // 2, so next goes to position 3, which is track 1. In SEQUENTIAL with four tracks and
        // current track 3, position 4 is past the end: the result is false under OFF and track 0
        // under ALL_TRACKS.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // Returning false leaves the last track current.
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the track before the current one; before the first only ALL_TRACKS wraps round. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With nothing current, this starts at the first play position, not the last. From
        // position 0 the result is -1, which wraps to the last position only under ALL_TRACKS;
        // otherwise the current track stays and false is returned.
        int position = (currentIndex == -1) ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Builds a playlist from the screens' resource arrays (PlaylistBuilder(Context) with addTracks),
     * or expands one on the playlist manager's worker thread (PlaylistBuilder(id, type) with
     * expand), where each feed is fetched over HTTP and becomes its episodes.
     */
    public static class PlaylistBuilder {
        /**
         * Becomes both the id and the folder of the built playlist. It is null from the Context
         * constructor until set.
         */
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public int sortIndex;
        public int expectedSize;
        public int version;
        public int minRequiredVersion;
        /**
         * "audio" when the builder is made from a Context.
         */
        private final String type;
        /**
         * Accumulates over every expand call. build copies it, so each built playlist has a list
         * of its own.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel and the is-methods may run on other threads than expand and
         * build.
         */
        private volatile boolean cancelled;
        private volatile boolean expanding;
        private volatile boolean building;
        /**
         * Set by a failed expansion and never cleared, so every later build returns null.
         */
        private boolean failed;

        public PlaylistBuilder(Context context) {
            this(null, "audio");
        }

        public PlaylistBuilder(String id, String type) {
            this.path = id;
            this.type = type;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // The screens only build this way from arrays without feeds, so nothing is fetched.
            Resources resources = context.getResources();
            // Missing entries in shorter arrays become empty strings through entry.
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        private static String entry(String[] array, int index) {
            // E.g. a titles array with two entries gives "" for index 3 instead of throwing.
            return (index < array.length) ? array[index] : "";
        }

        /** Adds the arrays' tracks, each feed as its episodes; a feed that can't be read fails it. */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            expanding = true;
            try {
                // Cancel is checked between tracks; tracks already added stay in items.
                for (int index = 0; (index < files.length) && !cancelled; index++) {
                    AudioItem.TrackType trackType = AudioItem.TrackType.fromName(entry(types, index), files[index]);
                    if (trackType == AudioItem.TrackType.FEED) {
                        // A feed's episodes are added in feed order in place of the feed itself.
                        items.addAll(readFeed(files[index]));
                    } else {
                        items.add(new AudioItem(files[index], entry(titles, index), entry(descriptions, index), trackType));
                    }
                }
            } catch (IOException | XmlPullParserException ex) {
                ex.printStackTrace();
                failed = true;
            } finally {
                // Cleared on every exit, including a failure.
                expanding = false;
            }
            return this;
        }

        /** The episodes of an RSS feed: each item's enclosure url, title and description. */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            // The request goes out when getResponseCode is first called.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // Any code other than 200, even 204, fails the feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + feedUrl + " answered " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                String uri = null;
                String title = "";
                String description = "";
                // Tags are read only inside an item, so the channel's own title and description
                // are skipped.
                boolean inItem = false;
                // Cancelling ends parsing between events. The episodes found so far are returned,
                // and expand stops before the next track.
                for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !cancelled; event = parser.next()) {
                    // This is null for text events, which then match no branch.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            // Resetting at each item keeps an earlier item's values from carrying
                            // over.
                            uri = null;
                            title = "";
                            description = "";
                        } else if (inItem && "enclosure".equals(name)) {
                            // With several enclosures, the last url wins.
                            uri = parser.getAttributeValue(null, "url");
                        } else if (inItem && "title".equals(name)) {
                            // nextText leaves the parser on the title's end tag, so the loop's
                            // next call moves past it.
                            title = parser.nextText().trim();
                        } else if (inItem && "description".equals(name)) {
                            description = parser.nextText().trim();
                        }
                    } else if ((event == XmlPullParser.END_TAG) && "item".equals(name)) {
                        inItem = false;
                        // Items without an enclosure url are dropped.
                        if (uri != null) {
                            episodes.add(new AudioItem(uri, title, description, AudioItem.TrackType.FILE));
                        }
                    }
                }
            } finally {
                // Disconnects on success and on failure alike.
                connection.disconnect();
            }
            return episodes;
        }

        /** Null after a failed or cancelled expansion. */
        public Playlist build() {
            building = true;
            try {
                // Nothing is built after a failure or cancel, not even from the tracks gathered
                // before it.
                if (failed || cancelled) {
                    return null;
                }
                // The item list is copied here, so later expand calls don't change this playlist.
                Playlist playlist = new Playlist(path, type, path, new ArrayList<AudioItem>(items));
                playlist.sortIndex = sortIndex;
                playlist.expectedSize = expectedSize;
                playlist.version = version;
                playlist.minRequiredVersion = minRequiredVersion;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                // Built with shuffle on (the screens' saved setting), it must not play in order.
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // The current index is still -1 here, so the first next starts at order[0], a
                    // random track.
                    playlist.shuffle();
                }
                playlist.repeatMode = repeatMode;
                playlist.activityClassName = activityClassName;
                return playlist;
            } finally {
                building = false;
            }
        }

        public void cancel() {
            // Only sets a flag: expand and readFeed see it at their next check, and build then
            // returns null.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isBuilding() {
            return building;
        }
    }

    /**
     * A playlist saved as one JSON object in the app's files folder: readHeader reads the file and
     * its timestamp, readPlaylist then makes the playlist from it.
     */
    public static class PlaylistFile {
        /**
         * Reading goes READING, then DONE or FAILED from readPlaylist; writing goes WRITING, then
         * DONE or FAILED. No method here sets CANCELLED; callers set it through the public field,
         * and both reading and writing check for it.
         */
        public enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        /**
         * Read from the file by readHeader, or set to the write time by write.
         */
        public long timestamp;
        /**
         * Given to the constructor for writing, or made by readPlaylist.
         */
        private Playlist playlist;
        /**
         * Parsed by readHeader and used by readPlaylist, so readHeader must succeed first.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Throws FileNotFoundException for a missing file; a file that doesn't parse fails it. */
        public void readHeader(Context context, String filename) throws IOException {
            state = State.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // A cancel is seen between 8 KB reads. The stream is still closed by the try
                // block.
                for (int count = in.read(buffer); (count != -1) && (state != State.CANCELLED); count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancelled read returns before parsing, so json and timestamp keep their earlier
            // values.
            if (state == State.CANCELLED) {
                return;
            }
            try {
                // Decoded as UTF-8, the same charset write uses.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing or non-numeric timestamp fails the file. On success the state stays
                // READING until readPlaylist runs.
                timestamp = json.getLong("timestamp");
            } catch (JSONException ex) {
                state = State.FAILED;
            }
        }

        public Playlist readPlaylist(Context context) {
            // Required keys are read with get, which throws JSONException when a key is absent;
            // optional keys use opt with a fallback.
            try {
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int index = 0; index < tracks.length(); index++) {
                    JSONObject track = tracks.getJSONObject(index);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    // The null fallback keeps an absent artist null. write leaves null fields out
                    // of the file, because put with a null value removes the key, so a null title
                    // reads back as "" through optString.
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                playlist = new Playlist(json.optString("id", null), json.optString("type", null), json.optString("folder", null), items);
                playlist.sortIndex = json.getInt("sortIndex");
                playlist.expectedSize = json.getInt("expectedSize");
                playlist.version = json.getInt("version");
                playlist.minRequiredVersion = json.getInt("minRequiredVersion");
                playlist.source = PlaylistSource.valueOf(json.getString("source"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.activityClassName = json.optString("activityClassName", null);
                playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                JSONArray order = json.getJSONArray("order");
                // The saved order is used only when its length matches the track count. Five
                // entries for four tracks, for example, keep the identity order.
                if (order.length() == items.size()) {
                    for (int position = 0; position < order.length(); position++) {
                        playlist.order[position] = order.getInt(position);
                    }
                }
                // setCurrentIndex ignores an out-of-range saved index, which leaves the current
                // index at -1.
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                state = State.DONE;
                return playlist;
            } catch (JSONException | IllegalArgumentException ex) {
                ex.printStackTrace();
                state = State.FAILED;
                return null;
            }
        }

        public void write(Context context, String filename) throws IOException {
            // InterruptedIOException is an IOException, so callers' IOException handling also
            // covers a cancelled write.
            if (state == State.CANCELLED) {
                throw new InterruptedIOException("Writing " + filename + " was cancelled");
            }
            state = State.WRITING;
            try {
                JSONObject out = new JSONObject();
                // This write time is saved with the file and is what readHeader later returns as
                // timestamp.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("type", playlist.type);
                out.put("folder", playlist.folder);
                out.put("sortIndex", playlist.sortIndex);
                out.put("expectedSize", playlist.expectedSize);
                out.put("version", playlist.version);
                out.put("minRequiredVersion", playlist.minRequiredVersion);
                out.put("source", playlist.source.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("activityClassName", playlist.activityClassName);
                out.put("playerState", playlist.playerState.name());
                // Read directly, since the nested class can reach the private field.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                // Saved position by position, so readPlaylist restores the same permutation.
                for (int index : playlist.order) {
                    order.put(index);
                }
                out.put("order", order);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                out.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.DONE;
            } catch (JSONException ex) {
                state = State.FAILED;
                // A JSON failure is rethrown as an IOException, so write only throws IOException.
                throw new IOException(ex);
            } finally {
                // Any other failure, such as openFileOutput throwing, would leave the state at
                // WRITING; this marks it FAILED.
                if (state == State.WRITING) {
                    state = State.FAILED;
                }
            }
        }
    }
}
