/*
 * Builds playlists of generated tracks without an Android context and checks where next and
 * previous lead under each repeat and shuffle mode. Each test steps the list with next(MANUAL),
 * next(COMPLETED) or previous(), which report whether they reached a track, and then reads
 * getCurrentIndex.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Where next and previous lead under the repeat and shuffle modes. */
public class PlaylistTest {
    private static Playlist playlist(int size, Playlist.ShuffleMode shuffleMode) {
        String[] files = new String[size];
        for (int index = 0; index < size; index++) {
            files[index] = "track" + index + ".mp3";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("songs", "audio");
        builder.shuffleMode = shuffleMode;
        // The same array serves as files, titles and descriptions, so track 0's title is
        // track0.mp3; the types array is empty.
        return builder.expand(files, files, files, new String[0]).build();
    }

    /** The indexes that next(MANUAL) visits from no track until it stops. */
    private static List<Integer> playOrder(Playlist playlist) {
        List<Integer> order = new ArrayList<>();
        // Walks until next returns false; with SEQUENTIAL the walk begins 0, 1, 2.
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            order.add(playlist.getCurrentIndex());
        }
        return order;
    }

    @Test
    public void movingPastEitherEndUnderEachRepeatMode() {
        Playlist songs = playlist(3, Playlist.ShuffleMode.SEQUENTIAL);
        songs.setCurrentIndex(2);
        // At the last track, before any repeat mode is set, both reasons return false and the
        // index stays at 2.
        assertFalse(songs.next(Playlist.AdvanceReason.COMPLETED));
        assertFalse(songs.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, songs.getCurrentIndex());
        songs.setCurrentIndex(0);
        assertFalse(songs.previous());

        songs.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        songs.setCurrentIndex(2);
        // ONE_TRACK repeats only on COMPLETED; a MANUAL next from the end still returns false.
        assertTrue(songs.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, songs.getCurrentIndex());
        assertFalse(songs.next(Playlist.AdvanceReason.MANUAL));

        songs.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous goes from 0 back to 2.
        assertTrue(songs.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, songs.getCurrentIndex());
        assertTrue(songs.previous());
        assertEquals(2, songs.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        Playlist songs = playlist(20, Playlist.ShuffleMode.SHUFFLE);
        // Shuffled explicitly before the walk, on top of any shuffle the build did.
        songs.shuffle();
        List<Integer> order = playOrder(songs);
        Set<Integer> tracks = new TreeSet<>(order);
        // Twenty visits with twenty distinct indexes means every track was played exactly once.
        assertEquals(20, order.size());
        assertEquals(20, tracks.size());
        // previous walks the same order back.
        assertTrue(songs.previous());
        assertEquals(order.get(18).intValue(), songs.getCurrentIndex());
    }

    @Test
    public void aPlaylistBuiltWithShuffleOnIsShuffled() {
        List<Integer> inOrder = playOrder(playlist(30, Playlist.ShuffleMode.SEQUENTIAL));
        assertEquals(Arrays.asList(0, 1, 2), inOrder.subList(0, 3));
        // Only a shuffle that happened to keep 0 to 29 in order would make the two lists equal.
        assertNotEquals(inOrder, playOrder(playlist(30, Playlist.ShuffleMode.SHUFFLE)));
    }
}
