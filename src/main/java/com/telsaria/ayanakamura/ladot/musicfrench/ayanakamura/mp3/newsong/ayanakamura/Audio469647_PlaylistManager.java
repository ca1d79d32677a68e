/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome as a local broadcast. onHandleIntent dispatches on the action, and every step records
 * progress through setStatus. setStatus keeps the status field and also persists its name in
 * shared preferences, so the static getStatus helpers can read it from any context. The loaded or
 * expanded playlist lives in a static field that EXPAND and SAVE work on. CANCEL is caught in
 * onStartCommand, which flags the service, the current file and the expander; the worker checks
 * these flags after each long step.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469647_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a service instance; null until a load or expand succeeds or
   * setCurrentPlaylist is called.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread, and these fields pass cancellation and state between them.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Builds a LOAD intent that accepts a file of any age; the caller still has to start the service
   * with it.
   */
  static Intent createLoadIntent(Context ctx, String filename)
  {
    Intent i = new Intent("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.action.LOAD", null, ctx, Audio469647_PlaylistManager.class);
    i.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check. Without this extra the limit is one day.
    i.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return i;
  }

  public Audio469647_PlaylistManager()
  {
    super("Audio469647_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILENAME");
        long maxAgeMillisecs = intent.getLongExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename fails before any file is opened, and the error broadcast
        // carries the filename only when it is non-null.
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Cancellation is checked after the load, so a result from a cancelled run is dropped; any
        // one of the three flags is enough.
        if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist == null) {
          // The status extra carries whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
          Intent loadFailedIntent = new Intent();
          loadFailedIntent.setAction("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          loadFailedIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.STATUS", this.status.name());
          loadFailedIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(loadFailedIntent);
        } else if (playlist != null) {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The static playlist is set before the broadcast is sent, so receivers can read it
          // through getCurrentPlaylist.
          setCurrentPlaylist(playlist);
          loadedIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
      } else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist left by an earlier load or expand.
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Kept so that error broadcasts after expansion still name the playlist that was being
        // expanded.
        String origId = playlist.id;

        // Callers must supply all four array ids: 0 is not a valid resource id, and getStringArray
        // throws Resources.NotFoundException for an id it cannot find.
        int playlistFilesResId = intent.getIntExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descrResId = intent.getIntExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveAsFilename = intent.getStringExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILENAME");
        // Saving needs the flag and a filename that is not empty; a missing filename passes this
        // test and is rejected later by savePlaylist with ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(saveAsFilename)) && (intent.getBooleanExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        Playlist newPlaylist = null;
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
        } else if (playlist != null) {
          Resources res = getResources();
          if (res != null) {
            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.type);
            if (this.expander != null) {
              String[] playlistFiles = res.getStringArray(playlistFilesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descrResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              Playlist.PlaylistBuilder builder = this.expander;
              // Header values are copied from the old playlist, while the track data comes from
              // the four resource arrays.
              builder.sortIndex = playlist.sortIndex;
              builder.expectedSize = playlist.expectedSize;
              builder.version = playlist.version;
              builder.minRequiredVersion = playlist.minRequiredVersion;
              newPlaylist = builder.expand(playlistFiles, titles, descriptions, trackTypes).build();
            }
          }
        }

        // A cancel that arrived while expanding wins over a built result.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, origId);
        } else if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told first, then the static playlist is replaced and the broadcast is
          // sent.
          AudioService.onPlaylistExpanded(newPlaylist);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(newPlaylist);
          expandedIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
          // The save runs on the same worker thread after the expanded broadcast, so the status
          // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(newPlaylist, saveAsFilename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, origId);
        }
      }
      else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILENAME");
        // Saves whatever the static playlist holds; a null playlist or an empty filename gives
        // ERROR_SAVING and an error broadcast.
        savePlaylist(currentPlaylist, filename);
      }
      else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.action.CANCEL".equals(action)) {
        // cancellation is handled in onStartCommand
      } }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();
      // onStartCommand runs on the main thread, so this branch can flag work still running on the
      // worker thread; the same intent is then passed on to the superclass like any other.
      if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        if (this.playlistFile != null) {
          this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // A running save is left to finish when the service is destroyed; any other read or write in
    // progress is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isReading()) || (this.playlistFile.isWriting())))
    {
      this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isExpanding()) || (this.expander.isBuilding()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    // commit writes synchronously, so getStatus sees the new value as soon as setStatus returns.
    SharedPreferences sharedPrefs = getSharedPreferences("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
      if (sharedPrefsEditor != null) {
        sharedPrefsEditor.putString("STATUS", newStatus.name());
        sharedPrefsEditor.commit();
      }
    }
  }

  private void broadcastError(String filename, String origId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      errorIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILENAME", filename);
    }
    if (origId != null) {
      errorIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.PLAYLIST_ID", origId);
    }
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * Returns null on every failure and leaves the reason in the status. The header is read first,
   * so staleness is judged from the stored timestamp before any tracks are read.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile != null) {
      try {
        long now = System.currentTimeMillis();
        this.playlistFile.readHeader(this, filename);
        // If the header read is cancelled, null is returned and the status stays LOADING; a file
        // that fails without throwing is ERROR_LOADING.
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed())) {
          // With a one-day limit, a file saved two days ago is over the limit and STALE, and a
          // timestamp in the future gives a negative age, which is STALE too.
          long age = now - this.playlistFile.timestamp;
          if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.playlistFile.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (this.playlistFile.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe)
      {
        // FileNotFoundException is a subclass of IOException, so its catch must come first for
        // NOT_FOUND to be reported.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // Rejects bad input before SAVING is set, so the error broadcast reports ERROR_SAVING.
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.playlistFile = new Playlist.PlaylistFile(playlist);
    if (this.playlistFile == null) {
      return;
    }
    try
    {
      this.playlistFile.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent savedIntent = new Intent();
      savedIntent.setAction("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.broadcast.PLAYLIST_SAVED");
      savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      savedIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(savedIntent);
      return;
    } catch (IOException ioe) {
      ioe.printStackTrace(); }
    // Reached only when write threw, since the success path returns early.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reads the persisted name and gives UNKNOWN when none has been stored; valueOf throws
   * IllegalArgumentException for a stored name that is not a constant.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = ctx.getSharedPreferences("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isLoading(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    // An expansion also counts as loading.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    // isSaving also returns true while the status is EXPANDING.
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Prefix shared by this service's action and broadcast names; the extra keys use a different
   * prefix.
   */
  public static String getActionPrefix() {
    return "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469647.PlaylistManager.";
  }
}
