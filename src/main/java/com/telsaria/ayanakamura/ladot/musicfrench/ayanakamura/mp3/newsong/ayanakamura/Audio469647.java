/*
 * Runs a screen that lists a fixed audio playlist, plays it through a bound playback service and
 * mirrors that service in a control bar with seek bar, times, play, pause, shuffle and repeat. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by a playlist manager service that answers through local broadcasts. Commands leave as
 * start intents, and state comes back through the bound service object and the inner receivers.
 * onStart binds the playback and cache services and registers the receivers, and onStop saves,
 * unbinds and unregisters them. A context menu on each track covers track info, sharing, ringtones
 * and downloads.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.Manifest;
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

public class Audio469647 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" style.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    /**
     * Swatch colour from onToolbarSwatchReady, painted as the background of the music controls
     * bar; it stays 0 until a swatch arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * StatusText and compared with the no_track string to decide whether a new title may overwrite
     * it.
     */
    private String statusText;
    /**
     * Service object taken from the binder in playbackConnection; null until the first connection
     * and again after onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the moment cacheConnection connects until it disconnects or onStop unbinds it.
     */
    private boolean cacheBound;
    /**
     * Cache service object from cacheConnection; the download actions fall back to start intents
     * when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager fetched in onCreate; all three receivers register with it, so only
     * broadcasts sent through it inside this app reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop; it reads the playlist
     * and both service fields from a background thread.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the details in dialog 2, saved while the dialog is up and reapplied after
     * the description is set; reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays; showTrackInfo fills them,
     * onSaveInstanceState stores them and onCreate restores them, so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is shown; non-null means a
     * lookup is pending, and it is saved as GettingTrackInfo so onCreate knows one was in
     * progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelled when dialog 3 is cancelled and in onDestroy, and cleared when
     * showTrackInfo receives a result.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose lookup returned TrackInfo.empty(); isNewHtml refuses a new
     * lookup for that same uri. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts the track arrays; the playlist then comes from the
     * manager service and is saved again in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are present;
     * onServiceConnected or refreshAdapter clear it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true when the framework asks for a retained instance and back to false in every onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null before the menu is built or when the refresh action was
     * removed; the spinner methods check it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was wanted before refreshMenuItem existed, so
     * onCreateOptionsMenu starts it; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it is only set true for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; cleared by its OK button or by cancelling, and
     * saved so onCreate can pass a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist; it may be swapped for the service's own instance when both describe
     * the same list, so index and state changes made by the service show here.
     */
    private Playlist playlist;
    private CacheBinding cacheHandle;
    /**
     * View references are looked up lazily on first use; onStop drops trackTitleView and seekBar
     * and playTrack drops trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the fallback title used in share text; resolved once in onCreate.
     */
    int defaultTitleId;
    /**
     * Ringtone request code (1, 2 or 3) and track index carried across the explanation dialog, the
     * runtime permission request and the system write-settings screen; -1 while nothing is
     * pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read from preferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast;
    /**
     * activeColor tints buttons, labels and an enabled shuffle or repeat indicator, inactiveColor
     * tints a disabled indicator; applyToolbarTheme sets both.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound follows the playback connection; serviceBindRequested is set before bindService
     * so a second onStart before the connection arrives does not bind again, and both reset when
     * onStop unbinds.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Feature switches for the track context menu; each gates both adding its entry and acting on
     * it in onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When true the share action shows in the toolbar with its icon; when false it is removed from
     * the menu.
     */
    private boolean shareInMenu;
    /**
     * Visibility the blink runnable applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; used to defer dialog removal and result handling.
     */
    private final Handler handler;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is played once when
     * the service and playlist are ready and then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Display rotation recorded in onCreate; it stays -1 when no display is available.
     */
    private int lastRotation;

    /**
     * Request code for the system write-settings screen; it differs from the permission request
     * codes 1, 2 and 3 so onActivityResult can tell the results apart.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Keys in the loadSettings() file; their values are enum names such as SHUFFLE or ALL_TRACKS,
     * parsed back with valueOf.
     */
    private static final String SETTING_NAME_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String SETTING_NAME_REPEAT_MODE = "REPEAT_MODE";

    /**
     * -1 marks unset values: no default title, no pending permission request, no auto-play track
     * and no known rotation.
     */
    public Audio469647() {
        this.defaultTitleId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        // The player type starts as STREAM and is replaced from preferences in onStart.
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colours start equal, so until applyToolbarTheme runs an enabled indicator is tinted
        // the same as a disabled one.
        this.activeColor = 0xDFFFFFFF;
        this.inactiveColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        // Every context menu feature starts enabled.
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareInMenu = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.autoPlayTrack = -1;
        this.lastRotation = -1;
    }

    /**
     * Builds share text for one item, wrapped by the listening_to string. Non-empty album, artist
     * and year follow the title in parentheses in that order, separated by commas: title Song, no
     * album, artist Ann and year 1999 give "Song (Ann, 1999)". A remote item also gets its uri
     * after a space. Without a title the uri alone is used, and a null item or one with neither
     * gives listening_to around an empty string.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String listenString = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Only remote items append the uri; local ones share the title and details alone.
                if (audioItem.isRemote()) {
                    listenString = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
                } else {
                    listenString = title;
                }
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                listenString = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, listenString);
    }

    /**
     * Connects the bound playback service to this screen. On connect it takes the service object,
     * refreshes the controls, restarts blinking for a paused playback of this playlist, decides
     * which playlist instance both sides use and then runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through serviceReference; the object it returns is
            // null-checked before each use below.
            audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            // A paused playback of this playlist makes the time label blink again as soon as the
            // service is back.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            // Three cases: the service holds a non-empty playlist that isSameAs ours, and this
            // screen adopts the service's instance and gives it to the adapter; the service holds
            // none or an empty one, and it receives ours; or it holds a different non-empty
            // playlist, which is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist mediaPlaylist = audioService.getPlaylist();
                if ((mediaPlaylist != null) && (mediaPlaylist.getCount() != 0)) {
                    if (playlist.isSameAs(mediaPlaylist)) {
                        playlist = mediaPlaylist;
                        // Retry count and resume flag are reset whenever a playlist is handed over
                        // or adopted, here and on the play paths.
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(mediaPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                }
                // An explicit track from the launching intent wins over the generic pending play
                // of track 0; both are consumed so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators follow the modes stored in preferences, not the service's own modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache binding is marked, the service is pointed at two named data files, the
     * current one first and then this screen's own file to preload, and CacheSyncTask is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio469647_cache.dat");
            // The cache records are brought in line with the disk once the service is there.
            cacheSyncTask = new CacheSyncTask();
            // The task reads this activity's fields through this reference, so it must be set
            // before execute.
            cacheSyncTask.activity = Audio469647.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Losing the connection clears the flag and cacheHandle; audioCacheService itself
            // keeps its reference.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so consecutive ticks alternate the
        // label between shown and hidden; nothing happens while the label has not been looked up.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time label, then reposts itself after 1000 ms while the
     * service reports playing; once playback ends it simply stops reposting. A position of -1
     * shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting depends on isPlaying at each tick, so a pause ends the loop and
                    // updateControls starts a new one later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sets up the screen in a fixed order: inflate the controls stub so the buttons exist, wire
     * listeners, set up the list, restore saved state, read the auto-play extra, then build the
     * playlist or ask the manager service for it, and finally load the ad, record rotation and
     * tint the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio469647_activity_title);
        // The controls layout sits behind a ViewStub; it must be inflated before the findViewById
        // calls below, or the buttons would not be found.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout's root already has instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the list that its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the default title as not resolved yet.
        if (defaultTitleId == -1) {
            defaultTitleId = DefaultTitleProvider.resolve(this);
        }
        // fromSavedState becomes true when dialog 2 was showing or a lookup was pending; the
        // playlist then loads with a max age of 0 instead of one day.
        boolean fromSavedState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            fromSavedState = showingTrackInfo;
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            fromSavedState = (trackInfoItem != null) ? true : fromSavedState;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;
        // When the manager is already loading, this screen waits for its broadcast instead of
        // starting a second load.
        if (!Audio469647_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469647_track_types, R.array.Audio469647_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms, as
                // MAX_AGE_MILLISECS; restoring track info passes 0.
                loadPlaylist((!showingTrackInfo) && (!fromSavedState) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes and this class name, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio469647/playlist_898303_702461_469647";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, R.array.Audio469647_track_files, R.array.Audio469647_track_titles, R.array.Audio469647_track_descriptions, R.array.Audio469647_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.activityClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshAdapter();
            }
        } else {
            // Saved state already restored playlistExpandable and needRefreshAction, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio469647_track_types, R.array.Audio469647_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh spinner, or sets progressWhenReady when the
            // menu is not built yet.
            if (Audio469647_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
        // Rotation is recorded only when a default display is returned; otherwise lastRotation
        // stays -1.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme read the colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Loads the content ad into the same layout again when the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A lookup still running is cancelled with interruption, and the pending item and service
     * reference are dropped before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the first fully visible list row and the playlist state on every pause, and clears
     * configRetained.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart in order: save an expandable playlist unless the manager is already saving
     * one, cancel the cache sync, unbind both services, unregister the three receivers, drop
     * cached views and stop the spinner. Each step checks its flag or field first, so a repeated
     * call skips what is already undone.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Audio469647_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // Resetting serviceBindRequested lets the next onStart bind again.
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Applies colours derived from the toolbar: a swatch other than -1 becomes the controls bar
     * background, and contentColor goes on to applyToolbarTheme, where -1 means read the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Back from stopped, an expandable playlist follows the manager's status: EXPANDED starts a
     * new expansion, SAVED reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio469647_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flags that the framework is retaining state for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is read from the dialog's scroll view
     * only while dialog 2 is showing; otherwise no TrackInfoScrollY is written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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

    /**
     * Binds the playback service once per start and stop cycle, starts and binds the cache
     * service, registers the three local receivers and refreshes the controls. Registration
     * happens here rather than in onCreate because onStop unregisters them each time.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            // The START action with PLAYER_TYPE 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent startIntent = new Intent("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.action.START", null, this, AudioCacheService.class);
            // Started as well as bound, so that downloads go on after this screen unbinds.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The five playback actions handled by AudioServiceReceiver, with the default
            // category.
            IntentFilter audioFilter = new IntentFilter("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // The two results SetRingtoneService reports.
            IntentFilter ringtoneFilter = new IntentFilter("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Outcomes of the playlist manager's load, save and expand requests, and its errors.
            IntentFilter managerFilter = new IntentFilter("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        // With no service object yet this shows the idle state; onServiceConnected refreshes the
        // controls again.
        updateControls();
    }

    /**
     * Builds the options menu: share becomes a toolbar action or is removed according to
     * shareInMenu, and the refresh item is kept only when needRefreshAction is set. A spinner
     * requested earlier through progressWhenReady starts here, now that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument variant finishes the menu with the inflater passed
        // along.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; repeat
     * falls back to the off entry for any mode other than ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem miShuffleMode = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (miShuffleMode != null) {
                    miShuffleMode.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem miRepeatMode = repeatSubMenu.findItem(menuItemId);
                if (miRepeatMode != null) {
                    miRepeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options actions; handled items return true and the rest go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text prefers what the service plays: its now-playing text unless empty or
                // the no_track string, plus the uri of a remote item; failing that, the playlist's
                // current item through buildTrackDescription; failing both, the default title. A
                // remote item titled Song at uri U gives listening_to around Song, then a space
                // and U.
                String messageText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        messageText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (messageText.length() > 0) {
                            messageText = messageText + " ";
                        }
                        messageText = messageText + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    messageText = buildTrackDescription(audioItem);
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, defaultTitleId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);
                handled = true;
                break;
            // Refresh saves the list position first, then asks the manager to expand the playlist
            // again.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle entries pass no toast text and leave handled false, so the base class also
            // receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // This entry only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Repeat entries act only when a playlist exists; otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_off:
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
            // Stop goes out as a start intent carrying the service's own stop action.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Creates the two managed dialogs: 2 shows the gathered track details and 3 is an
     * indeterminate progress dialog while they are fetched. The framework keeps one created dialog
     * per id, so content is refreshed in onPrepareDialog rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // fields.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog(3) builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Runs before each showing: for 2 it fills the details view, for 3 it starts the lookup that
     * ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Artist, album, year, stream status and description each show with their heading
                // and divider only when non-empty, and hide with them otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            String title;
                            // An empty title falls back to the track_has_no_title string.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                title = trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleTextView.setText(title);
                        }
                        View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeadingTextView != null) {
                                artistHeadingTextView.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingTextView != null) {
                                artistHeadingTextView.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeadingTextView != null) {
                                albumHeadingTextView.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingTextView != null) {
                                albumHeadingTextView.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeadingTextView != null) {
                                yearHeadingTextView.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingTextView != null) {
                                yearHeadingTextView.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeaderTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeaderTextView != null) {
                                shoutcastHeaderTextView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeaderTextView != null) {
                                shoutcastHeaderTextView.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                // The saved offset is applied through a runnable posted to the
                                // scroll view, after the description text has been set, rather
                                // than immediately.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Copied into a final local so the callbacks below keep this item after
                // trackInfoItem is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream whose uri differs from lastBadHtml gets a UrlTrackInfoTask;
                    // the uri that last failed is answered at once with TrackInfo.empty().
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            TrackInfoCallback defaultCallback = new TrackInfoCallback() {
                                @Override
                                public void taskFinished(TrackInfo trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };

                            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(defaultCallback);
                            currentTask = urlTask;
                            urlTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        TrackInfoCallback defaultCallback = new TrackInfoCallback() {
                            @Override
                            public void taskFinished(TrackInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };

                        // Asset items are read through a file descriptor for the asset, prefixed
                        // with the playlist folder when one is set: folder music and uri a.mp3
                        // give music/a.mp3. Other items go to a StreamTrackInfoTask with their
                        // uri.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(defaultCallback);
                            currentTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String subFolder = (playlist != null) ? playlist.folder : null;
                                if ((subFolder != null) && (!"".equals(subFolder))) {
                                    fileName = subFolder + "/" + fileName;
                                }
                                assetTask.execute(getAssets().openFd(fileName));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                currentTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(defaultCallback);
                            currentTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed the same deferred
                    // way.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String uri) {
        boolean result = false;
        if ((uri != null) && (!uri.equals(lastBadHtml))) {
            result = true;
        }
        return result;
    }

    /**
     * Receives a lookup result. The pending task and item are cleared at once; removing dialog 3,
     * filling the fields and showing dialog 2 are posted to the handler and run after the current
     * message.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        currentTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The result is compared by reference with TrackInfo.empty(). A live stream's
                    // non-empty result adds the stream's song title below the item title after a
                    // blank line, plus a status block with listener counts and bitrate.
                    if ((trackInfo != null) && (trackInfo != TrackInfo.empty()) && audioItem.type.isLiveStream()) {
                        // The platform line separator joins title, blank line and song title, and
                        // the lines of the status block.
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
                                audioItem.title + newLine + newLine + trackInfo.getSongTitle() : audioItem.title;
                        // Status block: online or offline by whether status is non-zero, then
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        String shoutcastStatus = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = shoutcastStatus;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are a file's tags. A live stream's result and a file
                    // without them leave them blank, so those sections stay hidden.
                    trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
                    trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
                    trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
                    // The description always comes from the playlist item, not from the lookup.
                    trackInfoDescription = audioItem.description;
                    // Each new result starts the details at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream whose lookup found nothing isn't asked again.
                    if ((trackInfo == TrackInfo.empty()) && audioItem.type.isLiveStream() && isNewHtml(audioItem.uri)) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the playback service's broadcasts into the controls. Every action is ignored unless
     * isPlayingThisPlaylist is true, that is while the service is absent, holds no playlist or
     * plays a different one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.STATE");
                // The state extra carries an AudioService.PlaybackState name, parsed back with
                // valueOf.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the new track's text, the pause button and a zeroed seek bar
                    // and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track text, which is
                    // kept.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the time label blink.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds the rows against the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION falls back to 0 when absent; the label uses the same TimeFormatter
                // as the progress loop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty one arriving while the service is
                // stopped is blanked unless no_track is showing, matching the Stopped handling
                // above.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState audioState = audioService.getState();
                        if (audioState == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are reflected through the state broadcasts.
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs any handling here.
            if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED take the manager's current
     * playlist, reapply the stored repeat and shuffle modes, hand it to the service and rebuild
     * the list; NOT_LOADED falls back to expanding; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is true when the service has no playlist yet or holds one isSameAs the
                // old playlist; only then is the new one forced onto the service below.
                boolean isPlaying = ((audioService != null) && (audioService.getPlaylist() == null)) ||
                        ((audioService != null) && (audioService.getPlaylist().isSameAs(playlist)));
                // Modes are read from preferences before playlist is replaced, so the stored
                // choice carries over to the new instance.
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
                Playlist mediaPlaylist = Audio469647_PlaylistManager.getCurrentPlaylist();
                if (mediaPlaylist != null) {
                    playlist = mediaPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // A loaded playlist is saved back; the EXPANDED branch skips this, since the
                    // expand request already asked the manager to save after expanding.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // After the swap the controls and blinking are brought in line with the
                    // service, as in onServiceConnected.
                    updateControls();
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing loadable: the playlist is built through an expansion from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = ((audioService != null) && (audioService.getPlaylist() == null)) ||
                        ((audioService != null) && (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
                Playlist mediaPlaylist = Audio469647_PlaylistManager.getCurrentPlaylist();
                if (mediaPlaylist != null) {
                    playlist = mediaPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING changes anything
                // on screen, by stopping the spinner.
                String statusName = intent.getStringExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist matches ours, newPlaylist is handed over with only the
        // player state copied. When it does not but isSameAs newPlaylist, the service's current
        // track is found in newPlaylist: by the service's index if that still points at its
        // current item, else by item, else by file uri; a service on index 3 whose item sits at 5
        // in newPlaylist makes 5 current. An unrelated service playlist returns early and is left
        // alone.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentAudioPlaylist = audioService.getPlaylist();
            if (currentAudioPlaylist != null) {
                if (!currentAudioPlaylist.matches(playlist)) {
                    if (!currentAudioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int audioSelectedItem = currentAudioPlaylist.getCurrentIndex();
                    if ((audioSelectedItem == -1) || (!AudioItem.areEqual(currentAudioPlaylist.getItem(audioSelectedItem), audioService.getCurrentItem()))) {
                        AudioItem audioCurrentItem = audioService.getCurrentItem();
                        if (audioCurrentItem != null) {
                            audioSelectedItem = newPlaylist.indexOf(audioCurrentItem);
                            if (audioSelectedItem == -1) {
                                audioSelectedItem = newPlaylist.indexOfFile(audioCurrentItem.uri);
                            }
                        } else {
                            audioSelectedItem = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioSelectedItem)) {
                        newPlaylist.setCurrentIndex(audioSelectedItem);
                    }
                }
                // The new playlist takes over the service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * A row tap plays that track; negative indexes are ignored.
     */
    @Override
    public void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu. Each entry's id is the track index and its group names the
     * action, 6 for info, 1 to 3 for ringtone, notification and alarm, 4 for share, which
     * onContextItemSelected decodes. An invalid index adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, as hasTelephony reports it.
            if ((ringtoneEnabled) && (hasTelephony())) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts the current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise they
                // only move this playlist's selection and redraw the list, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast each
                // time.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step with a toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Both pending fields go back to -1 once the request ends, is refused or is cancelled. With
     * permission already granted, the track is set at once: codes 1, 2 and 3 give the ringtone,
     * notification and alarm types.
     */
    private void requestPermissionThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises an explanation, the request waits behind a confirm dialog:
            // OK asks with pendingRequestCode, and Cancel or dismissal clears both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener requestWritePermissionListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio469647.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(explanation, requestWritePermissionListener, cancelListener);
            } else {
                // Otherwise the request goes out at once, and the answer arrives in
                // onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Runs the pending set action for codes 1, 2 and 3 when the first result is a grant; a denial
     * does nothing, and other codes go to the base class. The pending fields are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // type is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
    private void setTrackAs(int trackIndex, int type) {
        // Checks in order, each with its own toast on failure: external storage mounted, a
        // playlist, a valid index with an item, not a live stream, and telephony for a ringtone.
        // SetRingtoneService then receives the item, the playlist folder and the type, and reports
        // back through SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Decodes context menu entries: the item id is the track index and the group id the action. Id
     * -1 and unknown groups go to the base class, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean logEvent = false;
        switch (item.getGroupId()) {
            // Info stores the item in trackInfoItem before showDialog(3), because onPrepareDialog
            // reads it there to start the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1, 2 and 3 become request codes 1, 2 and 3, which requestPermissionThenSet
            // maps to the ringtone, notification and alarm types. Without permission to write
            // system settings, that permission is asked for first.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(1, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(2, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(3, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Share builds its text with buildTrackDescription and falls back to the
                    // default title when that text is empty.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String messageText = buildTrackDescription(audioItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, DefaultTitleProvider.getTitle(this, defaultTitleId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 11:
                // Group 11 downloads a downloadable, non-live item and hands the cache service a
                // play request to use as its autoplay intent. That request carries the track
                // index, player type 0, playlist id, manager prefix, title and a PendingIntent
                // that reloads the playlist file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so one made for another track does not match and replace this one.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.PLAYLIST_MANAGER_PREFIX", Audio469647_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio469647_PlaylistManager.createLoadIntent(this, "Audio469647_playlist.json");
                        playIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD start intent on the application context.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing, under the same item checks as group 11.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both just play the track.
            case 14:
            case 15:
                playTrack(trackIndex);
                logEvent = true;
                break;
            // Pause and stop act only when the service is on this playlist and that track is its
            // current one.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isThisPlaylist && (playlist.isCurrentIndex(trackIndex))) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isThisPlaylist && (playlist.isCurrentIndex(trackIndex))) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Restart rewinds the current track of this playlist to 0 and resets its stored cache
            // progress; for any other track only the stored progress is reset. The list redraws
            // when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean dirty = false;
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isThisPlaylist && (playlist.isCurrentIndex(trackIndex))) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        dirty = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        dirty = true;
                    }
                    if (dirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete removes the downloaded copy, directly or through a DELETE start intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Works like requestPermissionThenSet for the write-settings permission: it stores the pending
     * request, explains in a confirm dialog and on OK opens the system write-settings page for
     * this package. The outcome arrives in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener requestWriteSettingsListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent requestWritePermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestWritePermissionIntent.setData(Uri.parse("package:com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura"));
                        startActivityForResult(requestWritePermissionIntent, REQUEST_CODE_WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(explanation, requestWriteSettingsListener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * For the write-settings request the permission is checked again directly rather than through
     * resultCode. When granted with a request still pending it continues to the storage permission
     * step, so setting a ringtone can pass through both prompts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_REQUEST: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestPermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other value throws
     * IllegalArgumentException, also when setTrackAs builds its toasts.
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Analytics labels: the type is Audio and the title is this screen's title string.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469647_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names are read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls. With -1 the active colour comes
     * from the toolbar theme attribute and stays unchanged when no theme is set; otherwise
     * contentColor is used. Transport buttons and labels get the active colour, the shuffle and
     * repeat indicators the inactive one.
     */
    private void applyToolbarTheme(int contentColor) {
        if (contentColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                contentColor = ThemeUtils.getActiveColor(ThemeUtils.obtainToolbarTheme(this, toolbarThemeId));
                activeColor = contentColor;
            }
        } else {
            activeColor = contentColor;
        }
        // Starts equal to the active colour, so without a toolbar theme there is no separate off
        // tint.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainToolbarTheme(this, toolbarThemeId), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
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
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Sets shuffle on this playlist and on the service's, updates the indicator, persists the
     * choice and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when its order differs from ours, so when both
        // share one instance that was just shuffled above it is not shuffled twice.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean rebuild = true;
                if (playlist != null) {
                    if (audioPlaylist.isSameOrder(playlist)) {
                        rebuild = false;
                    }
                }
                if (rebuild) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = loadSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SETTING_NAME_SHUFFLE_MODE, shuffleMode.name());
                // commit writes the preference before returning.
                editor.commit();
            }
        }
        // Menu entries pass null, so only the indicator buttons show a toast.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets repeat on the service and this playlist, updates the indicator, persists the choice and
     * shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = loadSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SETTING_NAME_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * A null or empty message shows nothing; the toast is created once with empty text and
     * afterwards only has its text replaced.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Private file for the stored shuffle and repeat modes, separate from getPreferences(), which
     * holds the list position and player state.
     */
    private SharedPreferences loadSettings() {
        return getSharedPreferences("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name decides, OFF when none is stored; the playlist's and then the service's mode
     * are consulted only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = loadSettings();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(SETTING_NAME_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The stored name decides, SEQUENTIAL when none is stored; the playlist's and then the
     * service's mode are consulted only when no preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = loadSettings();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(SETTING_NAME_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Refreshes both indicators from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour, while SHUFFLE tints the icon it
     * already has with the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending tinted with activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the row savePosition stored. With both playlist and
     * service present it runs any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469647));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so running playback is not interrupted; the requested index is
                // consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: pendingAutoPlay is left untouched.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Selects the index, then plays it only when the adapter has an item there and the service is
     * known. When not bound, it binds with the same play intent and returns, and
     * onServiceConnected then refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null) != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePending(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Forgetting the title view makes updateControls treat the title as unset and take the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Persists the first fully visible row as listIndex, which refreshAdapter scrolls back to, and
     * with a playlist also its player state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION, meaning no fully visible row, is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and this playlist both exist and the service's playlist isSameAs
     * ours.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expanding the refresh item's action view shows the spinner; without the item yet,
     * progressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean waitForMenu;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenu = false;
        } else {
            waitForMenu = true;
        }
        progressWhenReady = waitForMenu;
    }

    /**
     * Collapses the spinner if shown and drops any pending request to show it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Starts the blink cycle of the current time label.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the label visible so it is not left hidden mid-cycle; with no label
     * looked up yet, nothing is stopped.
     */
    private void stopBlinking() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and current time label, looking the bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * statusText is updated before the view lookup, so the text is saved even when the view is
     * missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller says playing and the service
     * is on this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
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
     * Rebuilds the controls from the service, looking the seek bar up fresh each time. When the
     * service plays this playlist the bar is enabled, sized to the duration, set to the position
     * and wired for user seeks; otherwise everything returns to the idle no_track state and the
     * list redraws.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The now-playing text replaces the title only when no title view is known or
                    // the title reads no_track, so an error message or newer text stays.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int currentTime = audioService.getPosition();
                    String currentTimeText = "0:00";
                    // Positions and durations of -1 show as 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int totalTime = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(totalTimeText);
                    // The progress loop starts after 1000 ms while playing and ends on its own
                    // when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only drags by the user act, and they
                // seek only while this playlist is playing; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as MAX_AGE_MILLISECS; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.action.LOAD", null, this, Audio469647_PlaylistManager.class);
        loadIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILENAME", "Audio469647_playlist.json");
        loadIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Gives the manager a playlist built here with path, source, stored modes and this class name
     * but no tracks, then asks it to expand from the four resource arrays and save the result to
     * the playlist file. The answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469647_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio469647/playlist_898303_702461_469647";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio469647_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469647_track_files);
        expandIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469647_track_titles);
        expandIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469647_track_descriptions);
        expandIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469647_track_types);
        expandIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILENAME", "Audio469647_playlist.json");
        expandIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Hands this playlist to the manager as its current one before the SAVE request is sent, so
     * that request has this playlist to write.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.action.SAVE", null, this, Audio469647_PlaylistManager.class);
        saveIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILENAME", "Audio469647_playlist.json");
        Audio469647_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * False for an unbound service or an empty path; otherwise the cache service supplies the full
     * path and the file is checked on disk.
     */
    private boolean cacheFileExists(String filePath) {
        return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0)
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Brings the cache service's records for this playlist in line with storage and playback, off
     * the UI thread. For each ready item, a persisted entry loses the flag when its file or
     * external storage is gone, and a downloaded entry becomes persisted when its file exists or
     * returns to NONE otherwise. With the service known, queued downloads resume when allowed,
     * PLAYING or STREAMING marks on other tracks become STOPPED and the current track takes its
     * mark from the service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Set by cacheConnection before execute; every read of playlist and services goes through
         * it.
         */
        Audio469647 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... parameters) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean haveExternalStorage = CacheSettings.hasExternalStorage();
                boolean shouldResumeDownloads = CacheSettings.shouldResumeDownloads();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist the comparison item is
                    // AudioItem.empty(), and the later playback checks also require
                    // isThisPlaylist.
                    AudioItem audioItem = (isThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.getCount();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop between items.
                    for (int itemIndex = 0; ((itemIndex < itemCount) && (!isCancelled())); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(audioItem);
                            if (activity.audioCacheService.isReady(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.persisted) {
                                    if (!(haveExternalStorage && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setPersisted(fileName, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (haveExternalStorage && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setPersisted(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued downloads restart only when the cache settings allow
                                // resuming, and only for downloadable, non-live items.
                                if (shouldResumeDownloads && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((cacheItemState == CacheItem.CacheState.PLAYING) ||
                                        (cacheItemState == CacheItem.CacheState.STREAMING)) &&
                                        (!isThisPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(
                                            fileName, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track's mark is rewritten on every run, so it counts as
                            // a change whenever the service is playing or paused.
                            if (isThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            fileName, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the storage checks run, and playback marks are left
                    // as they are.
                    int itemCount = activity.playlist.getCount();
                    for (int itemIndex = 0; ((itemIndex < itemCount) && (!isCancelled())); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.isReady(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.persisted) {
                                    if (!(haveExternalStorage && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setPersisted(fileName, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (haveExternalStorage && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setPersisted(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        /**
         * Redraws the list once when some record changed, unless the task was cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean dataChanged) {
            if (!isCancelled()) {
                if (dataChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
