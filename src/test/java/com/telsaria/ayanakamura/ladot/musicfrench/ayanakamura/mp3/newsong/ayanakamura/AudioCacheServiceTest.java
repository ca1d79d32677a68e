/*
 * Drives the download cache through AudioCacheService. Each IntentService it starts
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) is run by hand on its own
 * worker looper, and broadcasts and results are collected from the main looper. A local HttpServer
 * plays the remote host, answering an MP3 body, an HTML page or a 500 status depending on the
 * path. Each test builds a service on its own cache file, makes its request, runs the started
 * intents, then checks the service's records, the files on disk and the local broadcasts it sent.
 * Controllers are kept so tearDown can destroy every service created.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The download cache through AudioCacheService, running the services it starts as Android would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix used for action, extra and class names.
     */
    private static final String P = ServiceHost.PACKAGE + ".";
    private static final String X = P + "extra.";
    /**
     * Shared across tests; setUp sets its last byte, so an all-zero file of the same length would
     * not match it in assertArrayEquals.
     */
    private static final byte[] SONG = new byte[50000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every local broadcast received, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every service controller created, so tearDown can destroy each one.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Clears broadcasts recorded by an earlier test.
        ServiceHost.resetBroadcasts();
        // FileRemover's work runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric starts with external storage removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SONG[SONG.length - 1] = 7;
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths starting /page answer an HTML page and /fail answers status 500; any other
            // path answers SONG as audio/mpeg.
            boolean page = path.startsWith("/page");
            byte[] body = page ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is sent up front so the client sees a fixed-length body.
            exchange.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] { "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED", "ALREADY_IN_CACHE" }) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        // Android matches a broadcast only if the filter holds every category the intent carries,
        // so broadcasts sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The receiver is unregistered first, so nothing is recorded while the services are
        // destroyed.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A new cache service on the given cache file, as a screen binds it. */
    private AudioCacheService service(String cacheFile) {
        // Drains the queue of started services, so the started lookups that follow see only
        // intents this service starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // Only what this service starts is run.
        }
        // create runs onCreate; a loader may be started from there, which is why the queue is
        // drained first.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        // Setting the file comes before any request, so records go to this test's own cache file.
        controller.get().setCurrentFile(cacheFile);
        return controller.get();
    }

    /** The next started service of the class, skipping others. */
    private Intent started(String className) {
        // Consumes intents as it goes: intents for other classes are dropped, and null means none
        // matched.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(className)) {
                return intent;
            }
        }
        return null;
    }

    private Intent started(Class<?> serviceClass) {
        return started(serviceClass.getName());
    }

    /** Starts one service instance with the intents, as queued together, and lets its worker finish. */
    private void run(Intent... intents) throws Exception {
        // One instance handles every intent passed in, built around the first one's component.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(
                Class.forName(intents[0].getComponent().getClassName()).asSubclass(IntentService.class), intents[0]).create();
        controllers.add(controller);
        // IntentService's private worker looper is read by reflection, so it can be paused.
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        Looper looper = (Looper) worker.get(controller.get());
        // While the looper is paused, onStartCommand only queues each intent, so all of them are
        // queued before any is handled.
        shadowOf(looper).pause();
        for (int startId = 0; startId < intents.length; startId++) {
            // Start ids count from 1, as the system gives them.
            controller.get().onStartCommand(intents[startId], 0, startId + 1);
        }
        // The worker handles the queued intents in order; then the main looper delivers what they
        // posted, such as broadcasts.
        shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void download(AudioCacheService service, String uri) throws Exception {
        // downloadFile must accept the request before the FileDownloader it started is run.
        assertTrue(service.downloadFile(uri));
        run(started(FileDownloader.class));
    }

    private Intent broadcast(String event) {
        for (Intent intent : broadcasts) {
            // Returns the earliest matching broadcast, or null if there is none.
            if (intent.getAction().equals(P + "AudioCache.broadcast." + event)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void theScreensBindTheCacheAndSyncItsRecordsWithTheDisk() throws Exception {
        // Both screens are checked in turn with a fresh ServiceHost each time.
        for (Class<? extends Activity> screenClass : Arrays.asList(Audio469647.class, Audio469662.class)) {
            ServiceHost host = new ServiceHost(app).bindServices();
            ActivityController<? extends Activity> screen;
            // Audio469662 expands its track list from the arrays' feed.
            try (LocalHttpServer feed = new LocalHttpServer(LocalHttpServer.ARRAYS_PORT)) {
                screen = Robolectric.buildActivity(screenClass).setup();
                host.runStartedServices();
            }
            // The first two tracks of the screen's list are used as the two URIs to record.
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
            String gone = adapter.getItem(0).uri;
            String kept = adapter.getItem(1).uri;
            // Only kept has a real file on disk; gone points at a path that does not exist.
            File file = new File(app.getFilesDir(), "kept.mp3");
            Files.write(file.toPath(), SONG);
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            cache.setFilePath(gone, "gone.mp3");
            cache.setPersisted(gone, true);
            cache.setFilePath(kept, file.getPath());
            cache.setStatus(kept, CacheItem.CacheState.DOWNLOADED);

            // Binding again on the next start runs the sync again.
            screen.stop().start();
            shadowOf(Looper.getMainLooper()).idle();
            AudioCacheService service = host.service(AudioCacheService.class);
            // A record whose file is missing leaves the cache, and one whose file exists stays.
            assertFalse(screenClass.getName(), service.isInCache(gone));
            assertTrue(screenClass.getName(), service.isInCache(kept));
            screen.pause().stop().destroy();
            // onDestroy is called directly so the next screen starts on a fresh service.
            host.service(AudioCacheService.class).onDestroy();
        }
    }

    @Test
    public void downloadWritesTheFileAndSendsTheAutoplayIntent() throws Exception {
        AudioCacheService service = service("download.dat");
        String uri = url("/music/song.mp3");
        // The PendingIntent targets AudioService by class name; its action shows up in the started
        // queue after the download.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        run(started(FileDownloader.class));

        // The record shows DOWNLOADED and persisted, the file holds SONG byte for byte, and both
        // the broadcast and the autoplay start follow.
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.persisted);
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertEquals(P + "audio.action.PLAY", started(P + "AudioService").getAction());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        AudioCacheService service = service("delete.dat");
        String uri = url("/delete.mp3");
        download(service, uri);
        String path = service.getFilePath(uri);
        // FileRemover runs at once under the overridden executor; idling the main looper delivers
        // its result.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(X + "FROM_URI", uri), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(uri));
        // The record stays after the delete, set back to READY, and DELETED carries the removed
        // path.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertEquals(path, broadcast("DELETED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void cancelDropsTheQueuedDownload() throws Exception {
        AudioCacheService service = service("cancel.dat");
        String uri = url("/cancel.mp3");
        // The download is queued but not run, so the cancel arrives while it is still pending.
        service.downloadFile(uri);
        Intent download = started(FileDownloader.class);
        service.cancelDownload(uri);
        // The cancel's own FileDownloader intent is queued behind the download in the same
        // instance, as Android would queue both together.
        run(download, started(FileDownloader.class));

        // The state ends as CANCELLED, no file is written and no DOWNLOADED broadcast is sent.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertNull(broadcast("DOWNLOADED"));
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() throws Exception {
        AudioCacheService first = service("saved.dat");
        String uri = url("/saved.mp3");
        // Never run, so the record stays QUEUED; saving and loading keep that state.
        first.downloadFile(uri);
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        run(started(AudioCacheSaver.class));
        assertEquals("saved.dat", broadcast("SAVED").getStringExtra(X + "FILENAME"));
        String path = first.getFilePath(uri);
        // Index 0 is the first service's controller, the only one created so far in this test.
        controllers.remove(0).destroy();
        // A new process: nothing of the file is left in memory.
        AudioCacheService.registerCache("saved.dat", null);

        // Creating the service starts an AudioCacheLoader for the file, which is run next.
        AudioCacheService second = service("saved.dat");
        run(started(AudioCacheLoader.class));
        assertEquals(CacheItem.CacheState.QUEUED, second.getCacheItem(uri).state);
        assertEquals(path, second.getFilePath(uri));
        assertEquals("saved.dat", broadcast("LOADED").getStringExtra(X + "FILENAME"));
    }

    @Test
    public void preloadMergesAnotherCacheFileAndDeletesIt() throws Exception {
        File song = new File(app.getFilesDir(), "old.mp3");
        Files.write(song.toPath(), SONG);
        String uri = url("/new.mp3");
        // Built outside any service and written straight to old.dat.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath("http://old/song.mp3", song.getPath());
        old.setPersisted("http://old/song.mp3", true);
        // old.dat also holds an ERROR record for the URI that the service queues below, to show
        // which record wins.
        old.setStatus(uri, CacheItem.CacheState.ERROR);
        old.writeTo(app.getFileStreamPath("old.dat"));
        AudioCacheService service = service("merged.dat");
        // Loads merged.dat, which does not exist yet, so the service starts with no records.
        run(started(AudioCacheLoader.class));
        service.downloadFile(uri);
        // The current records win, but one without its file does not replace a download's.
        service.setStatus("http://old/song.mp3", CacheItem.CacheState.STOPPED);

        service.preloadFile("old.dat");
        run(started(AudioCacheLoader.class));
        assertTrue(service.isInCache("http://old/song.mp3"));
        assertEquals(song.getPath(), service.getFilePath("http://old/song.mp3"));
        // The URI keeps its current QUEUED state rather than the ERROR from old.dat, while the old
        // song's record comes in with its file path.
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(uri).state);
        // The merged file is deleted once it has been read.
        assertFalse(app.getFileStreamPath("old.dat").exists());
        // The merged file is never asked for again.
        service.preloadFile("old.dat");
        assertNull(started(AudioCacheLoader.class));
    }

    @Test
    public void theFileOnDiskDecidesWhetherToDownloadOrDelete() throws Exception {
        AudioCacheService service = service("again.dat");
        String uri = url("/again.mp3");
        download(service, uri);
        // A second request for a file still on disk is accepted but starts no FileDownloader.
        assertTrue(service.downloadFile(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started(FileDownloader.class));
        assertEquals(service.getFilePath(uri), broadcast("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // Nothing downloads, so the download notification stays away.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A file already gone only loses its record.
        assertTrue(new File(service.getFilePath(uri)).delete());
        assertTrue(service.deleteDownload(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isInCache(uri));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        // With no file to remove, no DELETED broadcast is sent.
        assertNull(broadcast("DELETED"));
    }

    @Test
    public void refusedTypesAndFailingServersEndInError() throws Exception {
        AudioCacheService service = service("errors.dat");
        for (String path : new String[] { "/page.mp3", "/fail.mp3" }) {
            // Cleared each round, so broadcast finds this round's ERROR.
            broadcasts.clear();
            String uri = url(path);
            download(service, uri);
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(service.isInCache(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            // The error text names the refused type for the HTML page and the status code for the
            // failing server.
            assertTrue(broadcast("ERROR").getStringExtra(X + "FILE").contains(path.equals("/page.mp3") ? "text/html" : "500"));
        }
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = service("before.dat");
        String uri = url("/moved.mp3");
        service.downloadFile(uri);
        Intent download = started(FileDownloader.class);
        // The cache file is switched after the download was queued but before it runs.
        service.setCurrentFile("after.dat");
        run(download);
        // The updater started by the download writes the record into before.dat on disk.
        run(started(AudioCacheUpdater.class));

        // The record lands in before.dat, both in memory and on disk, and not in the service's
        // current file.
        assertTrue(AudioCacheService.getCache("before.dat").isInCache(uri));
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("before.dat")).isInCache(uri));
        assertFalse(service.isInCache(uri));
        assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(X + "FROM_URI"));
    }
}
