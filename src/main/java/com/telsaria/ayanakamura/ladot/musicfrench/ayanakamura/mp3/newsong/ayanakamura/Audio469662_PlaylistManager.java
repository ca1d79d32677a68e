/*
 * Runs playlist jobs on a background worker thread: loading a playlist file, expanding the current
 * playlist from string-array resources, and saving it to a file, with each result announced
 * through in-app broadcasts. The static currentPlaylist ties the jobs together: a successful LOAD
 * sets it, EXPAND reads and then replaces it, and SAVE writes it, so EXPAND and SAVE depend on an
 * earlier LOAD or setCurrentPlaylist. Each status change is also stored in shared preferences, so
 * the static readStatus, isLoading, isExpanding and isSaving checks work from outside the service.
 * A CANCEL intent is handled on the main thread, raising flags that the worker checks between
 * steps.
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

public class Audio469662_PlaylistManager extends IntentService {
	// IntentService can perform, e.g. ACTION_LOAD
	private static final String ACTION_PREFIX = "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469662.PlaylistManager.";
	/**
	 * Full action strings, compared with equals in onHandleIntent and onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Extra information to send to the service
	private static final String EXTRA_PREFIX = "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	/**
	 * Takes effect only together with a filename that is not empty (see onHandleIntent).
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	/**
	 * Holds the PlaylistStatus name in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";

	// Broadcast information sent from PlaylistManager
	private static final String BROADCAST_PREFIX = "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469662.PlaylistManager.broadcast.";
	/**
	 * Every broadcast carries CATEGORY_DEFAULT and goes only through the local broadcaster.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	// Shared preferences that keep the last status
	private static final String PREFS_NAME = "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.Audio469662.PlaylistManager";
	/**
	 * Holds a PlaylistStatus name, which readStatus parses back with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single intent and a single service instance within the process.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * setStatus keeps it and the stored preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The store and expander in use are held in fields so that onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistStore = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Once set it stays true for this instance, so any later LOAD or EXPAND handled by the same
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelRequested = false;

	// Broadcast information only within the application.
	private LocalBroadcastManager broadcaster;

	public Audio469662_PlaylistManager() {
		// The name given to IntentService is used for its worker thread.
		super("Audio469662_PlaylistManager");
	}

	// Convenience method for creating the LOAD intent.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio469662_PlaylistManager.ACTION_LOAD, null, context,
				Audio469662_PlaylistManager.class);
		intent.putExtra(Audio469662_PlaylistManager.EXTRA_FILENAME, filename);
		// Playlist files can have any age.
		intent.putExtra(Audio469662_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	// Called from onHandleIntent.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns a playlist only when the file is read and its age passes the check (FRESH);
		// otherwise returns null after recording STALE, NOT_FOUND or ERROR_LOADING. A header read
		// that is cancelled but has not failed leaves the status at LOADING, and the caller
		// reports the cancellation.
		Playlist playlist = null;
		// Kept in the field before reading so a CANCEL arriving meanwhile can mark it cancelled.
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// Taken before readHeader, so time spent reading does not count toward the age. With a
				// one-day limit, a file saved two hours ago is FRESH. A file stamped in the future
				// has a negative age and is STALE.
				long nowMillis = System.currentTimeMillis();
				playlistStore.readHeader(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long ageInMillis = nowMillis - playlistStore.timestamp;
					if (maxAgeMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeMillis)) {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Reads the last status stored in the shared preferences.
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Gives UNKNOWN when nothing has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				Audio469662_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	// Getters and setters
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException from write all fall through
		// to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returning here keeps the error lines below for the failure paths only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	private void setStatus(PlaylistStatus aStatus) {
		// commit writes synchronously, so once setStatus returns, readStatus in another component
		// sees the new value.
		status = aStatus;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, aStatus.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller sets the status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	// Getters and setters
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// EXPANDING counts as loading and as saving too, since an expansion can end with a save.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Overrides

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; IntentService calls onCreate before handing any intent
		// to onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is mid-save is left to finish; a read, or a write outside SAVING, is
		// cancelled by setting its state.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isReading() || playlistStore.isWriting())) {
			playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isExpanding() || playlistExpander.isBuilding())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// Handles the LOAD, EXPAND and SAVE actions and broadcasts the result.
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time.
		String action = null;
		String filename = null;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, so a cancellation raised during the read takes priority
				// over a playlist that was returned anyway.
				if (cancelRequested
						|| (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load, so earlier
						// failures keep the previous one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				String origPlaylistId = null;
				// Needs a playlist from an earlier LOAD or setCurrentPlaylist; without one the job
				// fails at once.
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				origPlaylistId = playlist.id;
				// An absent resource extra comes back as 0.
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Requires both the flag and a filename that is not empty; a null filename passes
				// this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.type);
							if (playlistExpander != null) {
								String[] filesArray = resources
										.getStringArray(filesResId);
								String[] titlesArray = resources
										.getStringArray(titlesResId);
								String[] descriptionsArray = resources
										.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources
										.getStringArray(trackTypesResId);
								// The expanded playlist keeps the original's ordering, size and
								// version data.
								playlistExpander
										.sortIndex = playlist.sortIndex;
								playlistExpander.expectedSize = playlist.expectedSize;
								playlistExpander.version = playlist.version;
								playlistExpander.minRequiredVersion = playlist.minRequiredVersion;
								expandedPlaylist = playlistExpander
										.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}
				}
				// Cancellation takes priority over any result the expander produced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then currentPlaylist is replaced before the
					// broadcast, so receivers that call getCurrentPlaylist see the expanded one.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent broadcastIntent = new Intent();
					broadcastIntent
					.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent
					.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);

					broadcaster.sendBroadcast(broadcastIntent);
					// The save follows the expanded broadcast, so the status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				}
				// Reached when resources were unavailable or the expander produced no playlist
				// without being cancelled.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, origPlaylistId);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread, so CANCEL takes effect at once instead of
			// waiting in the queue behind the running job; stopSelf then leads to onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Passing every intent to super queues it for onHandleIntent, including CANCEL, which
		// reaches the empty branch there.
		return super.onStartCommand(intent, flags, startId);
	}

}
