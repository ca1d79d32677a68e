/*
 * Plays tracks through AudioService while clicking the Audio469647 and Audio469662 screens'
 * buttons, menu items and context items, as a user would. ShadowMediaPlayer gives every source a
 * 3000 ms length, and advance moves the main looper's clock so playback moves on. After each UI
 * action ServiceHost runs the services the action started, then the tests check the service's
 * state, the screen's texts and visibility, the saved preferences and the order of state and error
 * broadcasts collected by a local receiver.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** AudioService through the Audio469647 screen, each track taking 3 s to play. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = ServiceHost.PACKAGE + ".";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceHost host;
    private AudioService service;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        // Every source the player opens reports a length of 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new ServiceHost(app).bindServices();
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // An error broadcast records its message and a state broadcast records its state
                // name, so both kinds share one ordered list.
                broadcasts.add((error != null) ? error : intent.getStringExtra(P + "extra.STATE"));
            }
        }, filter);

        // The screen is set up after the receiver is registered, so broadcasts sent during setup
        // are recorded too.
        screen = Robolectric.buildActivity(Audio469647.class).setup().get();
        host.runStartedServices();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Every helper runs the services the action started before the test checks anything.
        host.runStartedServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.runStartedServices();
    }

    private void context(int action, int track) throws Exception {
        // The item id is the row's index and the group id is the action, as the helper sets them.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(action);
        screen.onContextItemSelected(item);
        host.runStartedServices();
        // idle lets the results of the context action reach the screen.
        ServiceHost.idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Lets the players play on for that long. */
    private static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Play, seek, pause (the time blinks), next, previous and the stop menu item. */
    private void controlPlayback(String first, String second) throws Exception {
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(first, text(R.id.track_title));
        // The total shows the 3000 ms length as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as a user drag would, with fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ServiceHost.idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time is hidden once 500 ms have passed.
        advance(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals(second, service.getCurrentItem().title);
        // Moving to the next track shows the current time again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.prev);
        assertEquals(first, text(R.id.track_title));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After stop, the current time reads 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void bothScreensControlPlayback() throws Exception {
        controlPlayback("Morning Song", "Evening Song");
        // The second screen expands its list from the local server, which is only needed during
        // setup.
        try (LocalHttpServer server = new LocalHttpServer(LocalHttpServer.ARRAYS_PORT)) {
            screen = Robolectric.buildActivity(Audio469662.class).setup().get();
            host.runStartedServices();
        }
        controlPlayback("Intro Theme", "Live Radio");
    }

    @Test
    public void contextActionsPlayPauseRestartAndStopTheirRow() throws Exception {
        context(14, 1);
        assertEquals("Evening Song", service.getCurrentItem().title);
        advance(1500);
        context(18, 1);
        // After row 1 has played for 1500 ms, the following action puts the time back to 0:00 and
        // the position below 1000 ms.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(service.getPosition() < 1000);
        context(16, 1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        context(15, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        context(17, 1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatGoToPreferencesAndTheServicePlaylist() throws Exception {
        // One click on each indicator moves shuffle to SHUFFLE and repeat to ONE_TRACK, as the
        // assertions below show.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.play);
        AudioItem first = service.getCurrentItem();
        // 3100 ms runs past the 3000 ms track, so the same item playing on shows the one-track
        // repeat.
        advance(3100);
        assertEquals(first, service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The repeat mode is saved by its enum name under REPEAT_MODE.
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() throws Exception {
        click(R.id.play);
        menu(R.id.share);
        // The menu's share text names the playing track's title.
        assertEquals("Listening to Morning Song", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The context share for row 2 also carries that row's URL.
        context(4, 2);
        assertEquals("Listening to Remote Song http://127.0.0.1:8089/files/remote_song.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theLastTrackStopsUnlessRepeatingAll() throws Exception {
        // Row 3 is the last row: with no repeat, playback stops when it ends and the index stays
        // at 3.
        context(14, 3);
        advance(3100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        menu(R.id.repeat_mode_all);
        context(14, 3);
        advance(3100);
        // With ALL_TRACKS the end of row 3 wraps around to Morning Song.
        assertEquals("Morning Song", service.getCurrentItem().title);
    }

    @Test
    public void stopAndErrorBroadcasts() throws Exception {
        click(R.id.play);
        broadcasts.clear();
        menu(R.id.stop);
        assertEquals(List.of("Stopped"), broadcasts);

        // From here on each prepare meets an error 100 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            info.scheduleErrorAtOffset(100, 1, 0);
            return info;
        });
        broadcasts.clear();
        click(R.id.play);
        // 1000 ms is enough for all three attempts to fail.
        advance(1000);
        // Started once and retried twice, then it gives up.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped",
                "Unable to play Morning Song"), broadcasts);
        // The error message replaces the track's title on screen.
        assertEquals("Unable to play Morning Song", text(R.id.track_title));
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsLoad() throws Exception {
        // The service's playlist is written to the file the load intent reads, then cleared, so
        // the play must wait for that load.
        new Playlist.PlaylistFile(service.getPlaylist()).write(app, "Audio469647_playlist.json");
        service.setPlaylist(null);
        Intent load = Audio469647_PlaylistManager.createLoadIntent(app, "Audio469647_playlist.json");
        // The play intent names track index 1, the playlist id, the manager's action prefix and a
        // PendingIntent that loads the playlist.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio469647/playlist_898303_702461_469647")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio469647_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // Running the started services performs the load, after which the pending play of track 1
        // goes ahead.
        host.runStartedServices();
        assertEquals("Evening Song", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
