/*
 * Opens each screen through a Robolectric ActivityController and checks its action bar title, the
 * rows its RecyclerView lays out, and the player controls. The host is bound when the test
 * instance is made; after each open it runs the services the screen started, so the list is filled
 * before anything is read.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 1: each screen opens from the launcher with its title, controls and track list. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own bound host.
     */
    private final ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication()).bindServices();

    private <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        host.runStartedServices();
        return controller;
    }

    /** The titles of the rows that the list shows. */
    static List<String> rowTitles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Lays the list out 2000 px tall so it creates a child view for every row that fits; rows
        // below 2000 px would not be counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < list.getChildCount(); index++) {
            // Reads each child's row_title in layout order.
            titles.add(((TextView) list.getChildAt(index).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void audio469647ShowsTheTracksOfItsArrays() throws Exception {
        Audio469647 screen = open(Audio469647.class).get();
        assertEquals(screen.getString(R.string.Audio469647_activity_title), ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio469647_track_titles)), rowTitles(screen));
        // With nothing playing, the track title shows the no_track string and the play button is
        // visible.
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void audio469662ExpandsItsFeedSavesItAndLoadsItBack() throws Exception {
        List<String> expected = Arrays.asList("Intro Theme", "Live Radio", "Episode One", "Episode Two");
        // The first open fetches the feed from the local server on the arrays' port; tearing the
        // screen down inside the try writes Audio469662_playlist.json before the server closes.
        try (LocalHttpServer server = new LocalHttpServer(LocalHttpServer.ARRAYS_PORT)) {
            ActivityController<Audio469662> first = open(Audio469662.class);
            assertEquals(expected, rowTitles(first.get()));
            first.pause().stop().destroy();
        }
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio469662_playlist.json").exists());
        // With the feed's server gone, the list comes back from the saved file.
        assertEquals(expected, rowTitles(open(Audio469662.class).get()));
    }
}
