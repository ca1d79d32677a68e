/*
 * Runs an Android service, both bound and started, that keeps an in-memory map of audio download
 * items for one named cache file at a time. It starts downloads through a separate downloader
 * service, and passes the saving, loading and cross-file updating of cache files to other
 * services. Those services answer with local broadcasts, which four inner receivers turn into map
 * updates, counter changes and this service's own AudioCache broadcasts. The current map, the
 * names being saved or loaded, the set of tracked download URIs and the active-download count
 * together decide when the service saves and when it leaves the foreground. A public static
 * registry passes maps between components by file name.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind wraps this instance in an AudioBinder, so bound clients call the public final methods
 * directly, while started clients send action intents that onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements CacheBinding {
	/**
	 * Created lazily and reused for the foreground notification and every progress update, so each
	 * call overwrites the content text and progress of the same builder.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Set in onCreate; every broadcast this service sends or receives goes through this in-process
	 * manager, not through system-wide broadcasts.
	 */
	LocalBroadcastManager broadcastManager;

	// Cache maps by file name, shared with the saver and loader services.
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * URIs of downloads started by download() or reported as DOWNLOADING. Receivers set it back to
	 * null when the last entry is removed, and isQueued treats null as an empty set.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Stamped on each item status change and after a load or merge; hasUnsavedChanges compares it
	 * with lastSaveTime, e.g. change at 1000 and save at 900 gives true, and a SAVED broadcast at
	 * 1200 makes it false.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver's SAVED broadcast for savingFilename arrives, not when the save is
	 * requested.
	 */
	private long lastSaveTime;

	/**
	 * Name whose save is running; startSaver drops a second request for the same name, and the
	 * saver receiver acts only on broadcasts carrying this name, then clears it to "".
	 */
	private String savingFilename;
	/**
	 * Name whose plain load is running; loadFile drops repeat requests for it, and the loader
	 * receiver clears it on a matching result.
	 */
	private String loadingFilename;
	/**
	 * Name of the file that the map in cache belongs to; "" means none chosen yet. It is stamped
	 * on download and cancel intents so the downloader receiver can tell whether a broadcast
	 * belongs to this map.
	 */
	private String currentFilename = "";
	/**
	 * A file to load once the running save ends; each saver result with a matching name starts
	 * loadFile for it and then clears it.
	 */
	private String pendingFilename = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Reaching zero in any receiver triggers saveCurrent and stopForeground(true); tracked URIs
	 * added by a DOWNLOADING broadcast do not raise it.
	 */
	private int activeDownloads;
	/**
	 * Optional extra listener, called after the STATUS_CHANGE broadcast when non-null.
	 */
	private CacheStatusListener listener;

	// Registered to the current cache to report deleted files.
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		// A successful delete becomes a DELETED broadcast with the URI and path; a failed one
		// becomes an ERROR broadcast carrying a formatted message that names the path.
		@Override
		public final void onDeleted(String downloadUri, String filePath, boolean success) {

			if (success) {
				sendDeleted(downloadUri, filePath);
			} else {
				sendErrorFor(downloadUri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Field initializers run before onCreate, so a map exists from construction; it starts with
	 * the delete listener only, and onCreate attaches statusListener.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	private CacheStatusListener statusListener = new CacheStatusListener() {
		// Registered to the cache map to broadcast the status changes of its
		// items.
		@Override
		public final void onStatusChanged(String downloadUri, CacheItem.CacheState status) {
			// Stamping the time first makes hasUnsavedChanges true, so the next saveCurrent writes
			// this change out.
			lastChangeTime = System.currentTimeMillis();
			Intent broadcast = new Intent();
			// The status travels as its enum constant name, and the FILE extra holds the download
			// URI, not a cache file name.
			broadcast.setAction(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.STATUS",
					status.name());
			broadcast.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILE",
					downloadUri);
			broadcastManager.sendBroadcast(broadcast);

			if (listener != null)
				listener.onStatusChanged(downloadUri, status);
		}
	};

	/**
	 * Null or empty names are ignored; a null cache removes the entry. The map is created on first
	 * use, and ConcurrentHashMap rejects null keys and values, which the null checks keep away
	 * from it.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry == null)
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheRegistry != null) {
				if (cache != null)
					cacheRegistry.put(filename, cache);
				else
					cacheRegistry.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cache;

		if (filename != null && filename.length() > 0 && cacheRegistry != null)
			cache = cacheRegistry.get(filename);
		else
			cache = null;
		return cache;
	}

	/**
	 * Starts a save of the current map under currentFilename only when a change is newer than the
	 * last completed save.
	 */
	private void saveCurrent() {
		if (this.hasUnsavedChanges()) {
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Stores notfound_<filename> = true in this class's private preferences; preloadFile reads the
	 * same key and from then on skips that file. apply() writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
					Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor ed = sp.edit();
				if (ed != null) {
					ed.putBoolean("notfound" + "_" + filename, true);
					ed.apply();
				}
			}
		}
	}

	/**
	 * The map is registered under the name before the saver starts, so the saver service can fetch
	 * it through getCache. A request for the name already in savingFilename is dropped, while a
	 * different name replaces it, so only the newest save's broadcasts are acted on. ContextCompat
	 * uses startForegroundService on Android O and later and startService before that.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null) {
			if (!filename.equals(savingFilename)) {
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);

				AudioCacheService.registerCache(filename, cache);
				saverIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILENAME",
						filename);

				savingFilename = filename;

				ContextCompat.startForegroundService(this, saverIntent);
			}
		}
	}

	/**
	 * With no map registered under the name, an empty map with both listeners is registered and a
	 * load is started; the later LOADED broadcast calls back here with copyOutdatedCache true.
	 * With a registered map, that map takes over both listeners and, when asked, absorbs the
	 * outgoing map before it becomes current.
	 */
	private void selectCache(String filename, boolean copyOutdatedCache) {
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null) {
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = statusListener;
			AudioCacheService.registerCache(filename, cache);
			loadFile(filename);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = this.statusListener;
			// The identity check keeps a map from being merged into itself when the same name is
			// selected again.
			if (copyOutdatedCache && cache != null && newCache != cache)
				newCache.merge(cache);
			cache = newCache;
		}
		currentFilename = filename;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return new AudioBinder<AudioCacheService>(this);
	}

	/**
	 * True only while some change is newer than the last SAVED broadcast; equal times count as
	 * saved.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Uses the audio_cache channel created in onCreate on Android O and later; NotificationCompat
	 * ignores the channel id on older versions. Only alert once and ongoing keep the progress
	 * updates quiet and not dismissible.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * ArraySet ignores duplicates, so tracking a URI twice leaves one entry, and one removal
	 * clears it.
	 */
	private void trackDownload(String downloadUri) {
		if (this.pendingDownloads == null)
			this.pendingDownloads = new ArraySet<String>();
		this.pendingDownloads.add(downloadUri);
	}

	@Override
	public void onCreate() {
		// The channel must exist before download() calls startForeground, so it is created first.
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel chan = new NotificationChannel("audio_cache",
					this.getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			chan.setShowBadge(false);
			chan.enableLights(false);
			chan.enableVibration(false);
			notificationManager.createNotificationChannel(chan);
		}
		// A missing map, or the shared AudioCacheMap.EMPTY instance, is replaced by a fresh map so
		// listeners are never attached to the shared one.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
			this.cache = new AudioCacheMap(deleteListener);
		this.cache.statusListener = statusListener;

		// Each receiver is registered once and only if the field is null; onDestroy unregisters it
		// and sets the field back to null.
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.FileDownloader.broadcast.PROGRESS");
			filter.addAction(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.FileDownloader.broadcast.CANCELLED");
			filter.addAction(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
				broadcastManager.registerReceiver(this.downloaderReceiver, filter);
		}
		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheSaver.broadcast.SAVED");
			filter.addAction(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				broadcastManager.registerReceiver(this.saverReceiver, filter);
				// Resetting the name means no save counts as running for this instance.
				this.savingFilename = "";
			}
		}

		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheLoader.broadcast.LOADED");
			filter.addAction(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				broadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFilename = "";
			}
		}

		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				broadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so that no late broadcast reaches the map while its
		// listeners are being detached.
		if (this.downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			// Clearing savingFilename before saveCurrent below means a save still running for the
			// current name does not cause the final save to be dropped.
			this.savingFilename = "";
		}
		if (this.loaderReceiver != null) {
			broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (this.updaterReceiver != null) {
			broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// Any unsaved change starts a saver, which registers the map in the static registry, so
		// the saver can still reach it after this instance is gone.
		saveCurrent();
		if (this.cache != null) {
			// Listeners are detached so the map, which may live on in the registry, no longer
			// calls back into this destroyed service.
			this.cache.statusListener = null;
			this.cache.deleteListener = null;
		}
		this.cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START only brings the service up and does nothing else; each other action reads its own
		// extras and calls the matching public method.
		if (!action.equals("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.action.START")) {
			if (action.equals(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILENAME");
				// A missing or empty FILENAME falls back to the current file, and stays empty when
				// there is none, which saveFile then ignores.
				if ((filename == null || filename.length() == 0) && currentFilename != null
						&& currentFilename.length() > 0)
					filename = currentFilename;
				boolean onlyIfChanged = intent.getBooleanExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.ONLY_IF_CHANGED",
						false);
				// With ONLY_IF_CHANGED true and no change since the last SAVED broadcast nothing
				// happens; with it false a save starts, unless the same name is already being
				// saved.
				if (!onlyIfChanged || this.hasUnsavedChanges())
					this.saveFile(filename);
			} else if (action.equals(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILENAME");
				// Same fallback as for saving; loadFile does not skip the current name, so
				// reloading it goes through the LOADED merge path.
				if ((filename == null || filename.length() == 0) && currentFilename != null
						&& currentFilename.length() > 0)
					filename = currentFilename;
				loadFile(filename);
			} else if (action.equals(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.action.SET_ITEM")) {

			} else if (action.equals(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.action.DOWNLOAD")) {
				String fromUri = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.OVERWRITE",
						false);
				boolean autoplay = intent.getBooleanExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUTOPLAY",
						false);
				// The PendingIntent is passed on to the downloader unchanged, and is sent when the
				// download finishes with autoplay set.
				PendingIntent autoplayIntent = intent.getParcelableExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUTOPLAY_INTENT");
				download(fromUri, overwrite, autoplay, autoplayIntent);
			} else if (action.equals(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.action.DELETE")) {
				String fromUri = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI");
				deleteDownload(fromUri);
			}
		}

		// START_NOT_STICKY means the system will not recreate the service to redeliver commands
		// after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * filename must be non-null. Worked cases: the same name returns at once; with a current file
	 * "a" and new name "b", the map of "a" is registered under "a", a save is started, and "b" is
	 * selected without merging; with no current file, the map gathered so far is merged into the
	 * map of "b"; with no map at all, "b" is selected plainly.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename))
					return;
				
				if (currentFilename != null && currentFilename.length() > 0) {
					AudioCacheService.registerCache(currentFilename, cache);
					saveFile(currentFilename);
				} else {
					selectCache(filename, true);
					return;
				}
			}
			
			selectCache(filename, false);
		}
	}

	/**
	 * This and the getters and setters below pass straight to the current map; when onDestroy has
	 * cleared it, setters do nothing and getters return false, CacheItem.empty() or "".
	 */
	public final void setStatus(String downloadUri, CacheItem.CacheState status) {
		if (cache != null)
			cache.setStatus(downloadUri, status);
	}

	public final boolean isInCache(String downloadUri) {
		boolean isInCache;
		if (cache != null)
			isInCache = cache.isInCache(downloadUri);
		else
			isInCache = false;
		return isInCache;
	}

	public final boolean isReady(String downloadUri) {
		boolean isReady;
		if (cache != null)
			isReady = cache.contains(downloadUri);
		else
			isReady = false;
		return isReady;
	}

	public final CacheItem getCacheItem(String downloadUri) {
		CacheItem item;

		if (cache != null)
			item = cache.getItem(downloadUri);
		else
			item = CacheItem.empty();
		return item;
	}

	public final void setProgress(String downloadUri, int progress) {
		if (cache != null)
			cache.setProgress(downloadUri, progress);
	}

	public final void setPersisted(String downloadUri, boolean persisted) {
		if (cache != null)
			cache.setPersisted(downloadUri, persisted);
	}

	/**
	 * Only a QUEUED or DOWNLOADING item gets a CANCEL request; the downloader's later CANCELLED
	 * broadcast is what marks the item and lowers activeDownloads.
	 */
	public final void cancelDownload(String downloadUri) {
		if (this.cache != null && downloadUri != null && downloadUri.length() > 0) {

			CacheItem.CacheState status = this.cache.getStatus(downloadUri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.FileDownloader.action.CANCEL",
						null, this.getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI",
						downloadUri);
				intent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TIMESTAMP",
						System.currentTimeMillis());
				intent.putExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUDIO_CACHE_FILENAME",
						this.currentFilename);
				this.startService(intent);
			}
		}
	}

	/**
	 * Plain download: an existing cached file is kept, and nothing plays afterwards.
	 */
	public final boolean downloadFile(String downloadUri) {

		return download(downloadUri, false, false, null);
	}

	/**
	 * Returns true whenever the URI is in the map, even if its path is empty or the file is
	 * already gone; false when there is no map, the URI is empty, storage is unavailable or the
	 * URI is not cached. A true return from the async branch means removal has started, not
	 * finished.
	 */
	public final boolean deleteDownload(final String downloadUri) {
		if (this.cache != null && downloadUri != null && downloadUri.length() > 0) {
			if (Storage.isAvailable()) {
				if (this.cache.isInCache(downloadUri)) {
					final String path = this.cache.getFilePath(downloadUri);

					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							FileRemover remover = new FileRemover(new FileRemover.RemoveCallback() {
								@Override
								public final void onRemoved(boolean success) {

									// After a removal the item keeps its entry but is marked not
									// persisted and READY, so a later download() writes a fresh
									// file for it.
									if (success) {
										cache.setPersisted(downloadUri, false);
										cache.setStatus(downloadUri, CacheItem.CacheState.READY);
										sendDeleted(downloadUri, path);
									} else {
										sendErrorFor(downloadUri, getString(R.string.unable_to_delete_file,
												path));
									}
								}
							});
							remover.execute(path);
							return true;
						} else {
							// If the file is already missing, the state is reset the same way but
							// no DELETED broadcast is sent.
							cache.setPersisted(downloadUri, false);
							cache.setStatus(downloadUri, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	public final boolean download(String downloadUri, boolean overwrite, boolean autoplay,
			PendingIntent autoplayIntent) {
		// A URI already tracked returns true without a second request, so repeated taps start one
		// download.
		if (isQueued(downloadUri))
			return true;
		Notification notification;
		// The notification is built before the checks, although only a download that really starts
		// uses it.
		notification = this.getNotificationBuilder().setContentText("").build();

		if (this.cache != null && downloadUri != null && downloadUri.length() > 0) {

			// The short-circuit applies only without overwrite and only when the recorded file
			// still exists; a recorded path whose file was removed falls through to a new
			// download.
			if (!overwrite && this.cache.isInCache(downloadUri)) {
				String toPath = this.cache.getFilePath(downloadUri);
				if (new File(toPath).exists()) {
					this.cache.setStatus(downloadUri, CacheItem.CacheState.READY);

					Intent intent = new Intent();
					intent.setAction(
							"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI",
							downloadUri);
					intent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TO_PATH",
							toPath);
					broadcastManager.sendBroadcast(intent);

					return true;
				}
			}
			// Without storage the method returns false and the item's status is left unchanged.
			if (Storage.isAvailable()) {
				File cacheDir;

				cache.setStatus(downloadUri, CacheItem.CacheState.QUEUED);
				cacheDir = new File(cache.getDirectory());
				cacheDir.mkdirs();

				// Each download gets a new path from the map, and the map records it before the
				// intent reads it back.
				String filePath = this.cache.newFilePath(downloadUri);
				cache.setFilePath(downloadUri, filePath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI",
						downloadUri);
				intent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TO_PATH",
						this.cache.getFilePath(downloadUri));
				intent.putExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.ACCEPT_HEADER",
						"audio/*");
				intent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUTOPLAY",
						autoplay);
				intent.putExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUDIO_CACHE_FILENAME",
						currentFilename);
				intent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TIMESTAMP",
						System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra(
							"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUTOPLAY_INTENT",
							autoplayIntent);
				// The downloader always receives OVERWRITE false; the overwrite argument only
				// decides whether an existing cached file ends the call earlier.
				intent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.OVERWRITE",
						false);
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptable);
				// The counter goes up and the service enters the foreground only for a download that
				// starts. The receivers lower the counter by one per finished, cancelled or failed
				// tracked download, and never below zero.
				this.activeDownloads++;
				// The same notification id is used by the progress updates, so they replace this
				// foreground notification instead of adding new ones.
				this.startForeground(R.id.audio_download_notification, notification);
				this.startService(intent);

				// Tracking comes after the start, and from then on isQueued makes further calls
				// for this URI return early.
				this.trackDownload(downloadUri);
				return true;
			}
		}
		return false;
	}

	public final String getFilePath(String downloadUri) {
		String path;

		if (cache != null)
			path = cache.getFilePath(downloadUri);
		else
			path = "";
		return path;
	}

	/**
	 * filename must be non-null. Skips a file flagged not found or one that is already current;
	 * unlike loadFile it does not set loadingFilename, so it never blocks or is blocked by a plain
	 * load.
	 */
	public final void preloadFile(String filename) {
		if (filename.length() > 0) {
			boolean notfound;

			if (filename != null && filename.length() > 0) {
				SharedPreferences sp = this.getSharedPreferences(AudioCacheService.class.getSimpleName(),
						Context.MODE_PRIVATE);
				if (sp != null)
					notfound = sp.getBoolean("notfound" + "_" + filename, false);
				else
					notfound = false;
			} else
				notfound = false;
			if (!notfound && !filename.equals(currentFilename)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILENAME",
						filename);
				// merges the loaded map into the current cache and deletes its file
				loaderIntent.putExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.MERGE_AND_DELETE",
						true);
				this.startService(loaderIntent);
			}
		}
	}

	/**
	 * loadingFilename is set before the loader starts, so a second request for the same name is
	 * dropped until a loader result clears it; a pending load of the same name is cleared because
	 * this call covers it.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILENAME",
						filename);

				this.loadingFilename = filename;
				this.startService(loaderIntent);
				if (filename.equals(this.pendingFilename))
					this.pendingFilename = "";
			}
		}
	}

	private void saveFile(String filename) {
		this.startSaver(filename, this.cache);
	}

	final boolean isQueued(String downloadUri) {
		// Null-safe membership test: false for a null URI or when nothing is tracked.
		return (this.pendingDownloads != null && downloadUri != null && this.pendingDownloads.contains(downloadUri));
	}

	/**
	 * Only broadcasts whose FILENAME equals savingFilename are handled, so results from a replaced
	 * or earlier save are ignored. Each handled result clears savingFilename and then starts any
	 * pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheSaver.broadcast.SAVED"
					.equals(action)) {
				String filename = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					// Stamped on completion, so hasUnsavedChanges turns false until the next
					// status change.
					lastSaveTime = System.currentTimeMillis();
					Intent rebroadcast = new Intent();
					rebroadcast.setAction(
							"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.broadcast.SAVED");
					rebroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					rebroadcast.putExtra(
							"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(rebroadcast);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action)) {
				String filename = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					sendCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheSaver.broadcast.ERROR"
					.equals(action)) {
				String filename = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// A saver error becomes a generic ERROR broadcast with an empty FILE extra.
					sendError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * MERGE_AND_DELETE results come from preloadFile; plain results come from loadFile or from
	 * selectCache through loadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheLoader.broadcast.LOADED"
					.equals(action)) {
				String filename = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.MERGE_AND_DELETE",
						false);
				if (mergeAndDelete) {
					boolean merged;

					// Example: current "a", preloaded "b". The map registered under "b" takes the
					// listeners, absorbs the map of "a", becomes current and is registered under
					// "a". The file "b" in the app's private files directory is deleted,
					// notfound_b is set so it is never preloaded again, and "b" leaves the
					// registry.
					if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
						AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
						if (loadedCache != null) {
							loadedCache.deleteListener = deleteListener;
							loadedCache.statusListener = statusListener;
							if (loadedCache != cache && cache != null)
								loadedCache.merge(cache);
							cache = loadedCache;
							AudioCacheService.registerCache(currentFilename, cache);
							File fp = getFileStreamPath(filename);
							final String path = fp.getAbsolutePath();
							if (fp.exists()) {
								FileRemover remover = new FileRemover(new FileRemover.RemoveCallback() {
									@Override
									public final void onRemoved(boolean success) {
										// Do nothing since file merged with
										// memory cache
									}
								});
								remover.execute(path);
							}
							AudioCacheService.markNotFound(AudioCacheService.this, filename);
							// remove the old map from the registry
							if (filename != null && filename.length() > 0 && cacheRegistry != null)
								cacheRegistry.remove(filename);
							merged = true;
						} else
							merged = false;
					} else
						merged = false;
					if (merged) {
						// The merged content now belongs to the current file, so stamping the time
						// makes the next saveCurrent write it out.
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(filename);
					}
				} else if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
					// copyOutdatedCache true merges items gathered while loading into the loaded
					// map before it becomes current.
					selectCache(filename, true);
					if (filename.equals(pendingFilename))
						pendingFilename = "";
					lastChangeTime = System.currentTimeMillis();
					sendLoaded(filename);
					loadingFilename = "";
				}
			} else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheLoader.broadcast.CANCELLED"
					.equals(action)) {

				String filename = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					sendCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
					.equals(action)) {
				String filename = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.MERGE_AND_DELETE",
						false);
				// A preload of a missing file only sets the not-found flag, so preloadFile will
				// not try it again; no error is broadcast.
				if (mergeAndDelete) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					sendError();
					loadingFilename = "";
				}
			} else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheLoader.broadcast.ERROR"
					.equals(action)) {
				String filename = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.MERGE_AND_DELETE",
						false);
				// Errors from a preload are ignored; only the running plain load reports a generic
				// error.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
					sendError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles results from the updater, which this service starts for downloads that belong to a
	 * cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheUpdater.broadcast.SAVED"
					.equals(action)) {
				String key = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.KEY");
				if (key != null && key.length() > 0) {
					String toPath = intent.getStringExtra(
							"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.PATH");
					boolean autoplay = intent.getBooleanExtra(
							"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUTOPLAY",
							false);
					// Autoplay fires here as well as in the downloader receiver; a cancelled
					// PendingIntent is ignored.
					if (autoplay) {
						PendingIntent pi = intent.getParcelableExtra(
								"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUTOPLAY_INTENT");
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException exc) {

							}
						}
					}
					// Only a tracked key lowers activeDownloads; an untracked key still gets its
					// DOWNLOADED broadcast.
					if (isQueued(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
						sendDownloaded(key, toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						sendDownloaded(key, toPath);
					}
				}
			} else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheUpdater.broadcast.CANCELLED"
					.equals(action)) {

				String key = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.KEY");
				if (key != null && key.length() > 0) {
					// Cancel and error results from the updater send no broadcast; they only
					// release a tracked key and, at zero, save and leave the foreground.
					if (isQueued(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheUpdater.broadcast.ERROR"
					.equals(action)) {
				String key = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isQueued(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * current is true when the broadcast names the current cache file; a broadcast for another
	 * file is still handled when the current map contains its URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra(
					"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUDIO_CACHE_FILENAME");
			boolean current = (filename != null && filename.equals(currentFilename));
			if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.FileDownloader.broadcast.DOWNLOADING"
					.equals(action)) {
				String downloadUri = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0) {
					if (current || cache.contains(downloadUri)) {
						String path;

						path = intent.getStringExtra(
								"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TO_PATH");

						// Tracking here also covers downloads this service did not start, which
						// makes isQueued true for them without raising activeDownloads.
						cache.setStatus(downloadUri, CacheItem.CacheState.DOWNLOADING);

						trackDownload(downloadUri);

						Intent broadcast = new Intent();
						broadcast.setAction(
								"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(
								"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI",
								downloadUri);
						broadcast.putExtra(
								"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TO_PATH",
								path);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.FileDownloader.broadcast.DOWNLOADED"
					.equals(action)) {
				String downloadUri = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI");

				if (downloadUri != null && downloadUri.length() > 0) {
					if (current || cache.contains(downloadUri)) {
						String filePath = intent.getStringExtra(
								"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TO_PATH");
						// The item is marked persisted before its status changes, so status
						// listeners already see it as persisted.
						cache.setPersisted(downloadUri, true);
						cache.setStatus(downloadUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(
								"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUTOPLAY",
								false);
						if (autoplay) {
							PendingIntent pi = intent.getParcelableExtra(
									"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUTOPLAY_INTENT");
							if (pi != null) {
								try {
									pi.send();
								} catch (PendingIntent.CanceledException exc) {

								}
							}
						}
						// Computed before the removal below, because isQueued would be false once
						// the URI has left pendingDownloads.
						boolean downloadDecrease = (current || isQueued(downloadUri));

						// The URI is removed for any handled download, tracked or not.
						if (pendingDownloads != null) {
							pendingDownloads.remove(downloadUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						sendDownloaded(downloadUri, filePath);

						if (downloadDecrease) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// A download stamped with another cache file is also recorded in that file
					// through the updater, even when the current map holds the URI. Copying all
					// original extras lets the autoplay extras travel with the request.
					if (!current) {
						String filePath = intent.getStringExtra(
								"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TO_PATH");
						if (filename != null && filename.length() > 0 && downloadUri != null
								&& downloadUri.length() > 0 && filePath != null && filePath.length() > 0) {
							Intent updaterIntent = new Intent(
									"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra(
									"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.AUDIO_CACHE_FILENAME",
									filename);
							updaterIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.KEY",
									downloadUri);
							updaterIntent.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.PATH",
									filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.FileDownloader.broadcast.PROGRESS"
					.equals(action)) {
				String fromUri = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (current || cache.contains(fromUri)) {
						long progress;
						long total;
						String path;
						String fileName;
						Notification notification;

						progress = intent.getLongExtra(
								"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.PROGRESS_BYTES",
								0);
						total = intent.getLongExtra(
								"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TOTAL_BYTES",
								0);
						path = intent.getStringExtra(
								"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TO_PATH");
						if (path != null) {
							// The notification text is the part after the last slash, or else the
							// last backslash, e.g. /x/y/song.mp3 gives song.mp3; a path with
							// neither is shown whole.
							int pos = path.lastIndexOf('/');
							if (pos < 0)
								pos = path.lastIndexOf('\\');
							if (pos >= 0)
								fileName = path.substring(pos + 1);
							else
								fileName = path;
						} else
							fileName = "";
						// Byte counts are cast to int for setProgress, and the notification reuses
						// the foreground id, so it updates in place.
						notification = getNotificationBuilder().setContentText(fileName)
								.setProgress((int) total, (int) progress, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String downloadUri = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0) {
					if (current || cache.contains(downloadUri)) {
						cache.setStatus(downloadUri, CacheItem.CacheState.CANCELLED);
						// As with finished downloads, the counter falls only for the current file
						// or a tracked URI, and reaching zero saves and leaves the foreground.
						if (current || isQueued(downloadUri)) {

							if (pendingDownloads != null) {
								pendingDownloads.remove(downloadUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				String downloadUri = intent.getStringExtra(
						"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI");
				if (downloadUri != null && downloadUri.length() > 0) {
					if (current || cache.contains(downloadUri)) {
						cache.setStatus(downloadUri, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra(
								"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.ERROR_MESSAGE");
						// A downloader message is rebroadcast in the FILE extra of the ERROR
						// broadcast; without one, the generic error with an empty FILE is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction(
									"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(
									"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILE",
									errorMessage);
							broadcastManager.sendBroadcast(broadcast);
						} else
							sendError();
						if (current || isQueued(downloadUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(downloadUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Generic failure signal: the FILE extra is empty and no ERROR_MESSAGE is set, unlike
	 * sendErrorFor.
	 */
	final void sendError() {
		Intent broadcast = new Intent();
		broadcast.setAction(
				"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Carries both the affected URI or file and a readable message; the delete listener and the
	 * delete callback use it.
	 */
	final void sendErrorFor(String file, String errorMessage) {
		Intent broadcast = new Intent();
		broadcast.setAction(
				"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.ERROR_MESSAGE",
				errorMessage);
		broadcast.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILE", file);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Reports a cancelled save or load under the FILENAME extra, not under FROM_URI as download
	 * broadcasts do.
	 */
	final void sendCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(
				"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sent for downloads finished in this service and for those recorded by the updater, with the
	 * source URI and the saved path.
	 */
	final void sendDownloaded(String fromUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction(
				"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI",
				fromUri);
		broadcast.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TO_PATH",
				path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Same extras as the DOWNLOADED broadcast, so receivers can match a deletion to the earlier
	 * download.
	 */
	final void sendDeleted(String fromUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction(
				"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FROM_URI",
				fromUri);
		broadcast.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.TO_PATH",
				path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sent after a plain load of the current file and after a preload merge, carrying the loaded
	 * file's name in both cases.
	 */
	final void sendLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(
				"com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(broadcast);
	}
}
