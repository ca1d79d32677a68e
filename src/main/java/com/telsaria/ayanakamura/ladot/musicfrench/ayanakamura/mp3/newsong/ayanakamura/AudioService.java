/*
 * Runs playback as a service that is both started and bound, holding one MediaPlayer at a time.
 * onStartCommand maps the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions to methods, and every state
 * change is mirrored into the playlist and broadcast as STATE_CHANGED. startTrack always releases
 * the old player, picks the asset, the cached file or the uri as the data source, and prepares
 * asynchronously. onPrepared starts playback unless a pause came first. A PLAY for a playlist the
 * service doesn't hold yet waits, through a one-time receiver, for that manager's load.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of its playlist with MediaPlayer: an asset from the playlist's folder, a
 * remote file from its downloaded copy when the cache has one and over the network otherwise, or
 * a live stream. The screens bind it to read its state and start it with its actions; it tells
 * them what changed through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Stopped means no track. Preparing means the player is not prepared yet, or a resume is
     * waiting for preparation. Paused also covers a pause that came during preparation.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Ends with a dot, so each action and extra is this prefix followed by a short name.
     */
    private static final String PREFIX = "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    /** The screens' cache file, whose downloaded copies are played instead of the network. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /** How often a failed track is started again before the error is reported. */
    private static final int MAX_RETRIES = 2;

    /** The playlist that a manager read last, handed over on the manager's worker thread. */
    private static volatile Playlist loadedPlaylist;

    /**
     * Retries since a screen last reset it or a track played to its end; an error doesn't reset
     * it, so a track that keeps failing stops.
     */
    public int retryCount;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null between releasePlayer and the next startTrack. Methods that touch it check prepared or
     * state first.
     */
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. Position, duration and seek depend on it.
     */
    private boolean prepared;
    /**
     * Set for each track in startTrack and cleared on release, so it describes only the track in
     * the player.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /** The track in the player, which stays put when a screen swaps in another playlist. */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Kept from the last PLAY that carried it and echoed in each STATE_CHANGED. It is 0 until
     * then.
     */
    private int playerType;
    /** True while a PLAY waits for its playlist to load; the screens clear it when the user acts. */
    private boolean resumePending;
    /**
     * Together with pendingIndex and pendingTitle, the track that a waiting PLAY will play once
     * its playlist loads.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    /**
     * Non-null only while a PLAY waits. cancelPendingPlay unregisters and clears it.
     */
    private BroadcastReceiver playlistLoadedReceiver;

    /** Called on a manager's worker thread before it broadcasts PLAYLIST_LOADED. */
    static void onPlaylistLoaded(Playlist playlist) {
        // The volatile field lets the main-thread receiver see the value that was set on the
        // worker thread.
        loadedPlaylist = playlist;
    }

    /**
     * Called on a manager's worker thread with the playlist that an expansion built. It replaces a
     * loaded copy, so a PLAY that waits for the load plays from the expanded tracks.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        // Shares a slot with onPlaylistLoaded, so whichever ran last is what a waiting PLAY gets.
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service weakly.
        return new AudioBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // A receiver still registered for a waiting PLAY is removed before the service goes away.
        cancelPendingPlay();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and matches none of the branches.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The intent's PLAYER_TYPE replaces the stored one. Without the extra, the old value
            // stays.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // A track starts only when next answers true. Otherwise playback is left as it is.
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        } else if (getPreviousAction().equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                startTrack();
            }
        }
        // Not sticky: if the system kills the service, it is not restarted for these commands.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    /**
     * A PLAY that names a playlist the service doesn't hold (a download's autoplay) sends the load
     * intent and plays once that manager broadcasts PLAYLIST_LOADED.
     */
    private void play(Intent intent) {
        // -1 means no index was given, which playTrack takes as the current track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String title = intent.getStringExtra(EXTRA + "TITLE");
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Any earlier waiting PLAY is dropped, so only the newest PLAY can fire.
        cancelPendingPlay();
        // A PLAY without an id, or one for the playlist already held, plays at once.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            String managerPrefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
            // Without both the load intent and the manager prefix, a PLAY for another playlist
            // does nothing.
            if ((loadIntent != null) && (managerPrefix != null)) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingTitle = title;
                resumePending = true;
                // The manager's own prefix names the broadcast, so each manager's loads are heard
                // separately.
                IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistLoadedReceiver = new PlaylistLoadedReceiver();
                broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
                try {
                    // Sent after the receiver is registered, so a fast load can't broadcast before
                    // anyone listens.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ex) {
                    // A cancelled load intent means no broadcast will come, so the wait is
                    // dropped.
                    cancelPendingPlay();
                }
            }
            // Whether or not a wait began, the current playlist keeps playing in the meantime.
            return;
        }
        playTrack(index, title);
    }

    /**
     * Plays the track at index, or the current one for -1. A paused track resumes and one that is
     * already playing goes on. The title, when given, finds the track again in a list whose
     * order changed since the index was taken.
     */
    private void playTrack(int index, String title) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Example: the list is now B, A, C and the intent gives index 2 with title "B". Item 2 is
        // C, so the loop finds B at 0 and the index becomes 0. If no title matches, the index
        // stays 2.
        if ((title != null) && ((item == null) || !title.equals(item.title))) {
            for (int other = 0; other < playlist.getCount(); other++) {
                if (title.equals(playlist.getItem(other).title)) {
                    index = other;
                    break;
                }
            }
        }
        // An index that is still invalid falls back to the current track, or to whatever next
        // gives when nothing is current.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        item = playlist.getCurrentItem();
        // The same track in a player that isn't stopped is not restarted. A paused one resumes,
        // and one that is playing or preparing goes on.
        if ((item == null) || ((state != PlaybackState.Stopped) && AudioItem.areEqual(item, currentItem))) {
            if ((item != null) && (state == PlaybackState.Paused)) {
                resume();
            }
            return;
        }
        startTrack();
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // Paused while preparing: onPrepared starts it.
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        // In any other state, Stopped or Paused included, pausing changes nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // No player call here, since the player isn't prepared yet. onPrepared skips start
            // while the state is not Preparing.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Cancels any wait first, so a playlist that loads later can't restart playback after a
        // stop.
        cancelPendingPlay();
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        // Ends the started service. Screens still bound keep it alive until they unbind.
        stopSelf();
    }

    /** Opens the playlist's current track in a new player and prepares it to start. */
    private void startTrack() {
        // The old player always goes first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = (playlist != null) ? playlist.getCurrentItem() : null;
        if (currentItem == null) {
            // With no current track there is nothing to play, so it stops and ends the service.
            stop();
            return;
        }
        String title = currentItem.title;
        // Example: a track with an empty title shows its uri as the now-playing text.
        nowPlayingText = ((title != null) && (title.length() > 0)) ? title : currentItem.uri;
        // Both broadcasts go out before STATE_CHANGED to Preparing, so listeners know the new
        // track by the time the state arrives.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                streaming = false;
                String folder = playlist.folder;
                // Example: folder "pl" and uri "a.mp3" open the asset "pl/a.mp3". With no folder,
                // "a.mp3" is opened from the assets root.
                String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // setDataSource has already returned, so the descriptor is closed at once
                    // rather than kept for the track's life.
                    descriptor.close();
                }
            } else {
                String cachedPath = getCachedPath(currentItem.uri);
                // A remote track with no copy on disk streams from its uri, and streaming tells
                // the screens which case applies.
                streaming = (cachedPath == null);
                player.setDataSource(streaming ? currentItem.uri : cachedPath);
            }
            // Asynchronous, so the result arrives later through the listeners set above, and
            // startTrack returns at once.
            player.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
            onPlaybackError();
        }
    }

    /** The downloaded copy's path, or null when the cache has none on disk. */
    private static String getCachedPath(String uri) {
        // Looked up at every track start, so a download finished since the last track is used.
        // Only this one cache file is consulted.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if ((cache != null) && cache.isInCache(uri)) {
            String path = cache.getFilePath(uri);
            // A record marked persisted whose file has since been deleted falls back to streaming.
            if ((path != null) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Set even while paused, so a later resume starts the player directly.
        prepared = true;
        // A pause that came while preparing keeps it paused.
        if (state == PlaybackState.Preparing) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A track that played to its end used up no retries, so the next one gets them all.
        retryCount = 0;
        // next decides what follows. False means nothing follows, so the service stops.
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onPlaybackError();
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    /** Starts the track again while retries are left, else stops and broadcasts ERROR. */
    private void onPlaybackError() {
        // Example: with MAX_RETRIES at 2, the first two errors restart the track, and the third
        // stops playback and broadcasts ERROR.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack();
            return;
        }
        // Built before stop, which clears nowPlayingText.
        String message = "Unable to play " + nowPlayingText;
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so a stop after a failed start leaves no flags
        // behind.
        prepared = false;
        streaming = false;
    }

    private void cancelPendingPlay() {
        // With nothing waiting, this only clears the flag.
        resumePending = false;
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    /** The playlist's row state follows the service, so the screens' lists show it. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Sent by enum name, together with the current playerType.
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        // Receivers' filters must also list CATEGORY_DEFAULT, since an intent with a category
        // matches only filters that have it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the track comes over the network rather than from an asset or a download. */
    public boolean isStreaming() {
        // False once stopped, even if the flag is still set.
        return streaming && (state != PlaybackState.Stopped);
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In milliseconds, -1 until the track is prepared. */
    public int getPosition() {
        // prepared prevents calls on a player that is released or still preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds, -1 until the track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            // A seek made before prepare is dropped without a broadcast.
            player.seekTo(millis);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Swapping the playlist leaves the player alone. The next play or track change uses the
        // new list.
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setResumePending(boolean resumePending) {
        // Clearing it leaves the receiver registered but means the load starts nothing.
        this.resumePending = resumePending;
    }

    /** Plays the waiting PLAY's track from the loaded playlist, unless the user acted since. */
    class PlaylistLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String playlistId = intent.getStringExtra(PREFIX + "PlaylistManager.extra.PLAYLIST_ID");
            // Loads of other playlists from the same manager are ignored, and the receiver stays
            // registered.
            if (!pendingPlaylistId.equals(playlistId)) {
                return;
            }
            Playlist loaded = loadedPlaylist;
            // Plays only if no user action cleared the flag and the stored playlist is the one
            // that was asked for.
            boolean play = resumePending && (loaded != null) && pendingPlaylistId.equals(loaded.id);
            // Unregisters either way, so one wait handles at most one matching load.
            cancelPendingPlay();
            if (play) {
                // The loaded playlist replaces the service's own before the pending index and
                // title pick the track.
                setPlaylist(loaded);
                playTrack(pendingIndex, pendingTitle);
            }
        }
    }
}
