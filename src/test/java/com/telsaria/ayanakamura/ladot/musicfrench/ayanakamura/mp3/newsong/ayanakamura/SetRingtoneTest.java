/*
 * Tests Audio469647's set-as-sound flow. Context actions with group ids 1, 2 and 3 start
 * SetRingtoneService with RINGTONE_TYPE 1, 2 and 4, the RingtoneManager ringtone, notification and
 * alarm types. The service copies the track into the matching public folder, inserts a media row
 * and makes it the default sound. setUp installs a fake media provider, binds the services and
 * opens the screen. It then records every RINGTONE_SET or ERROR local broadcast in arrival order.
 * The tests drive the flow through permission requests, the rationale dialog and the
 * write-settings screen, checking which service start, if any, follows.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String SERVICE = ServiceHost.PACKAGE + ".SetRingtoneService.";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /** The media store that takes the file path the service writes (Robolectric's own refuses _data). */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows are kept in insert order, and insert returns the uri with id equal to the row
         * count, so the first insert gets id 1 and the second id 2; the tests compare these ids
         * with the default sound uri.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Returns null, because the tests read rows directly from the list.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private Application application;
    private ServiceHost host;
    private MediaProvider media;
    private Audio469647 screen;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        host = new ServiceHost(application).bindServices();
        screen = Robolectric.buildActivity(Audio469647.class).setup().get();
        // Runs whatever the screen started while opening, so those starts aren't left in the queue
        // that startedType reads.
        host.runStartedServices();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // Added so that broadcasts carrying CATEGORY_DEFAULT still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept, in arrival order, so tests can check results by
                // position.
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void select(int group, int track) {
        // The item id is the row index and the group id is the context action.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles so that the button's handler takes effect before the caller asserts.
        ServiceHost.idle();
    }

    private int startedType() {
        Intent started = shadowOf(application).getNextStartedService();
        // Consumes the next started intent; 0 means nothing was started.
        return (started == null) ? 0 : started.getIntExtra(SERVICE + "RINGTONE_TYPE", 0);
    }

    @Test
    public void contextActionsSetTheTrackAsEachKindOfSound() throws Exception {
        // Granting storage up front lets each selection go straight to the service without a
        // permission request.
        shadowOf(application).grantPermissions(STORAGE);
        int[] types = { 1, 2, 4 };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
        byte[] asset;
        try (InputStream in = application.getAssets().open("Audio469647/playlist_898303_702461_469647/morning_song.mp3")) {
            asset = in.readAllBytes();
        }
        // Pass n uses group n+1, type types[n], folders[n] and flags[n]; each pass adds one
        // broadcast and one media row, so results.get(action) and rows.get(action) read this
        // pass's entries.
        for (int action = 0; action < 3; action++) {
            select(action + 1, 0);
            host.runStartedServices();
            assertEquals(SERVICE + "RINGTONE_SET", results.get(action));
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[action]), "morning_song.mp3");
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
            ContentValues row = media.rows.get(action);
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            for (int flag = 0; flag < 3; flag++) {
                // Exactly the flag of this action is true; for action 1 (notification),
                // IS_RINGTONE is false, IS_NOTIFICATION true and IS_ALARM false.
                assertEquals(flag == action, row.getAsBoolean(flags[flag]));
            }
            // The default uri's id is the row count at insert, action + 1, which shows that the
            // default points to this pass's row.
            assertEquals(action + 1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(application, types[action])));
        }
    }

    @Test
    public void remoteTrackIsFetchedAndAFailedCopyReportsAnError() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer(0)) {
            // There are three cases: a file the server has, a path the server answers with 404,
            // and an asset name not in the folder. http uris are sent as FILE tracks and the last
            // one as an ASSET track.
            String[] uris = { server.url("/files/remote_song.mp3"), server.url("/missing.mp3"), "missing.mp3" };
            for (String uri : uris) {
                Intent intent = new Intent(application, SetRingtoneService.class);
                AudioItem.TrackType type = uri.startsWith("http") ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET;
                intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(uri, "Song", "", type));
                intent.putExtra(SERVICE + "AUDIO_FOLDER", "Audio469647/playlist_898303_702461_469647");
                // Type 2 sends all three to the notifications folder.
                intent.putExtra(SERVICE + "RINGTONE_TYPE", 2);
                application.startService(intent);
                host.runStartedServices();
            }
        }
        // Only the first copy succeeds, and each failure broadcasts ERROR without inserting a row,
        // so one row exists and the default's id is 1.
        assertEquals(List.of(SERVICE + "RINGTONE_SET", SERVICE + "ERROR", SERVICE + "ERROR"), results);
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("http/remote_song.mp3")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(folder, "remote_song.mp3").toPath()));
        }
        assertEquals(1, media.rows.size());
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(application, 2)));
    }

    @Test
    public void storagePermissionDeniedOrGrantedAfterTheRequest() {
        for (int result : new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED }) {
            // Group 3 and row 1, without the storage permission, so the screen asks for it with
            // request code 3, the same as the action.
            select(3, 1);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(3, request.requestCode);
            // Answers as the system's permission screen does, which also ends the request.
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
            // Returning this result to the screen delivers it as the permission result for that
            // request.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        }
        // Peeks so that startedType can still consume the intent. Only the granted round started
        // the service, with type 4, and nothing follows, so the denied round started nothing.
        Intent started = shadowOf(application).peekNextStartedService();
        assertEquals("evening_song.mp3", ((AudioItem) started.getParcelableExtra(SERVICE + "AUDIO_ITEM")).uri);
        assertEquals(4, startedType());
        assertEquals(0, startedType());
    }

    @Test
    public void rationaleDialogAsksOnlyOnItsPositiveButton() {
        // This makes the screen show its rationale dialog before requesting the permission.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(1, 0);
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button ends the flow without a request.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // The refusal dropped the pending track, so a late grant has nothing to set.
        screen.onRequestPermissionsResult(1, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(0, startedType());
        select(1, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button requests the permission with request code 1, the same as action 1.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void writeSettingsRefusedDropsTheRequestAndAllowedGoesOn() {
        shadowOf(application).grantPermissions(STORAGE);
        AppOpsManager appOps = (AppOpsManager) application.getSystemService(Context.APP_OPS_SERVICE);
        for (int mode : new int[] { AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_ALLOWED }) {
            // Each round starts refused, so the screen has to open the write-settings screen. The
            // round's mode is set only afterwards, before the result comes back.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), application.getPackageName(), AppOpsManager.MODE_ERRORED);
            select(2, 0);
            click(DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), application.getPackageName(), mode);
            // Both rounds return RESULT_CANCELED, so the outcome rests on the app-op mode on
            // return: MODE_ALLOWED starts the service with type 2, and MODE_ERRORED starts
            // nothing.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            assertEquals((mode == AppOpsManager.MODE_ALLOWED) ? 2 : 0, startedType());
        }
    }
}
