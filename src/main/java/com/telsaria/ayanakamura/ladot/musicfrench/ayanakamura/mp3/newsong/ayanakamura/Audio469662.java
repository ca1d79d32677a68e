/*
 * Runs an audio player screen that lists tracks in a RecyclerView and drives a separately bound
 * AudioService for playback and an AudioCacheService for downloads. The list is built straight
 * from resource arrays, or, when it is expandable, by a playlist manager service that loads,
 * expands and saves a JSON file and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * unbinds and unregisters them, so audioService, audioCacheService, playlist and the bound flags
 * are shared by the service callbacks, the receivers and the UI handlers. Playback state reaches
 * the screen through AudioServiceReceiver broadcasts and a one-second progressUpdater poll.
 * Context menu groups route a chosen track to playback, caching, ringtone setting, sharing or a
 * track info dialog.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and both PlaylistAdapter callbacks, which is why
 * refreshList passes this three times when it creates the adapter.
 */
public class Audio469662 
    extends AndromoActivity
    implements 
        View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistContextListener
{
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track string to decide whether the title may be overwritten
     * or blanked, and it is saved as "StatusText" across recreation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means not resolved yet. onCreate resolves it once, and the share paths use it for
     * fallback text when no track text can be built.
     */
    int defaultTitleId = -1;
    
    /**
     * The list this screen shows. PlaylistManagerReceiver replaces it after a load or an
     * expansion, and audioConnection swaps in the service's own instance when both lists are the
     * same.
     */
    private Playlist playlist;
    /**
     * Index from the "AutoPlayTrack" intent extra, -1 for none. refreshList or audioConnection
     * uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and autoPlayTrack is -1, the first track (index 0) is started by refreshList or
     * audioConnection, after which the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    private CacheBinding cacheBinding;
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True from the cache service's onServiceConnected until it disconnects or onStop unbinds;
     * onStart binds the cache service again only while it is false.
     */
    private boolean cacheBound;
    
    /**
     * Set by onCreateOptionsMenu only when needRefreshAction holds. Its action view is expanded
     * while an expansion runs and collapsed by hideRefreshProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before the menu item existed.
     * updateRefreshMenu sets it when there is no item yet, onCreateOptionsMenu replays the
     * request, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it. Set
     * for expandable lists in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources need expanding by the playlist manager. onRestart and onStop
     * act only on expandable lists.
     */
    private boolean playlistExpandable;
    
    /**
     * Group id of the chosen context menu entry, 1 ringtone, 2 notification, 3 alarm, with
     * pendingIndex the track index. They survive the trip through the write settings screen and
     * the permission dialog; -1 means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * One Toast is made lazily and reused, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    
    /**
     * Both colours start equal and are replaced by applyThemeColors; the indicators tint with
     * activeColor when a mode is on and with inactiveColor when it is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set first thing in onCreate, because onStart and onStop register and unregister every
     * receiver through it.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * On connection this stores the cache service, points it at its data files and starts a
     * CacheSyncTask that reconciles the cache records with the files on disk. onStop cancels that
     * task and unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be an AudioBinder whose serviceReference holds the running
            // AudioCacheService; the cast fails for any other binder.
            AudioBinder binder = (AudioBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio469662_cache.dat");
            // The cache records are brought in line with the disk once the service is there.
            cacheSyncTask = new CacheSyncTask();
            // The owner has to be set before execute, because doInBackground reads the playlist
            // and both services through it.
            cacheSyncTask.owner = Audio469662.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheBinding = null;
        }
        
    };
    /**
     * The running reconciliation pass, if any; onStop cancels it with interruption and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * audioServiceBound is true once audioConnection has connected. audioServiceBinding is set as
     * soon as a bind is requested, so onStart does not ask twice while a connection is still
     * pending; onStop clears both after unbinding.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * These flags gate both the context menu entries added in onCreateTrackContextMenu and the
     * matching handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean shareVisible = true;
    /**
     * True while the track info dialog is up. Its OK button and cancel clear it, it is saved as
     * "ShowingTrackInfo", and onCreate uses it to reload the playlist file with no age limit.
     */
    boolean showingTrackInfo;
    
    // These are for saving the track info dialog value across orientation changes
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    
    /**
     * Track whose info is being fetched. Context group 6 sets it, it is saved as
     * "GettingTrackInfo", and it is cleared when info is shown, when the lookup fails or when the
     * progress dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup. Cancelling the progress dialog or destroying the activity cancels it
     * with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup gave TrackInfo.empty(). The field is volatile
     * because the lookup callbacks may run off the main thread. hasNewBadHtml checks it so the
     * same stream is not fetched again, and it is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Visibility the next blink step applies to the elapsed time.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so its posts run on the main thread; showTrackInfo and the dialog
     * cleanup go through it to touch dialogs from callbacks.
     */
    private final Handler handler = new Handler();
    
    // Keep track of display rotation changes.
    private int displayRotation = -1;
    
    /**
     * Each time the controller runs this Runnable it shows or hides the elapsed time and flips
     * blinkOn, which makes the time blink while playback is paused. stopTimeBlink stops it and
     * leaves the view visible.
     */
    private BlinkController blinkController = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    // The view is looked up lazily by setCurrentTimeText, so until then there is
                    // nothing to blink.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            }
    );
    
    /**
     * Copies the service position into the seek bar and elapsed label, then posts itself again
     * after 1000 ms only while the service is still playing, so the chain ends by itself on pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, so the label shows 0:00. Otherwise
                    // the position is in the same units as the duration that refreshPlaybackState
                    // uses as the seek bar maximum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // If it is still playing we should still check later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * Shared helper that isParentReachable asks with the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    
    /**
     * "Audio" lowercased gives "audio", so the result is always "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * The type is one of RingtoneManager's ringtone, notification and alarm types, as used across
     * this class. Pending type 3 is converted to TYPE_ALARM before it gets here, and anything else
     * throws.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }
    
    /**
     * Null or empty text is ignored. Reusing the single toast via setText makes quick toggles of
     * shuffle or repeat show only the latest message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside touch goes to cancelListener instead, so callers reset their pending state in both
     * places.
     */
    private void showConfirmDialog(
        final String text, 
        final DialogInterface.OnClickListener buttonListener,
        final DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(text);
        dialogBuilder.setPositiveButton(android.R.string.ok, buttonListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, buttonListener);
        dialogBuilder.setOnCancelListener(cancelListener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
    
    /**
     * Builds the share text for one item. Example: title Song, artist A, no album, year 1999 gives
     * "Song (A, 1999)". A remote item also gets a space and its URI appended, and an item with no
     * title falls back to its URI alone. The result is then formatted into the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // present; with none of them the bare title is used.
                if (haveArtist || haveAlbum || haveYear) {
                    text = trackTitle + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = trackTitle;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }
    
    /**
     * Stores the pending pair and asks the user to allow system settings writes. OK opens the
     * system write settings screen for this package with REQUEST_WRITE_SETTINGS, whose result
     * arrives in onActivityResult. Cancel or back clears the pair to -1.
     */
    private void requestWriteSettingsPermission(int pendingType, int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                            "package:com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura"));
                        startActivityForResult(intent,
                            REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio469662.this.pendingType = -1;
                        Audio469662.this.pendingIndex = -1;
                        break;
                    }
                }
            }, 
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio469662.this.pendingType = -1;
                    Audio469662.this.pendingIndex = -1;
                }
            }
        );
    }
    
    /**
     * Second step of setting a sound: with storage write permission granted the sound is set at
     * once. Without it the user may first see an explanation, and then the permission is requested
     * with the pending type (1, 2 or 3) as request code, so onRequestPermissionsResult can map the
     * answer back to a sound type.
     */
    private void requestRingtonePermission(final int pendingType, final int pendingIndex) {
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        if (ContextCompat.checkSelfPermission(this, 
            "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            
            // Request missing permissions
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) 
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is passed here because the dialog answers later, after
                                // the field holds the stored pair.
                                ActivityCompat.requestPermissions(
                                    Audio469662.this,
                                    new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                    },
                                    Audio469662.this.pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio469662.this.pendingType = -1;
                                Audio469662.this.pendingIndex = -1;
                                break;
                            }
                        }
                    }, 
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Audio469662.this.pendingType = -1;
                            Audio469662.this.pendingIndex = -1;
                        }
                    }
                );
            } else {
                // The parameter equals the field just stored, so this request code is again the
                // pending type.
                ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                    pendingType);
            }
        } else {
            // Permission is granted
            switch (this.pendingType) {
            // Pending type 3 becomes TYPE_ALARM here as well, the same as in
            // onRequestPermissionsResult. Any other type sets nothing, but the pair below is still
            // cleared.
            case 1:
                setRingtoneFromItem(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared after the direct path as well, so a later permission answer cannot reuse a
            // stale pair.
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }
    
    /**
     * These checks run in order: mounted external storage, a playlist, a valid index, a non-live
     * track, and telephony for TYPE_RINGTONE. Each failure shows its own toast. Notification and
     * alarm sounds need no telephony. The work itself is done by SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        boolean isReady = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            isReady = true;
        }
        if (isReady) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) 
                    ? playlist.getItem(position) : null);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds skip the telephony check. hasTelephony
                        // also returns true when no TelephonyManager is returned at all.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist folder and the RingtoneManager type travel as
                            // extras, and SetRingtoneService does the copying and setting.
                            Intent intent = new Intent(this,
                                SetRingtoneService.class);
                            intent.putExtra(
                                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.AUDIO_ITEM", 
                                item);
                            intent.putExtra(
                                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra(
                                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, 
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, 
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), 
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, 
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, 
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, 
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), 
                Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * maxAge is in milliseconds and goes to the playlist manager service. Callers pass 0 or
     * DateUtils.DAY_IN_MILLIS.
     */
    private void loadPlaylistFile(long maxAge) {
        // Starts the playlist manager's LOAD action for the playlist JSON file. The outcome comes
        // back as one of the PlaylistManager broadcasts that onStart registers
        // PlaylistManagerReceiver for.
        Intent intent = new Intent(
            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469662.PlaylistManager.action.LOAD",
            null,this,Audio469662_PlaylistManager.class);
        intent.putExtra(
            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILENAME",
            "Audio469662_playlist.json");
        intent.putExtra(
            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(intent);
    }
    
    /**
     * False without a bound cache service or with a null or empty path; otherwise the service
     * turns the stored path into a file path and the file's presence on disk decides.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null
            && path != null
            && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
    }
    
    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and, when the audio service is bound, with its live playback state. The result says whether
     * any record changed, so onPostExecute redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        
        Audio469662 owner;
        
        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            // With no playlist or no cache service nothing is checked, and the result is false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean haveExternalStorage = CacheSettings.hasExternalStorage();
                boolean resumeDownloads = CacheSettings.shouldResumeDownloads();
                if (owner.audioService != null) {
                    // The current item is looked up only when the service plays this same list;
                    // isCurrent is only ever used together with isSame, so the empty placeholder
                    // never marks a track as current.
                    boolean isSame = owner.playlist.isSameAs(
                        owner.audioService.getPlaylist());
                    AudioItem current;
                    if (isSame) {
                        current = owner.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int size = owner.playlist.getCount();
                    int i = 0;
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the pass between items.
                    while (i < size && !isCancelled()) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            // Only URIs the cache service reports as ready have a record to check.
                            if (owner.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // Example: a persisted track whose file has gone, or any persisted
                                // track when external storage is missing, loses its persisted mark
                                // and counts as a change.
                                if (cacheItem.persisted) {
                                    boolean exists = haveExternalStorage 
                                        && owner.cacheFileExists(cacheItem.filePath);
                                    if (!exists) {
                                        // The file is not there so reset the status.
                                        owner.audioCacheService.setPersisted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The file is not persisted but has downloaded.
                                    boolean exists = haveExternalStorage 
                                        && owner.cacheFileExists(cacheItem.filePath);
                                    if (exists) {
                                        // We can persist it
                                        owner.audioCacheService.setPersisted(uri, true);
                                    } else {
                                        // The file is not there so reset the status.
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks are downloaded only when downloads are resumed and
                                // the track is cacheable and not a live stream.
                                if (resumeDownloads
                                    && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable()
                                        && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && !(isSame && isCurrent))
                                {
                                    // Tracks still marked PLAYING or STREAMING that are not the
                                    // service's current track on this list are set to STOPPED, so
                                    // only the track really playing shows as active.
                                    owner.audioCacheService.setStatus(
                                        uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // record as the checks above set it.
                            if (isSame && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(
                                        uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        ++i;
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are left
                    // as they are, since there is nothing to compare them with.
                    int size = owner.playlist.getCount();
                    int i = 0;
                    while (i < size && !isCancelled()) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = 
                                    owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.persisted) {
                                    boolean exists = haveExternalStorage
                                        && owner.cacheFileExists(cacheItem.filePath);
                                    if (!exists) {
                                        // The file is not there so reset the status.
                                        owner.audioCacheService.setPersisted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state 
                                    == CacheItem.CacheState.DOWNLOADED) 
                                {
                                    // The file is not persisted but has downloaded.
                                    boolean exists = haveExternalStorage
                                        && owner.cacheFileExists(cacheItem.filePath);
                                    if (exists) {
                                        // We can persist it
                                        owner.audioCacheService.setPersisted(uri, true);
                                    } else {
                                        // The file is not there so reset the status.
                                        owner.audioCacheService.setStatus(uri, 
                                            CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        ++i;
                    }
                }
            }
            // Boxed result for onPostExecute.
            return Boolean.valueOf(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be told to redraw here; a
            // cancelled pass or one without changes leaves the list alone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
    }
    
    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * current track of the service's playlist where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The new list keeps the service's current track only if the service was on the same list.
        // When the service's list no longer matches the playlist field but isSameAs the new one,
        // the current index is carried over. Example: the service's saved index 4 no longer holds
        // its current item Y, and Y sits at index 2 in the new list, so 2 becomes the current
        // index.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        // A different list means the service is busy with another list, so the new
                        // list is not handed over at all.
                        return;
                    }
                    // The service's playlist has changed.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1
                        || !AudioItem.areEqual(
                            serviceList.getItem(currentIndex), 
                            audioService.getCurrentItem())) 
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The item is matched by equality first and by file URI second; when
                            // both miss the index stays -1 and the new list's current index is
                            // left unchanged.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfFile(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's player state so rows show the right playback
                // status.
                newPlaylist.playerState = audioService.getState();
            }
            // The retry count is reset to 0 with every handover.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
    
    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded list replaces playlist and
     * is shown, a missing file starts an expansion, and only an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469662.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) 
            {
                // This check runs before playlist is replaced, so it compares the service's list
                // with the old one. changeService ends false when there is no service, or when the
                // service holds a non-null list other than the current one; otherwise the new list
                // is also handed to the service below.
                boolean changeService = true;
                if (audioService == null
                    || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSameAs(playlist))
                {
                    changeService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = 
                    Audio469662_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current list and the screen untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // refreshList also carries out a pending autoplay now that a list exists.
                    refreshList();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // The loaded list, with the current shuffle and repeat settings applied, is
                    // written back to the file.
                    savePlaylistToFile();
                    if (changeService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackState();
                    // Resume the blink if the service is paused
                    if (audioService != null && isServiceOnThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) 
            {
                // With no usable file the list is rebuilt from the resource arrays; that result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469662.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) 
            {
                // Same handover as for a loaded list, but without a save, since expandPlaylist
                // asks the manager to save after expanding, and without a playback refresh.
                boolean changeService = true;
                if (audioService == null
                    || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSameAs(playlist))
                {
                    changeService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = 
                    Audio469662_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    if (changeService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when no list came back, so the refresh progress never stays on after
                // an expansion.
                hideRefreshProgress();
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469662.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) 
            {
                // Nothing to do.
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469662.PlaylistManager.broadcast.ERROR"
                .equals(action)) 
            {
                // The status text must be a PlaylistStatus constant name, or valueOf throws. Only
                // an expansion error has a visible effect; loading and saving errors are ignored.
                String errorText = intent.getStringExtra(
                    "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
        
    }
    
    /**
     * Turns playback broadcasts into seek bar, time, title and button updates. Every broadcast is
     * ignored while the service plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Make sure the service is currently playing what we want...
            if (!isServiceOnThisPlaylist()) {
                return;
            }
            if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.STATE_CHANGED"
                .equals(action)) 
            {
                // The extra must name an AudioService.PlaybackState constant, or valueOf throws.
                String stateName = intent.getStringExtra(
                    "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.STATE");
                AudioService.PlaybackState state = 
                    AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // A title that shows anything other than the no_track text, such as a track name
                // or an error, is blanked on stop; the no_track text itself is kept.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if (statusText != null && !statusText.equals(
                        getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                // A new track is starting: show its now-playing text and the pause button, and
                // reset the time to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    // refreshPlaybackState sets the seek bar maximum and position and restarts the
                    // once-a-second poll.
                    refreshPlaybackState();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    // Make sure the time blinks while the player is paused.
                    if (blinkController != null) {
                        blinkController.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn on every state change so their status follows the service.
                // recyclerView is assumed set, which onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.POSITION_CHANGED"
                .equals(action)) 
            {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int pos = intent.getIntExtra(
                        "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.SEEK_POSITION",0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) 
            {
                String text = intent.getStringExtra(
                    "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track message. With the service stopped and the
                // title showing something other than no_track, the title is blanked, matching the
                // Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.TRACK_CHANGED"
                .equals(action)) 
            {
                // Nothing to do when the track changes.
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.ERROR"
                .equals(action)) 
            {
                String errorMessage = intent.getStringExtra(
                    "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The service's error message replaces the title until the next state or text
                    // change.
                    setTrackTitle(errorMessage);
                }
            }
        }
        
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
        
    }
    
    /**
     * On connection this stores the service, updates the controls, makes sure the service and the
     * screen use one list, and then carries out any pending autoplay, in that order, since
     * playTrackAt hands the list to the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the audio service...
            AudioBinder binder = (AudioBinder) service;
            // The binder is expected to be an AudioBinder wrapping the AudioService.
            audioService = (AudioService) binder.serviceReference.get(); 
            audioServiceBound = true;
            // Run before the list check so the controls match whatever the service is doing right
            // now.
            refreshPlaybackState();
            if (audioService != null && isServiceOnThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Make sure the time blinks while the player is paused.
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // We have a play list, make sure the service is using it.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one takes this screen's list with a fresh
                // retry count and no pending resume.
                if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                    // The service doesn't have a list, so set the one we got.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                } else {
                    // When both lists are the same, the activity adopts the service's instance and
                    // the adapter shows it, so both share one current index and player state. A
                    // different list is left in the service untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An index from the launching intent wins over the plain pending flag; either way
                // the request is used once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed from the stored preferences, since the service may have
            // brought its own modes.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
        
    };
    
    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and then save
     * it. The empty list descriptor is published through setCurrentPlaylist before the service
     * starts, and the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469662.PlaylistManager.action.EXPAND",
            null, 
            getApplicationContext(),Audio469662_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio469662/playlist_898303_702461_469662";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.activityClassName = this.getClass().getName();
        Playlist newPlaylist = builder.build();
        // This sets the playlist that will be loaded on the background
        // thread, so make sure it has proper values.
        Audio469662_PlaylistManager.setCurrentPlaylist(newPlaylist);
        // The arrays are passed by resource id; the manager reads files, titles, descriptions and
        // types from them.
        intent.putExtra(
            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILES_RES_ID", 
            R.array.Audio469662_track_files);
        intent.putExtra(
            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.TITLES_RES_ID", 
            R.array.Audio469662_track_titles);
        intent.putExtra(
            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            R.array.Audio469662_track_descriptions);
        intent.putExtra(
            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            R.array.Audio469662_track_types);
        intent.putExtra(
            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILENAME", 
            "Audio469662_playlist.json");
        intent.putExtra(
            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
            true);
        startService(intent);
        // Shows refresh progress now, or defers it until the menu exists.
        updateRefreshMenu();
    }
    
    /**
     * Publishes the current list through setCurrentPlaylist and starts the SAVE action for the
     * playlist file; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469662.PlaylistManager.action.SAVE",
            null, 
            this,Audio469662_PlaylistManager.class);
        intent.putExtra(
            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILENAME",
            "Audio469662_playlist.json");
        Audio469662_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * statusText is updated even when the view cannot be found. The view is looked up once and
     * cached; playTrackAt and onStop drop the cache so the next call finds it again.
     */
    private void setTrackTitle(String value) {
        this.statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }
    
    /**
     * The elapsed-time view is cached on first lookup; stopTimeBlink and the blink Runnable use
     * the same field.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }
    
    /**
     * Same lazy lookup for the duration label.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }
    
    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. valueOf never yields null, so the
     * list, service and SEQUENTIAL fallbacks below apply only when getPrefs returns null; a stored
     * name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Get the pref or default to the System default.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, 
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // If all else fails use the System default.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Preference keys for the modes, and the request code for the write settings screen that
     * onActivityResult checks.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * Named private preference file for shuffle and repeat. refreshList and savePlaylistState use
     * getPreferences instead, which is a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Same lookup as getShuffleModeSetting for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Get the pref or default to the System default.
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString(REPEAT_MODE,Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // If all else fails use the System default.
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    /**
     * Applies the mode to both lists, updates the indicator, stores it with a synchronous commit
     * and shows the message. The service's list is shuffled only when its order differs from the
     * activity's list or there is none. Example: after audioConnection adopted the service's
     * instance both are one object, isSameOrder holds, and the list is shuffled once, not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                && (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true)) 
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save it for future use.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * The service, the activity's list, the indicator and the stored preference all get the new
     * mode, so they stay in step; null or empty messages show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save it for future use.
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Shuffle on keeps the current icon tinted with activeColor. Any other mode puts back the
     * plain shuffle icon tinted with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = 
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
            case SHUFFLE:
                color = activeColor;
                break;
            case SEQUENTIAL:
            default:
                indicator.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; the other modes use the plain repeat icon. The
     * final SRC_IN filter decides the tint: activeColor for either repeat mode, inactiveColor for
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = 
            (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this,
                    R.attr.colorPrimary));
                color = activeColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case OFF:
                indicator.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            default:
                indicator.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Creates the adapter the first time, with this activity as all three listeners, and later
     * only swaps its list. It then scrolls back to the row saved by savePlaylistState, defaulting
     * to the top.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this, 
                    this, 
                    playlist, 
                    R.layout.audio_list_row_audio469662));
            } else {
                PlaylistAdapter adapter = 
                    (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A requested autoplay runs only while the service is stopped, or is paused on
            // another list. In every other state it is dropped, and either way it is used only
            // once.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() 
                        || audioService.isPaused() && !sameList) 
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() 
                        || audioService.isPaused() && !sameList)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }
    
    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, and the
     * list's player state and current index. Runs from onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = 
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", 
                            playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * The current index is set even when nothing can play, so the selection still moves. The item
     * comes from the adapter's list. With an item and a service, the service gets this list with a
     * fresh retry count and a play intent carrying the index; when not yet bound, the same intent
     * is used to bind.
     */
    private void playTrackAt(int index) {
        Intent serviceIntent = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = 
            (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? 
			adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePending(false);
            serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null, 
                    this, 
                    audioService.getClass());
		    serviceIntent.putExtra(
		        "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TRACK_INDEX", 
		        index);
            startService(serviceIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(serviceIntent, audioConnection, 
                    Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }
    
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    /**
     * The screen only controls or mirrors the service when it is playing this same list.
     */
    private boolean isServiceOnThisPlaylist() {
        return audioService != null 
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up on every call because onStop clears it. When the service is not on this list, the
     * controls are reset to an idle state.
     */
    private void refreshPlaybackState() {
        
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            
            if (audioService != null && isServiceOnThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, and the position values the
                    // service reports use the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when none has been shown yet or it
                    // shows no_track, so an error message or blanked title is kept.
                    if (trackTitleView == null 
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) 
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    String elapsedText = "0:00";
                    int pos = audioService.getPosition();
                    // -1 means no position, so the bar and label start at zero.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        elapsedText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(elapsedText);
                    int duration = audioService.getDuration();
                    String durationText = "0:00";
                    // A duration of -1 shows as 0:00.
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationText);
                    // Update the progress once a second while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // There is no track...
                    seekBar.setProgress(0);
                }
                // The listener is installed on every refresh. Only user drags count: they seek the
                // service while it is still on this list, and otherwise just move the elapsed
                // label.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onStopTrackingTouch(SeekBar bar) {
                        }
                        @Override
                        public final void onStartTrackingTouch(SeekBar bar) {
                        }
                        @Override
                        public final void onProgressChanged(
                            SeekBar bar, int progress, boolean fromUser) 
                        {
                            if (fromUser && audioService != null) {
                                if (isServiceOnThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: a disabled bar, zero times, the no_track title, no blinking and
                // redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Clearing progressWhenReady stops a later menu rebuild from restarting the progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The time is made visible again so a blink never leaves it hidden.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Exactly one of play and pause is visible: pause only while playing this list, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing && isServiceOnThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Expands the refresh item's action view as progress when the menu exists; otherwise it
     * records the request in progressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        boolean startWhenReady = true;
        
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;
    }
    
    private boolean hasNewBadHtml(String url) {
        // Example: with lastBadHtml null, any non-null URL counts as new; once a stream's URL is
        // stored, that stream is shown without a new lookup.
        return (url != null && !url.equals(lastBadHtml));
    }
    
    /**
     * Clears every trackInfo text field back to null, as it is before any lookup, and resets the
     * saved scroll offset to 0.
     */
    void clearTrackInfo() {
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoScrollY = 0;
    }
    
    /**
     * The pending request is cleared, then the switch from the progress dialog to the info dialog
     * is posted to the handler, which was created on the main thread with the activity. Only a
     * live stream's TrackInfo other than the TrackInfo.empty() instance fills the stream section.
     * Artist, album and year are a file's tags, blank for a live stream. For example, title Song
     * with stream name Radio gives "Song", two line breaks, then "Radio".
     */
    void showTrackInfo(
        final AudioItem item, 
        final TrackInfo trackInfo) 
    {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_INFO_DIALOG_ID);
                    if (trackInfo != null && trackInfo != TrackInfo.empty() && item.type.isLiveStream()) {
                        String eol = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title 
                                + eol + eol + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status shows as online. Current and unique listeners, peak,
                        // maximum and bitrate follow, each on its own line.
                        sb.append(getString(trackInfo.status != 0 
                            ? R.string.metadata_status_online 
                            : R.string.metadata_status_offline))
                            .append(eol).append(getString(
                                R.string.metadata_current_listeners, 
                                trackInfo.currentListeners, 
                                trackInfo.uniqueListeners))
                            .append(eol).append(getString(
                                R.string.metadata_peak_listeners, 
                                trackInfo.peakListeners))
                            .append(eol).append(getString(
                                R.string.metadata_max_listeners, 
                                trackInfo.maxListeners))
                            .append(eol).append(getString(
                                R.string.metadata_bitrate, 
                                trackInfo.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // With no trackInfo the three tag fields are blank.
                    trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
                    trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
                    trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The managed dialog is filled in onPrepareDialog from the fields just set.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // A live stream whose lookup found nothing isn't asked again.
                    if (trackInfo == TrackInfo.empty() && item.type.isLiveStream() && hasNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }
    
    /**
     * Here we handle the permission results...
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) 
    {
        // The request code here is the pending type that requestRingtonePermission passed to
        // requestPermissions, so only 1, 2 and 3 arrive. Type 3 maps to TYPE_ALARM. A denied or
        // empty result does nothing. Any other code goes to the superclass.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            {
                setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            {
                setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            {
                setRingtoneFromItem(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, 
                grantResults);
            break;
        }
        // The pending pair is cleared after every request code, including those passed to the
        // superclass.
        pendingType = -1;
        pendingIndex = -1;
    }
    
    /**
     * Handles the result of the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, 
        Intent data) 
    {
        // The result code is not used; canWriteSettings is checked again instead. When writing is
        // now allowed and a pair is pending, the flow goes on to the storage permission step;
        // otherwise the pair is cleared.
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestRingtonePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A device with no phone type cannot take a ringtone, which setRingtoneFromItem and the
        // context menu check.
        TelephonyManager mgr = 
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private boolean canWriteSettings() {
        // Before M (23) writing settings needs no runtime permission.
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }
    
    /**
     * A swatch of -1 takes the active colour from the toolbar theme, and keeps the current one
     * when no theme resolves; the inactive colour is then derived from that theme. Playback
     * controls, title and times take the active colour, while the two indicators start with the
     * inactive one until their update methods run.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getActiveColor(
                    ThemeUtils.obtainToolbarTheme(this, toolbarTheme));
            }
        } else {
            activeColor = swatch;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                ThemeUtils.obtainToolbarTheme(this, toolbarTheme), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }
    
    @Override
    protected void onDestroy() {
        // The lookup is cancelled and references dropped so no late callback works on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The scroll position and the list's state are stored each time the screen leaves the
        // foreground.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // TrackInfoScrollY is written only while the info dialog shows and its scroll view exists;
        // otherwise onCreate reads it back with the default 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = 
                    scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // We are retaining the instance...
        retainingInstance = true;
        // Only the flag is recorded; the superclass decides what is retained.
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Called when the activity is re-displayed, typically when reentering
     * after going to the Home screen or when switching activities.
     */
    @Override
    protected void onRestart() {
        // Only an expandable list is refreshed. An expanded status rebuilds it, and a saved status
        // reloads the file with a one-day maximum age. Any other status does nothing.
        super.onRestart();
        // AdHelper.reset runs only on this expandable path.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = 
                Audio469662_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    /**
     * Here we try and bind to any applicable services.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // playerType is read at each start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!audioServiceBound && !audioServiceBinding) {
            // Be sure to only try and bind once...
            audioServiceBinding = true;
            // START intent with player type 0; BIND_AUTO_CREATE creates the service for the
            // binding if it is not running.
            Intent startIntent = new Intent(
                    "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.audio.action.START", 
                    null, 
                    this,
                    AudioService.class);
            startIntent.putExtra(
                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.PLAYER_TYPE", 
                0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent(
                    "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.action.START",
                    null,
                    this,
                    AudioCacheService.class);
            // Started as well as bound, so that downloads go on after this screen unbinds.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start; onStop unregisters it and sets it to null so
        // the next start registers it again. All of them listen on local broadcasts only.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469662.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469662.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469662.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // With no service connected yet this puts the controls into their idle state;
        // audioConnection updates them once the service is there.
        refreshPlaybackState();
    }
    
    /**
     * Unbind from the services and unregister the receivers.
     */
    @Override
    protected void onStop() {
        // Saves an expandable list unless a save is already running, cancels the cache pass,
        // unbinds both services, unregisters every receiver and drops the cached views so the next
        // start looks them up again.
        super.onStop();
        if (playlistExpandable 
            && !Audio469662_PlaylistManager.isSaving(this)) 
        {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // If the application gets stopped, then the refresh icon should stop.
        hideRefreshProgress();
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
        // -1 means no swatch, so the controls keep their background; controlColor goes to
        // applyThemeColors, where -1 likewise means take the colour from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(controlColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override 
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469662_activity_title);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources()
            .getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Routes control clicks. Play hands this list to the service and plays its current index, or 0
     * without a list. Prev and next go to the service only when it plays this list; otherwise they
     * just move the local selection and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra(
                        "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(
                        "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.PLAYER_TYPE",
                        0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Without the service on this list, moving the selection does not start playback.
                if (isServiceOnThisPlaylist()) {
                    startService(new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServiceOnThisPlaylist()) {
                    startService(new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored setting, not the list's mode, so it matches the
                // indicator.
                if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatModeSetting()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    /**
     * Sets up the controls and list, restores the saved fields, reads the autoplay extra and then
     * obtains the playlist: directly from resources, from the playlist manager's file, or, when a
     * load is already running, by waiting for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure this is set before it used anywhere in this class.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio469662_activity_title);
        
        // Inflate the player controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout root already has.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevView = (ImageButton) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setOnClickListener(this);
        }
        ImageButton nextView = (ImageButton) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setOnClickListener(this);
        }
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }
        ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }
        
        // The layout must contain the recycler; it is used without a null check here and in many
        // handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Resolved once; a value already set is kept.
        if (defaultTitleId == -1) {
            defaultTitleId = DefaultTitleProvider.resolve(this);
        }
        
        boolean showTrackDialog = false;
        // These values come from onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = 
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = 
                savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = 
                savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                // A lookup that was running when the activity was destroyed makes the playlist
                // reload right away, like a showing dialog does.
                showTrackDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = 
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = 
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = 
                savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title back on screen before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = 
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = 
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrack = 
                intent.getIntExtra(
                    "AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // Starts loading only when the manager is not already loading. A load started by an
        // earlier instance, for example before a rotation, is left to finish and report through
        // PlaylistManagerReceiver.
        if (!Audio469662_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio469662_track_types,
                R.array.Audio469662_track_files);
            if (playlistExpandable) {
                // If this value is true then load the file and expand it.
                needRefreshAction = true;
                // Reload right away while the track info dialog is involved.
                loadPlaylistFile((showingTrackInfo || showTrackDialog) ? 
                    0 :
                    DateUtils.DAY_IN_MILLIS);
            } else {
                // A list that needs no expansion is built right here from the four track arrays,
                // using the same path as expandPlaylist, and shown immediately.
                Playlist.PlaylistBuilder builder = 
                    new Playlist.PlaylistBuilder(this);
                // This is the same path that expandPlaylist uses.
                builder.path = "Audio469662/playlist_898303_702461_469662";
                builder = builder.addTracks(this,
                    R.array.Audio469662_track_files,
                    R.array.Audio469662_track_titles,
                    R.array.Audio469662_track_descriptions,
                    R.array.Audio469662_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleModeSetting();
                builder.repeatMode = getRepeatModeSetting();
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // A fresh start decides whether the list is expandable; a restored instance keeps its
            // saved flags.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(
                    this,
                    R.array.Audio469662_track_types,
                    R.array.Audio469662_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            // An expansion already running shows refresh progress now, or once the menu exists.
            if (Audio469662_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // We want the buttons to change the volume of the music stream only.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // Remember the current display rotation.
        final Display display = 
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // displayRotation stays -1 when no display is returned.
            displayRotation = display.getRotation();
        }
        
        // -1 makes the controls use theme colours until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }
    
    @Override
    public final void onTrackSelected(int index) {
        // Negative indices, meaning no row, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
	@Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int parentIndex) {
            // Each entry's item id is the track index and its group id the action, which
            // onContextItemSelected reads back: 6 track info, 1 ringtone (only with telephony), 2
            // notification, 3 alarm, 4 share. An index outside the list adds no entries.
            if (playlist != null) {
                if (playlist.isValidIndex(parentIndex)) {
                	AudioItem item = playlist.getItem(parentIndex);
                    if (item != null) {
                        menu.setHeaderTitle(item.title);
                        menu.add(6, parentIndex, Menu.NONE, 
                            R.string.audio_context_menu_track_info);
                    } else {
                        menu.setHeaderTitle(R.string.audio_context_menu_title);
                    }
                    if (ringtoneEnabled) {
                        if (hasTelephony()) {
                            menu.add(1, parentIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                        }
                    }
                    if (notificationEnabled) {    
                        menu.add(2, parentIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                    }
                    if (alarmEnabled) {
                        menu.add(3, parentIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                    }
                    if (shareEnabled) {
                        menu.add(4, parentIndex, Menu.NONE, R.string.audio_context_menu_share);
                    }
                }
            }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id carries the track index set when the menu was built; -1 falls through to the
		// superclass.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			case 1:
				// Groups 1 to 3 pass their group id as the pending type. A missing settings-write
				// permission comes first, and its screen then leads into the storage permission
				// step.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				return true;
			case 4:
				// Shares the item's text as plain text through the system chooser; a missing item
				// or list shows a toast instead.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							// Empty text falls back to the default title wrapped in the same
							// listening_to string.
							if (text.length() == 0) {
								String defaultText = DefaultTitleProvider.getTitle(this, defaultTitleId);
								text = getString(R.string.listening_to, defaultText);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			case 6:
				// The progress dialog is shown first; onPrepareDialog starts the lookup for
				// pendingTrackInfoItem.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(GETTING_INFO_DIALOG_ID);
                    }
                }
                return true;
            case 11:
                // Download and then play: only a downloadable track that is not a live stream
                // qualifies. A play intent for AudioService is wrapped in a PendingIntent that the
                // cache fires once the file is cached, together with a PendingIntent that reloads
                // the playlist file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) 
                    {
                        String uri = audioItem.uri;
                        String title = audioItem.title;
                        // Request codes from RequestCodes give each download its own PendingIntent
                        // instead of reusing an earlier one whose intent is equal.
                        int requestCode = 
                            RequestCodes.next();
                        Intent playIntent = new Intent(
                                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.audio.action.PLAY", 
                                null, this, AudioService.class);
                        playIntent.putExtra(
                            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TRACK_INDEX",
                            index);
                        playIntent.putExtra(
                            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.PLAYER_TYPE",
                            0);
                        if (playlist != null) {
                            playIntent.putExtra(
                                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.PLAYLIST_ID", 
                                playlist.id);
                        }
                        playIntent.putExtra(
                            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio469662_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
	                        playIntent.putExtra(
	                            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TITLE", 
	                            title);
                        }
                        Intent playlistLoadIntent = 
                            Audio469662_PlaylistManager.createLoadIntent(this, 
                            "Audio469662_playlist.json");
                        // Each PendingIntent takes its own request code from RequestCodes, with no
                        // flags.
                        PendingIntent loadIntent = 
                            PendingIntent.getService(this, 
                            RequestCodes.next(), playlistLoadIntent, 0);
                        playIntent.putExtra(
                            "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.PLAYLIST_LOAD_INTENT", 
                            loadIntent);
                        PendingIntent autoPlayIntent = 
                            PendingIntent.getService(
                                this, requestCode, 
                                playIntent, 0);
                        // Without a PendingIntent the audio service cannot be started later, so
                        // the user is told instead.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, 
                                R.string.error_unable_to_start_audio_service, 
                                Toast.LENGTH_LONG).show();
                        } else {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(uri, false, true, autoPlayIntent);
                            } else {
                                // Download the file and play it once it is cached.
                                Intent cacheIntent = new Intent(
                                    "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.action.DOWNLOAD", 
                                    null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI", 
                                    uri);
                                cacheIntent.putExtra(
                                    "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUTOPLAY", 
                                    true);
                                cacheIntent.putExtra(
                                    "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUTOPLAY_INTENT", 
                                    autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                return true;
            case 12:
                // Download only: same eligibility as group 11, with autoplay false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) 
                    {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.action.DOWNLOAD", 
                                null, 
                                getApplicationContext(), 
                                AudioCacheService.class);
                            cacheIntent.putExtra(
                                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI", 
                                audioItem.uri);
                            cacheIntent.putExtra(
                                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUTOPLAY", 
                                false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            // Groups 14 and 15 both play the track.
            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only on the track the service is playing from this list, and
                // reset its retry count and pending resume first.
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) 
                {
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) 
                {
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case 18:
                // Restart from the beginning. The current track on this list is sought to 0 and
                // its stored progress reset. For any other track only the cache's stored progress
                // is reset, which needs the cache service. Rows redraw only when something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean didIt = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) 
                    { 
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                playlist.getUri(index), 0);
                        }
                        didIt = true;
                    } else {
                        if (audioCacheService != null) {
                            // Only reset the saved position, the service is
                            // on another playlist.
                            audioCacheService.setProgress(
                                playlist.getUri(index), 0);
                            didIt = true;
                        }
                    }
                    if (didIt) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached file, directly through the bound service or by a DELETE
                // intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.action.DELETE", 
                                null, 
                                getApplicationContext(), 
                                AudioCacheService.class);
                            cacheIntent.putExtra(
                                "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI", 
                                audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                break;
            }
        }
        // Unknown groups and the -1 id go to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Managed dialogs are created once per id and reused; removeDialog discards one so the next
     * showDialog creates it again. onPrepareDialog runs before each show and fills or starts them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch(id) {
        case GETTING_INFO_DIALOG_ID:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling stops a running lookup and discards the dialog so a later request
                    // builds a fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                       removeDialog(GETTING_INFO_DIALOG_ID);
                    }
                }
            });
            dialog = pd;
            break;
        case TRACK_INFO_DIALOG_ID:
            // Inflated without a parent because the AlertDialog hosts it; the reference is kept
            // for onPrepareDialog and for saving the scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            builder = 
                new AlertDialog.Builder(this);
            builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // The dialog isn't showing so make sure we know that if we
                        // change orientations, etc.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The dialog isn't showing so make sure we know that if we
                        // change orientations, etc.
                        showingTrackInfo = false;
                    }
                });
            dialog = 
                builder.create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * For the info dialog, each of artist, album, year, stream details and description shows its
     * heading, divider and text only when the field is non-empty, and hides all three otherwise.
     * The title falls back to track_has_no_title. For the progress dialog, this starts the lookup
     * that fits the track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set the fields on the dialog...
                final TextView titleText = (TextView)
                    trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null 
                        && trackInfoTitle.length() > 0 
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)
                    trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)
                    trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView
                    .findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView
                    .findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null 
                    && trackInfoDescription.length() > 0) 
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so the saved offset is applied after the text is laid out; it is
                        // restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                  scrollView.scrollTo(0,trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_INFO_DIALOG_ID) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream whose URL is already marked bad skips the lookup and shows at once
                // with TrackInfo.empty().
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
	                    pendingTrackInfoItem = item;
	                    TrackInfoCallback listener = new TrackInfoCallback() {
	                        @Override
	                        public void taskFinished(final TrackInfo trackInfo) {
	                            // A null result only clears the pending state; no dialog is shown.
	                            if (trackInfo != null) {
	                                showTrackInfo(item, trackInfo);
	                            } else {
	                                pendingTrackInfoItem = null;
	                                trackInfoTask = null;
	                            }
	                        }
	                    };
	                    UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
	                    trackInfoTask = urlTask;
	                    urlTask.execute(item.uri);
	                } else {
	                    showTrackInfo(item, TrackInfo.empty());
                    }
                } else { // not live
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void taskFinished(final TrackInfo trackInfo) {
	                            if (trackInfo != null) {
	                                showTrackInfo(item, trackInfo);
	                            } else {
	                                pendingTrackInfoItem = null;
	                                trackInfoTask = null;
	                            }
                        }
	                };
	                // Assets are read through a file descriptor from the APK's assets, while other
	                // tracks go to the stream task by URI.
	                if (item.isAsset()) {
	                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
	                    trackInfoTask = assetTask;
	                    try {
	                        String path = item.uri;
	                        // A list that still loads, as after a rotation, has no folder yet.
	                        String folderPath = (playlist != null) ? playlist.folder : null;
	                        // Example: folder music and URI a.mp3 give music/a.mp3; a null or
	                        // empty folder leaves the URI as it is.
	                        if (folderPath != null && ! "".equals(folderPath)) {
	                            path = folderPath + "/" + path;
	                        }
	                        assetTask.execute(getAssets().openFd(path));
	                    } catch (IOException e) {
	                        // Can't get audio file
	                        trackInfoTask = null;
	                        e.printStackTrace();
	                        pendingTrackInfoItem = null;
	                        // The dialog is removed through the handler, so it is not discarded
	                        // while it is still being prepared.
	                        if (handler != null) {
	                            handler.post(new Runnable() {
	                                @Override
	                                public final void run() {
	                                    removeDialog(GETTING_INFO_DIALOG_ID);
	                                }
	                            });
	                        }
	                    }
	                } else { // not asset...
	                    StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
	                    trackInfoTask = streamTask;
	                    streamTask.execute(item.uri);
	                }
                }
            } else {
                // With no pending item there is nothing to look up, so the progress dialog is
                // closed through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Ids used with showDialog, removeDialog and the dialog callbacks.
     */
    static final int GETTING_INFO_DIALOG_ID = 3;
    static final int TRACK_INFO_DIALOG_ID = 2;
   
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout once the delayed ad load runs.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action with the share icon when shareVisible is
        // set, and removed otherwise.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // If the share menu item is invisible then remove it
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only for expandable lists. A progress request made before the
        // menu existed is carried out now that the item is there.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Stop is sent only when a service is bound, yet it counts as handled either way.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share:
            // Share text is, in order: the service's now-playing text unless it is no_track, plus
            // the URI of a remote current item; otherwise the current item of this list; and
            // finally the default title.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 
                    && !title.equals(getString(R.string.no_track))) 
                {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem info = audioService.getCurrentItem();
                if (info != null) {
                    if (info.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += info.uri;
                    }
                }
            } else if (playlist != null) {
                int selection = playlist.getCurrentIndex();
                if (selection != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
            }
            // Fall back to the default title when there is no text.
            if (text.length() == 0) {
                String defaultText = DefaultTitleProvider.getTitle(this, defaultTitleId);
                text = getString(R.string.listening_to, defaultText);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before the list is rebuilt, and refreshList restores it
            // when the new list arrives.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat changes count as handled only when a list exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
       return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat settings each time
        // the menu is about to show; any unexpected repeat mode maps to off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleModeSetting();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL 
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem check = shuffleMenu.findItem(id);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatModeSetting();
                int id;
                switch (mode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case OFF:
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                MenuItem check = repeatMenu.findItem(id);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }
       
        return super.onPrepareOptionsMenu(menu);
    }
    
}
