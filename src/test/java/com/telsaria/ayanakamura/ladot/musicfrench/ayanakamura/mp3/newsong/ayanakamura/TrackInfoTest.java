package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** Job 5: context action 6 shows a live stream's stats, an asset's or a remote file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.lineSeparator();
    private ServiceHost host;
    // What the local server answers: a Shoutcast stats page at /stream/7.html and files at
    // /files/NAME, each once answersHeld lets it.
    private final Map<String, byte[]> pages = new HashMap<>();
    private volatile CountDownLatch answersHeld = new CountDownLatch(0);
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        host = new ServiceHost(RuntimeEnvironment.getApplication()).bindServices();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("http/remote_song.mp3")) {
            pages.put("/files/remote_song.mp3", in.readAllBytes());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = pages.get(exchange.getRequestURI().getPath());
            try {
                answersHeld.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders((body != null) ? 200 : 404, (body != null) ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write((body != null) ? body : new byte[0]);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        answersHeld.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private <T extends Activity> T open(Class<T> screen) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().get();
        host.runStartedServices();
        return activity;
    }

    private static AudioItem row(Activity screen, int index) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ServiceHost.idle();
        }
    }

    /** Context action 6 on a row, as the row's context menu gives it. */
    private static void select(Activity screen, int index) {
        RoboMenuItem action = new RoboMenuItem(index);
        action.setGroupId(6);
        screen.onContextItemSelected(action);
    }

    private static Dialog infoDialog() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog showInfo(Activity screen, int index) throws InterruptedException {
        select(screen, index);
        return infoDialog();
    }

    /** A section's text, or null when the dialog hides it. */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsItsServersStats() throws Exception {
        pages.put("/stream/7.html", "<html><body>2,1,5,32,1,128,Radio Song, Part 2</body></html>".getBytes(StandardCharsets.UTF_8));
        Audio469647 screen = open(Audio469647.class);
        row(screen, 3).uri = url("/stream");
        Dialog dialog = showInfo(screen, 3);
        assertEquals("Live Radio" + NL + NL + "Radio Song, Part 2", shown(dialog, R.id.title_text));
        assertEquals("Status: online" + NL + "Current listeners: 2 (1 unique)" + NL + "Peak listeners: 5" + NL
                + "Max listeners: 32" + NL + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertEquals("A live stream from the local server", shown(dialog, R.id.description_text));
    }

    @Test
    public void assetShowsItsTags() throws Exception {
        Dialog dialog;
        // Audio469662's list holds a feed, which its server must expand for the list to open.
        try (LocalHttpServer feedServer = new LocalHttpServer(LocalHttpServer.ARRAYS_PORT)) {
            dialog = showInfo(open(Audio469662.class), 0);
        }
        assertEquals(Arrays.asList("Intro Theme", "Podcast Host", "Podcast Album", "2021", null),
                Arrays.asList(shown(dialog, R.id.title_text), shown(dialog, R.id.artist_text), shown(dialog, R.id.album_text),
                        shown(dialog, R.id.year_text), shown(dialog, R.id.shoutcast_text)));
    }

    @Test
    public void aRestoredLookupOfAnAssetWhileTheListStillLoadsEnds() throws Exception {
        // The state that Android restores after a rotation during the lookup of Audio469662's asset.
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        Bundle state = new Bundle();
        state.putBundle("android:savedDialogs", dialogs);
        state.putParcelable("GettingTrackInfo", new AudioItem("intro_theme.mp3", "Intro Theme", "", AudioItem.TrackType.ASSET));
        Audio469662 screen = Robolectric.buildActivity(Audio469662.class).setup(state).get();
        waitFor(() -> screen.pendingTrackInfoItem == null);
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        Audio469647 screen = open(Audio469647.class);
        row(screen, 2).uri = url("/files/remote_song.mp3");
        Dialog dialog = showInfo(screen, 2);
        assertEquals(Arrays.asList("Remote Song", "Remote Artist", "Remote Album", "2022", null),
                Arrays.asList(shown(dialog, R.id.title_text), shown(dialog, R.id.artist_text), shown(dialog, R.id.album_text),
                        shown(dialog, R.id.year_text), shown(dialog, R.id.shoutcast_text)));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        pages.put("/stream/7.html", "2,1,5,32,1,128,Song".getBytes(StandardCharsets.UTF_8));
        answersHeld = new CountDownLatch(1);
        Audio469647 screen = open(Audio469647.class);
        row(screen, 3).uri = url("/stream");
        select(screen, 3);
        TrackInfoTask<?> task = screen.currentTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        answersHeld.countDown();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
    }

    /** Runs a lookup task on its own and returns what it handed its callback. */
    private static TrackInfo lookUp(Function<TrackInfoCallback, TrackInfoTask<String>> task, String url) throws InterruptedException {
        TrackInfo[] result = new TrackInfo[1];
        task.apply(trackInfo -> result[0] = trackInfo).execute(new String[] {url});
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void statsPagesThatDontParseAndARefusingServerGiveNoStats() throws Exception {
        for (String page : new String[] {"<html><body>Server is full</body></html>", "2,1,five,32,1,128,Song"}) {
            pages.put("/stream/7.html", page.getBytes(StandardCharsets.UTF_8));
            assertSame(page, TrackInfo.empty(), lookUp(UrlTrackInfoTask::new, url("/stream")));
        }
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertSame(TrackInfo.empty(), lookUp(UrlTrackInfoTask::new, "http://127.0.0.1:" + closedPort + "/stream"));
    }

    @Test
    public void tagsOfVersion24AndAFileWithoutTags() throws Exception {
        byte[] song = pages.get("/files/remote_song.mp3");
        // remote_song.mp3 without its ID3v2.3 tag (10 header bytes and 0x54 of frames).
        pages.put("/files/plain.mp3", Arrays.copyOfRange(song, 10 + 0x54, song.length));
        assertSame(TrackInfo.empty(), lookUp(StreamTrackInfoTask::new, url("/files/plain.mp3")));

        // A 2.4 tag of 128 bytes (syncsafe sizes): a UTF-16 artist, a TDRC timestamp, padding.
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 1, 0});
        byte[] artist = "\u0001\ufeffJos\u00e9".getBytes(StandardCharsets.UTF_16BE);
        frame(tag, "TPE1", Arrays.copyOfRange(artist, 1, artist.length));
        frame(tag, "TDRC", "\u00032021-06-01".getBytes(StandardCharsets.UTF_8));
        tag.write(new byte[10 + 128 - tag.size()]);
        pages.put("/files/tagged.mp3", tag.toByteArray());
        TrackInfo info = lookUp(StreamTrackInfoTask::new, url("/files/tagged.mp3"));
        assertEquals(Arrays.asList("Jos\u00e9", "", "2021"), Arrays.asList(info.artist, info.album, info.year));
    }

    private static void frame(ByteArrayOutputStream tag, String id, byte[] body) throws IOException {
        tag.write(id.getBytes(StandardCharsets.ISO_8859_1));
        tag.write(new byte[] {0, 0, 0, (byte) body.length, 0, 0});
        tag.write(body);
    }
}
