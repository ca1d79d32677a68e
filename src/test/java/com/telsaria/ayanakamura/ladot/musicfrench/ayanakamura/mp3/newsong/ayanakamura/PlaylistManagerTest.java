/*
 * Drives the two playlist manager IntentServices through real intents under Robolectric and checks
 * what each one broadcasts and the status it leaves behind. Before each test, listen() registers
 * one local receiver for every broadcast of both managers and records each as the action's last
 * segment plus any STATUS extra. It also clears the managers' static playlists. run() queues the
 * intents, lets ServiceHost run the started services, and returns a copy of what was heard, so
 * each call sees only its own broadcasts. The helpers build LOAD and EXPAND intents the way the
 * screens do, and saved files with chosen timestamps for the age checks.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Job 7: the playlist managers' LOAD, EXPAND, SAVE and CANCEL, their rules, and the 662 screen's refresh. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras are keyed by this prefix plus a name, for example EXTRA + "FILENAME"; both managers'
     * intents use the same prefix, unlike the action prefixes below.
     */
    private static final String EXTRA = ServiceHost.PACKAGE + ".PlaylistManager.extra.";
    /**
     * A manager's actions are named prefix + "action." + NAME and its broadcasts prefix +
     * "broadcast." + NAME, as intent() and listen() build them.
     */
    private static final String P47 = Audio469647_PlaylistManager.getActionPrefix();
    private static final String P62 = Audio469662_PlaylistManager.getActionPrefix();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    /** Each broadcast of either manager as "ACTION" or "ACTION STATUS". */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        host = new ServiceHost(app);
        IntentFilter filter = new IntentFilter();
        for (String prefix : new String[] {P47, P62}) {
            // Only these five broadcast names are recorded, so a broadcast under any other name
            // never shows up in heard and can't affect an equality check on it.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // An intent matches only if the filter holds all of the intent's categories, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through; broadcasts with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps only the text after the last dot. prefix.broadcast.ERROR with STATUS
                // ERROR_EXPANDING is recorded as "ERROR ERROR_EXPANDING", and PLAYLIST_LOADED with
                // no status is recorded as just "PLAYLIST_LOADED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + ((status == null) ? "" : " " + status));
            }
        }, filter);
        // The managers keep their playlist in a static field, which outlives a test.
        Audio469647_PlaylistManager.setCurrentPlaylist(null);
        Audio469662_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Class<? extends IntentService> manager(String prefix) {
        // Any prefix other than P47 maps to the 662 manager.
        return prefix.equals(P47) ? Audio469647_PlaylistManager.class : Audio469662_PlaylistManager.class;
    }

    private static Intent intent(String prefix, String action) {
        // The explicit component sends the intent to that manager's service whatever the action
        // is.
        return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager(prefix));
    }

    /** Runs the intents through the real service and returns what it broadcast. */
    private List<String> run(Intent... intents) throws Exception {
        // Cleared first so the returned list holds only what these intents caused.
        heard.clear();
        for (Intent intent : intents) {
            // Under Robolectric, startService only records the intent; runStartedServices below
            // delivers the recorded intents to the services.
            app.startService(intent);
        }
        host.runStartedServices();
        // Returns a copy, so later broadcasts don't change a list already returned.
        return new ArrayList<>(heard);
    }

    private List<String> load(String prefix, String filename, long maxAge) throws Exception {
        // The manager compares maxAge with the timestamp stored in the file;
        // aLoadNeedsAnExistingFileWithinItsMaxAge shows which ages pass.
        return run(intent(prefix, "LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /** EXPAND of the screen's arrays, as the screens send it. */
    private Intent expand(String prefix, String screen) {
        Intent intent = intent(prefix, "EXPAND");
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Builds resource names from the screen. For Audio469647, FILES gives
            // Audio469647_track_files and TRACK_TYPES gives Audio469647_track_types, the same
            // arrays that saveThenLoadGivesTheSameListBack names through R.array.
            String name = screen + "_track_" + array.replace("TRACK_", "").toLowerCase(Locale.ROOT);
            // getIdentifier returns 0 when no array has that name, and that 0 is then sent as the
            // id.
            intent.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        return intent;
    }

    /** The screen's empty list that EXPAND fills, with the id that the screen gives it. */
    private Playlist emptyList(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // Mirrors the id the screen gives its list. For Audio469662 this is
        // Audio469662/playlist_898303_702461_469662, which expandFetchesTheFeedAndSaves expects
        // back as expanded.id.
        builder.path = screen + "/playlist_898303_702461_" + screen.substring("Audio".length());
        return builder.build();
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < playlist.getCount(); index++) {
            titles.add(playlist.getItem(index).title);
        }
        return titles;
    }

    /** Saves an empty list stamped ageMillis in the past. */
    private void writeSaved(String filename, long ageMillis) throws Exception {
        // Writes through the real PlaylistFile so the JSON has the app's own layout; afterwards
        // only the timestamp field is rewritten.
        new Playlist.PlaylistFile(emptyList("Audio469647")).write(app, filename);
        File file = new File(app.getFilesDir(), filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A negative ageMillis stamps the file in the future: -3600000 puts it one hour ahead.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - ageMillis).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void saveThenLoadGivesTheSameListBack() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app)
                .addTracks(app, R.array.Audio469647_track_files, R.array.Audio469647_track_titles, R.array.Audio469647_track_descriptions, R.array.Audio469647_track_types);
        builder.path = "Audio469647/playlist_898303_702461_469647";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = builder.build();
        // A non-zero index and set shuffle and repeat modes let the round trip show that these
        // survive saving and loading.
        saved.setCurrentIndex(2);
        // SAVE writes the manager's current playlist, so the list is put there just before.
        Audio469647_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent(P47, "SAVE").putExtra(EXTRA + "FILENAME", "list.json")));
        assertEquals(PlaylistStatus.SAVED, Audio469647_PlaylistManager.getStatus(app));

        // Cleared so the list checked below can only have come from the file.
        Audio469647_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(Audio469647_PlaylistManager.createLoadIntent(app, "list.json")));
        // After a load the status reads FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio469647_PlaylistManager.getStatus(app));
        Playlist loaded = Audio469647_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved));
        // The list was built with shuffle on, so the play order is checked as well as the
        // contents.
        assertTrue(loaded.isSameOrder(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.folder, loaded.folder);
        assertEquals("A song downloaded from the local server", loaded.getItem(2).description);
    }

    @Test
    public void expandFetchesTheFeedAndSaves() throws Exception {
        // EXPAND fills the manager's current list, so the 662 screen's empty list is put there
        // first.
        Audio469662_PlaylistManager.setCurrentPlaylist(emptyList("Audio469662"));
        // The 662 arrays name remote tracks on ARRAYS_PORT, so the server must use that fixed
        // port; the try closes it before the assertions below.
        try (LocalHttpServer server = new LocalHttpServer(LocalHttpServer.ARRAYS_PORT)) {
            // With SAVE_AFTER_EXPANDING, one intent produces both broadcasts, the expansion first.
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(P62, "Audio469662")
                    .putExtra(EXTRA + "FILENAME", "feed.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        }
        assertEquals(PlaylistStatus.SAVED, Audio469662_PlaylistManager.readStatus(app));
        Playlist expanded = Audio469662_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("Intro Theme", "Live Radio", "Episode One", "Episode Two"), titles(expanded));
        // An episode's URI points at /files/ on the local server, which serves it from
        // http/episode2.mp3.
        assertEquals("http://127.0.0.1:8089/files/episode2.mp3", expanded.getUri(3));
        assertEquals(AudioItem.TrackType.FILE, expanded.getItem(3).type);
        // The expanded list keeps the id of the empty list it filled.
        assertEquals("Audio469662/playlist_898303_702461_469662", expanded.id);
        assertTrue(new File(app.getFilesDir(), "feed.json").exists());
    }

    @Test
    public void expandWithoutSavingAndWithoutACurrentList() throws Exception {
        // listen() cleared the current list, so with nothing to fill, EXPAND broadcasts ERROR with
        // ERROR_EXPANDING.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expand(P47, "Audio469647")));

        Audio469647_PlaylistManager.setCurrentPlaylist(emptyList("Audio469647"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), run(expand(P47, "Audio469647")));
        assertEquals(PlaylistStatus.EXPANDED, Audio469647_PlaylistManager.getStatus(app));
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio469647_track_titles)),
                titles(Audio469647_PlaylistManager.getCurrentPlaylist()));
        // Without SAVE_AFTER_EXPANDING nothing is written, so the files directory stays empty.
        assertEquals(0, app.getFilesDir().list().length);
    }

    @Test
    public void aLoadNeedsAnExistingFileWithinItsMaxAge() throws Exception {
        // One hour is 3,600,000 ms.
        long hour = 60 * 60 * 1000L;
        writeSaved("old.json", 2 * hour);
        writeSaved("future.json", -hour);
        writeSaved("recent.json", 60 * 1000L);
        // A file 2 hours old against a 1 hour limit is STALE. A file stamped an hour ahead is
        // STALE too, so a negative age doesn't pass. A file 1 minute old is within the hour and
        // loads.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), load(P47, "old.json", hour));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), load(P62, "future.json", hour));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), load(P62, "recent.json", hour));
        // A missing file reports NOT_FOUND rather than an error.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), load(P47, "missing.json", 0));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio469647_PlaylistManager.getStatus(app));
        // An empty filename is broadcast as ERROR, not as PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), load(P62, "", 0));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio469662_PlaylistManager.readStatus(app));
        // A file that doesn't parse is an error, not a load that never ends.
        Files.write(new File(app.getFilesDir(), "broken.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        // Unparseable JSON gives PLAYLIST_NOT_LOADED with ERROR_LOADING from both managers, and
        // the loading flag is cleared afterwards.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), load(P62, "broken.json", 0));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), load(P47, "broken.json", 0));
        assertFalse(Audio469647_PlaylistManager.isLoading(app));
    }

    @Test
    public void aPlayWaitingForALoadGetsTheListExpandedMeanwhile() throws Exception {
        // Every media source reports a 3000 ms duration and no preparation delay, so the player
        // can prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioService service = host.service(AudioService.class);
        try (LocalHttpServer server = new LocalHttpServer(LocalHttpServer.ARRAYS_PORT)) {
            // Each row holds the manager prefix, the screen, and the title expected at track 0
            // after the expansion.
            for (String[] list : new String[][] {{P47, "Audio469647", "Morning Song"}, {P62, "Audio469662", "Intro Theme"}}) {
                String prefix = list[0];
                String screen = list[1];
                // The saved list is out of date: it has no tracks yet.
                new Playlist.PlaylistFile(emptyList(screen)).write(app, "saved.json");
                // Clearing the service's list makes the play request depend on the load rather
                // than on the previous pass's list.
                service.setPlaylist(null);
                // The request names the playlist id and carries the LOAD as a PendingIntent; the
                // service starts it, and the LOAD is then taken below as the next started service.
                service.onStartCommand(new Intent(service.getPlayAction())
                        .putExtra(ServiceHost.PACKAGE + ".extra.TRACK_INDEX", 0)
                        .putExtra(ServiceHost.PACKAGE + ".extra.PLAYLIST_ID", emptyList(screen).id)
                        .putExtra(ServiceHost.PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX", prefix)
                        .putExtra(ServiceHost.PACKAGE + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
                                intent(prefix, "LOAD").putExtra(EXTRA + "FILENAME", "saved.json"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
                // The manager loads and then expands before the service hears of the load.
                IntentService manager = host.service(manager(prefix));
                // The start ids 1 and 2 matter: stopSelf after the first intent names id 1, which
                // is not the latest, so the manager keeps running for the EXPAND.
                manager.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
                manager.onStartCommand(expand(prefix, screen), 0, 2);
                // Both intents are queued before the worker runs, so the load and the expansion
                // both finish before the main looper delivers any broadcast; idle() then lets the
                // service hear them.
                ServiceHost.idleWorker(manager);
                ServiceHost.idle();
                assertEquals(list[2], service.getCurrentItem().title);
                // Four tracks show that the service ended up with the expanded list, not the empty
                // one that was loaded.
                assertEquals(4, service.getPlaylist().getCount());
            }
        }
    }

    @Test
    public void cancelStopsALoadUnderWay() throws Exception {
        // The saved file is a pipe, so the load waits in the middle of reading it until the test writes.
        writeSaved("list.json", 0);
        File pipe = new File(app.getFilesDir(), "list.json");
        byte[] saved = Files.readAllBytes(pipe.toPath());
        assertTrue(pipe.delete());
        // mkfifo creates a named pipe at the same path; a read from it blocks until a writer opens
        // the pipe and writes.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Audio469662_PlaylistManager manager = host.service(Audio469662_PlaylistManager.class);
        // Called directly with start id 100, so the load runs on the manager's worker thread while
        // the test carries on.
        manager.onStartCommand(Audio469662_PlaylistManager.createLoadIntent(app, "list.json"), 0, 100);
        // Polls for up to 500 × 10 ms = 5 s until the worker reports LOADING, so that CANCEL
        // arrives while the read is blocked.
        for (int wait = 0; (Audio469662_PlaylistManager.readStatus(app) != PlaylistStatus.LOADING) && (wait < 500); wait++) {
            Thread.sleep(10);
        }
        // The pipe is written once CANCEL has reached the service (which then stops itself).
        Thread writer = new Thread(() -> {
            try {
                // Also bounded at 5 s; if the manager never stops itself, the pipe is written
                // anyway so the blocked read can finish.
                for (int wait = 0; !shadowOf(manager).isStoppedBySelf() && (wait < 500); wait++) {
                    Thread.sleep(10);
                }
                try (OutputStream out = new FileOutputStream(pipe)) {
                    // Writing the valid saved bytes releases the read, so only the cancel can keep
                    // the load from succeeding.
                    out.write(saved);
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        writer.start();
        // The cancelled load is reported as ERROR with CANCELLED_LOADING, and no PLAYLIST_LOADED
        // follows.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(intent(P62, "CANCEL")));
        // Joined so the pipe has been written and the worker released before the test ends.
        writer.join();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio469662_PlaylistManager.readStatus(app));
        // What was read after the cancel is not kept as the current list.
        assertNull(Audio469662_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void refreshRunsTheIndicatorUntilExpandedOrFailedAndStopSaves() throws Exception {
        host.bindServices();
        try (LocalHttpServer server = new LocalHttpServer(LocalHttpServer.ARRAYS_PORT)) {
            ActivityController<Audio469662> controller = Robolectric.buildActivity(Audio469662.class).setup();
            Audio469662 screen = controller.get();
            // Runs the services that opening the screen started before the refresh is clicked, so
            // the run() calls below hear only what each click caused.
            host.runStartedServices();
            Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
            MenuItem refresh = bar.getMenu().findItem(R.id.refresh);

            shadowOf(screen).clickMenuItem(R.id.refresh);
            // The refresh item's action view stays expanded while the work runs and collapses once
            // the outcome is broadcast.
            assertTrue(refresh.isActionViewExpanded());
            // run() with no intents only runs the services the click started.
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run());
            assertFalse(refresh.isActionViewExpanded());

            // A feed that can't be fetched fails the expansion, which stops the indicator too.
            server.server.createContext("/feed.xml", exchange -> {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            });
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertTrue(refresh.isActionViewExpanded());
            assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run());
            assertFalse(refresh.isActionViewExpanded());
            // The failed expansion leaves the screen's four rows in place.
            assertEquals(4, ScreensTest.rowTitles(screen).size());

            // Stopping saves the list that the screen shows, not the manager's empty one.
            controller.pause().stop().destroy();
            assertEquals(Arrays.asList("PLAYLIST_SAVED"), run());
            assertEquals(4, Audio469662_PlaylistManager.getCurrentPlaylist().getCount());
        }
    }
}
