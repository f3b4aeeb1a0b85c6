/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time and coordinates
 * helper services around it: FileDownloader fetches audio, AudioCacheSaver and AudioCacheLoader
 * write and read cache files, and AudioCacheUpdater records downloads that belong to a cache file
 * other than the active one. Requests come in through onStartCommand actions or through direct
 * calls on the bound instance. Results come back as local broadcasts to four inner receivers,
 * registered in onCreate. These receivers update item status and send the service's own AudioCache
 * broadcasts. A running count of downloads keeps the service in the foreground. When that count
 * reaches zero, the map is saved if it changed since the last save, and the foreground
 * notification is removed.
 */
package com.melnolin.hasansadik;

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
 * Bound clients reach this instance through the ServiceBinder returned by onBind and call its
 * public methods directly. Started clients send one of the actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
	/**
	 * Static registry of maps keyed by cache file name, shared by every instance of the service.
	 * It stays null until the first registerCache call, so getCache checks for null.
	 * ConcurrentHashMap rejects null keys and values, so registerCache returns on an empty name
	 * and removes the entry when the cache is null.
	 */
	private static Map<String, AudioCacheMap> caches = null;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Name of the cache file that cacheMap belongs to, set at the end of switchCache. Each
	 * download is tagged with it as AUDIO_CACHE_FILENAME, so the downloader receiver can tell
	 * whether a result belongs to the active map or must be passed to the updater.
	 */
	String currentFile = "";
	/**
	 * Names of the file with an outstanding saver or loader. A second start for the same name is
	 * skipped. They are reset to "" when the matching receiver sees SAVED, LOADED, CANCELLED,
	 * ERROR or FILE_NOT_FOUND, and also in onCreate and onDestroy.
	 */
	private String savingFile, loadingFile;
	
	/**
	 * A file waiting to be loaded once the current save ends. The saver receiver starts the loader
	 * for it on SAVED, CANCELLED or ERROR, so the load proceeds even when the save fails.
	 */
	private String pendingFile = "";
	
	/**
	 * lastChangeTime is stamped on every status change and on each load. lastSaveTime takes
	 * saveStartTime, the moment the saver was started, not the moment it finished. For example, a
	 * save starts at 1000, a change happens at 1500 and SAVED arrives at 2000: lastSaveTime
	 * becomes 1000, which is below 1500, so the change still counts as unsaved.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	
	private StatusCallback statusListener;
	/**
	 * Given to every map this service adopts. It turns the map's deletion result into either a
	 * DELETED broadcast or an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteCallback fileDeleteListener = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleted(String filename, String path, boolean deleted) {
			if (deleted)
				broadcastDeleted(filename, path);
			else
				broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
		}
	};
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts the foreground notifications shown by startDownload. Each finished, cancelled or
	 * failed download that is still tracked lowers it by one. It is clamped at zero, and at zero
	 * the service saves if needed and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Source URIs of downloads in flight. The set is null whenever it is empty, because every
	 * removal nulls it once it empties, so each reader checks for null first. isDownloading uses
	 * it to stop startDownload from starting the same URI twice.
	 */
	private Set<String> pendingDownloads;
	
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Passed as the first constructor argument of every AudioCacheMap this class creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}
	
	/**
	 * A null or empty name is ignored, and a null cache unregisters the name. For example,
	 * registerCache("a", m) maps "a" to m, and registerCache("a", null) removes "a" again.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if (filename == null || filename.length() <= 0) return;

		if (caches == null)
			caches = new ConcurrentHashMap<String, AudioCacheMap>();
		if (caches == null) return;
		
		if (cache != null)
			caches.put(filename, cache);
		else
			caches.remove(filename);
	}

	/**
	 * Returns null for an empty name, before any registration, or for a name that is not
	 * registered.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if (filename == null || filename.length() <= 0 || caches == null) return null;
		
		return caches.get(filename);
	}
	
	/**
	 * Reads the flag "notfound_" + filename from the private preferences file "AudioCacheService".
	 * It defaults to false, and an empty name gives false.
	 */
	static boolean isMarkedNotFound(Context context, String filename)
	{
		if (filename.length() <= 0) return false;
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (preferences == null) return false;
		return preferences.getBoolean("notfound_"+filename, false);
	}

	/**
	 * Sets the same key that isMarkedNotFound reads. apply() commits to memory at once and writes
	 * to disk in the background. Nothing in this class clears the flag again.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (preferences == null) return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_"+filename, true);
		editor.apply();
	}
	
	////////////////////////////////////////////////////////////////////////////////
	
	AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
	
	/**
	 * Attached to the active map as its statusCallback. On each status change the map reports, it
	 * stamps lastChangeTime so saveIfChanged sees unsaved work, sends STATUS_CHANGE, and forwards
	 * the change to statusListener if one is set.
	 */
	private StatusCallback cacheStatusListener = new StatusCallback() {
		@Override
		public final void onStatusChanged(String filename, CacheItem.CacheItemStatus status) {
			lastChangeTime = System.currentTimeMillis();
			
			// Send Broadcast
			broadcastStatusChange(filename, status);
			
			// If statusListener is not null, notify it
			if (statusListener != null)
			{
				statusListener.onStatusChanged(filename, status);
			}
		}
	};
	
	/**
	 * These accessors give "", false or CacheItem.empty() when cacheMap is null, which is the case
	 * after onDestroy.
	 */
	public final String getCachePath()
	{
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}
	public final boolean isInCache(String path)
	{
		return cacheMap != null && cacheMap.contains(path);
	}
	public final boolean hasCachedFile(String path)
	{
		return cacheMap != null && cacheMap.isCached(path);
	}
	public final String getItemName(String path)
	{
		return cacheMap != null ? cacheMap.getName(path) : "";
	}
	public final String getItemPath(String path)
	{
		return cacheMap != null ? cacheMap.getPath(path) : "";
	}
	public final CacheItem getCacheItem(String path)
	{
		return cacheMap != null ? cacheMap.getItem(path) : CacheItem.empty();
	}

	/**
	 * Returns false for a null map, an empty path, no network, or an item that is not cached. It
	 * returns true without doing anything when the item has no stored path. When the file is
	 * already gone, it marks the item uncached and READY right away. Otherwise FileDeleter runs
	 * asynchronously, so a true result means the deletion was started, not that it succeeded.
	 */
	public final boolean deleteItem(final String path)
	{
		if (cacheMap == null || path == null || path.length() <= 0)
			return false;

		if (!NetworkUtils.isAvailable())
			return false;

		if (!cacheMap.isCached(path))
			return false;

		final String fpath = cacheMap.getPath(path);
		if (fpath == null || fpath.length() <= 0)
			return true;
		
		File f = new File(fpath);
		if (!f.exists())
		{
			cacheMap.setCached(path, false);
			cacheMap.setStatus(path, CacheItem.CacheItemStatus.READY);
			return true;
		}

		// On success the item becomes uncached and READY and DELETED is broadcast. On failure only
		// an error message is broadcast, and the item keeps its cached state.
		new FileDeleter(new FileDeleter.DeleteCallback() {
			@Override
			public final void onDeleted(boolean deleted) {
				if (deleted)
				{
					cacheMap.setCached(path, false);
					cacheMap.setStatus(path, CacheItem.CacheItemStatus.READY);
					broadcastDeleted(path, fpath);
				}
				else
					broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, fpath));
			}
		}).execute(fpath);

		return true;
	}

	public final void setItemSize(String path, int size)
	{
		if (cacheMap != null)
			cacheMap.setSize(path, size);
	}

	public final void setItemReady(String path, boolean ready)
	{
		if (cacheMap != null)
			cacheMap.setCached(path, ready);
	}

	public final void setItemSizeAndStatus(String path, int size, CacheItem.CacheItemStatus status)
	{
		if (cacheMap != null)
			cacheMap.setSizeAndStatus(path, size, status);
	}

	public final void setItemStatus(String path, CacheItem.CacheItemStatus status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(path, status);
	}

	/**
	 * Playback positions keyed by path. ConcurrentHashMap throws NullPointerException for a null
	 * path.
	 */
	final Map<String, Integer> playbackPositions = new ConcurrentHashMap<String, Integer>();
	public final void setPlaybackPosition(String path, int position)
	{
		playbackPositions.put(path, position);
	}

	/**
	 * Reports a request that was served from an existing file without downloading. It uses the
	 * same FROM_URI and TO_PATH extras as DOWNLOADED.
	 */
	private void broadcastAlreadyInCache(String fromuri, String topath)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.example.app.extra.FROM_URI", fromuri);
		intent.putExtra("com.example.app.extra.TO_PATH", topath);
		
		// Broadcast the Intent.
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each call raises the download count and calls startForeground with the same notification id.
	 * All downloads therefore share one notification, and its first call moves the service into
	 * the foreground.
	 */
	private void showForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The builder is created once and reused. startDownload and the PROGRESS handler change its
	 * text and progress bar in place. Its channel "audio_cache" is created in onCreate on Android
	 * O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}
	
	/**
	 * ArraySet ignores duplicates. The set is recreated here after the receivers have nulled it on
	 * emptying.
	 */
	private void trackDownload(String fromuri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(fromuri);
	}
	
	/**
	 * Returns true without starting anything when the URI is already tracked. Without overwrite, a
	 * cached item whose file still exists is set READY and announced with ALREADY_IN_CACHE. A
	 * cached item whose file is missing falls through to a new download. The network check comes
	 * after the cache check, so cached files are still served offline. It returns false for a null
	 * or empty URI, a null map, or no network.
	 */
	public final boolean startDownload(String fromuri, boolean overwrite, boolean autoplay, PendingIntent autoplayintent)
	{
		if (isDownloading(fromuri)) return true;
		
		if (cacheMap != null && fromuri != null && fromuri.length() > 0)
		{
			// If file in cache, then broadcast and return
			if (!overwrite && cacheMap.isCached(fromuri))
			{
				String topath = cacheMap.getPath(fromuri);
				File f = new File(topath);
				if (f.exists())
				{
					cacheMap.setStatus(fromuri, CacheItem.CacheItemStatus.READY);

					// Send Broadcast
					broadcastAlreadyInCache(fromuri, topath);
					
					return true;
				}
			}
			
			if (!NetworkUtils.isAvailable()) return false;
			
			// The item is marked QUEUED before the downloader starts. The downloader's DOWNLOADING
			// broadcast later moves it on.
			cacheMap.setStatus(fromuri, CacheItem.CacheItemStatus.QUEUED);
			
			File dir = new File(cacheMap.getDirectory());
			// Creates the cache directory and any missing parents. An existing directory is left
			// as it is.
			dir.mkdirs();
			
			String filename = cacheMap.generateFilename(fromuri);
			// The filename is stored before getPath is read, so that TO_PATH reflects the stored
			// name.
			cacheMap.setFilename(fromuri, filename); // Make sure filename is cached
			
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.example.app.extra.FROM_URI", fromuri);
			intent.putExtra("com.example.app.extra.TO_PATH", cacheMap.getPath(fromuri));
			intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
			
			// The tag with the active cache name lets the result be routed to AudioCacheUpdater if
			// the user switches to another cache file before the download ends.
			intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFile);
			intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayintent != null)
				intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayintent);
			intent.putExtra("com.example.app.extra.OVERWRITE", overwrite);
			ArrayList<String> list = new ArrayList<>();
			list.add("text/html");
			intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", list);

			// The notification is shown, and counted in activeDownloads, before the downloader
			// starts. Each later terminal broadcast for this URI lowers the count once.
			showForegroundNotification(getNotificationBuilder()
					.setContentText("")
					.build());
			startService(intent);
			
			trackDownload(fromuri);
			
			return true;
		}
		
		return false;
	}

	/**
	 * Plain download: no overwrite and no autoplay.
	 */
	public final boolean downloadItem(String path)
	{
		return startDownload(path, false, false, null);
	}

	/**
	 * With no registered map for the name, it creates an empty map, registers it and starts the
	 * loader. The loader's LOADED broadcast then calls this method again with createNew set to
	 * true. With a registered map, it attaches this service's callbacks and adopts that map. When
	 * createNew is true and the map differs, the map first receives mergeFrom with the outgoing
	 * map. For example, if "b" is not registered while "a" is active, an empty map for "b" is
	 * registered, the loader starts, and currentFile becomes "b".
	 */
	final void switchCache(String filename, boolean createNew)
	{
		AudioCacheMap cache = getCache(filename);
		
		if (cache == null)
		{
			cacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
			cacheMap.statusCallback = cacheStatusListener;
			registerCache(filename, cacheMap);
			
			startLoader(filename);
		}
		else
		{
			cache.deleteCallback = fileDeleteListener;
			cache.statusCallback = cacheStatusListener;
			
			if (createNew && cacheMap != null && cache != cacheMap)
				cache.mergeFrom(cacheMap);
			
			cacheMap = cache;
		}
		
		currentFile = filename;
	}

	/**
	 * Every broadcast helper sends a local broadcast, seen only inside this app process, with
	 * CATEGORY_DEFAULT. Each uses the action and extras named in its body.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.example.app.extra.FILENAME", filename);
		
		// Broadcast the Intent.
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String fromuri, String topath)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.example.app.extra.FROM_URI", fromuri);
		intent.putExtra("com.example.app.extra.TO_PATH", topath);
		
		// Broadcast the Intent.
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String fromuri, String topath)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.example.app.extra.FROM_URI", fromuri);
		intent.putExtra("com.example.app.extra.TO_PATH", topath);
		
		// Broadcast the Intent.
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.example.app.extra.FILENAME", filename);
		
		// Broadcast the Intent.
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String filename, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.app.extra.FILE", filename);
		
		// Broadcast the Intent.
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Used when no message is available. FILE is "" and there is no ERROR_MESSAGE extra, so
	 * listeners must handle a missing message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.example.app.extra.FILE", "");
		
		// Broadcast the Intent.
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastStatusChange(String file, CacheItem.CacheItemStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.example.app.extra.STATUS", status.name());
		intent.putExtra("com.example.app.extra.FILE", file);
		
		// Broadcast the Intent.
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Skips an empty name or the file already being loaded. loadingFile is set before the service
	 * starts, and pendingFile is cleared when it names the same file.
	 */
	final void startLoader(String inputFile)
	{
		if (!(inputFile != null && inputFile.length() > 0 && !inputFile.equals(loadingFile))) return;
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.example.app.extra.FILENAME", inputFile);
		loadingFile = inputFile;
		
		startService(intent);
		
		if (inputFile.equals(pendingFile))
			pendingFile = "";
	}
	
	/**
	 * Skips an empty name, a null map, or a file already being saved. The map is registered under
	 * outputFile first, which keeps it in the static registry under that name. saveStartTime is
	 * recorded here, and the saver receiver later copies it into lastSaveTime.
	 */
	private void startSaver(String outputFile, AudioCacheMap cacheMap)
	{
		if (!(outputFile != null && outputFile.length() > 0 && cacheMap != null && !outputFile.equals(savingFile))) return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		
		registerCache(outputFile, cacheMap);

		intent.putExtra("com.example.app.extra.FILENAME", outputFile);
		savingFile = outputFile;
		saveStartTime = System.currentTimeMillis();

		ContextCompat.startForegroundService(this, intent);
	}
	
	final void startSave(String outputFile)
	{
		startSaver(outputFile, cacheMap);
	}
	
	/**
	 * Saves only the active cache file. When currentFile is empty, startSaver returns without
	 * doing anything.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			// Start a new saver
			startSaver(currentFile, cacheMap);
		}
	}
	
	/**
	 * Null-safe membership test on pendingDownloads, which may itself be null.
	 */
	final boolean isDownloading(String fromuri)
	{
		return pendingDownloads != null && fromuri != null && pendingDownloads.contains(fromuri);
	}
	
	// Hands a download that belongs to another cache file over to the AudioCacheUpdater
	private void startUpdater(String filename, String key, String path, Intent source)
	{
		// All three values must be non-empty. The downloader broadcast's extras, including any
		// autoplay extras, are copied first, and then the cache name, key and path are set on top
		// of them.
		if (filename == null || filename.isEmpty()) return;
		if (key == null || key.isEmpty()) return;
		if (path == null || path.isEmpty()) return;
		
		Intent intent = new Intent(
				"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, getApplicationContext(), AudioCacheUpdater.class);
		if (source != null)
			intent.putExtras(source.getExtras());
		intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", filename);
		intent.putExtra("com.example.app.extra.KEY", key);
		intent.putExtra("com.example.app.extra.PATH", path);
		ContextCompat.startForegroundService(this, intent);
	}
	
	void broadcastDownloading(String fromuri, String topath)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.example.app.extra.FROM_URI", fromuri);
		intent.putExtra("com.example.app.extra.TO_PATH", topath);
		
		// Broadcast the Intent.
		localBroadcastManager.sendBroadcast(intent);
	}
	
	// The FileDownloaderReceiver that receives broadcasts from the FileDownloader
	public class FileDownloaderReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action branch below returns early on a missing FROM_URI.
			String action = intent.getAction();
			
			final String afilename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
			// A result belongs to the active map when its tag equals currentFile. For other tags,
			// DOWNLOADING, PROGRESS, CANCELLED and ERROR are handled only if the URI already
			// exists in the active map. For example, a download started under "a" that finishes
			// while "b" is active marks the item cached in "b" only if "b" contains it, and it
			// always goes to the updater for "a".
			final boolean is_current_file = afilename != null && afilename.equals(currentFile);
			
			if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromuri = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if (fromuri == null || fromuri.length() <= 0) return;
				if (!is_current_file && !cacheMap.contains(fromuri)) return;
				final String topath = intent.getStringExtra("com.example.app.extra.TO_PATH");
				
				cacheMap.setStatus(fromuri, CacheItem.CacheItemStatus.DOWNLOADING);
				
				// Tracks URIs even when they were not started through startDownload.
				// activeDownloads is not changed here.
				trackDownload(fromuri);
				
				// Send Broadcast
				broadcastDownloading(fromuri, topath);
			}

			if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromuri = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if (fromuri == null || fromuri.length() <= 0) return;
				
				if (is_current_file || cacheMap.contains(fromuri))
				{
					final String topath = intent.getStringExtra("com.example.app.extra.TO_PATH");
					
					cacheMap.setCached(fromuri, true);
					cacheMap.setStatus(fromuri, CacheItem.CacheItemStatus.DOWNLOADED);
					
					if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false))
					{
						// The autoplay PendingIntent is sent once. If it has been cancelled, the
						// exception is ignored.
						PendingIntent autoplay = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
						if (autoplay != null)
						{
							try {
								autoplay.send();
							}
							catch (PendingIntent.CanceledException e) {
								// ignore
							}
						}
					}
					
					// Computed before the URI is removed from pendingDownloads, because
					// isDownloading would return false afterwards.
					boolean wasDownloading = is_current_file || isDownloading(fromuri);
					
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromuri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					// Send Broadcast
					broadcastDownloaded(fromuri, topath);
					
					// Lowers the count only for downloads that belong here. For example, with two
					// downloads running the count goes from 2 to 1 and the notification stays. The
					// second result brings it to 0, which triggers saveIfChanged and
					// stopForeground(true), and the notification is removed.
					if (wasDownloading) {
						// Check if done downloading
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				
				// Let the updater store items of other cache files
				if (!is_current_file)
				{
					// This also covers a null tag, which startUpdater rejects. A URI can be marked
					// in the active map and still be handed to the updater.
					final String apath = intent.getStringExtra("com.example.app.extra.TO_PATH");
					startUpdater(afilename, fromuri, apath, intent);
				}
			}
			
			if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromuri = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if (fromuri == null || fromuri.length() <= 0) return;
				if (!is_current_file && !cacheMap.contains(fromuri)) return;
				final long progress = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
				final long total = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
				final String topath = intent.getStringExtra("com.example.app.extra.TO_PATH");

				// The notification shows only the last path segment after '/', or after '\' when
				// there is no '/'. For example, "/cache/x.mp3" shows as "x.mp3".
				String filename = "";
				if (topath != null) {
					int pos = topath.lastIndexOf('/');
					if (pos < 0)
						pos = topath.lastIndexOf('\\');
					filename = topath;
					if (pos >= 0)
						filename = topath.substring(pos + 1);
				}

				Notification notification = getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int) total, (int) progress, false)
						.build();

				// Uses the foreground notification's id, so the notification is updated in place
				// rather than a new one posted.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}

			if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromuri = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if (fromuri == null || fromuri.length() <= 0) return;
				if (!is_current_file && !cacheMap.contains(fromuri)) return;
				
				// Cancellation has the same bookkeeping as a finished download, without autoplay,
				// a DOWNLOADED broadcast or an updater handoff.
				cacheMap.setStatus(fromuri, CacheItem.CacheItemStatus.CANCELLED);

				if (is_current_file || isDownloading(fromuri)) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(fromuri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					// Check if done downloading
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromuri = intent.getStringExtra("com.example.app.extra.FROM_URI");
				if (fromuri == null || fromuri.length() <= 0) return;
				if (!is_current_file && !cacheMap.contains(fromuri)) return;
				
				// The downloader's message is passed on when present. Otherwise the generic error
				// without a message is sent.
				cacheMap.setStatus(fromuri, CacheItem.CacheItemStatus.ERROR);
				
				final String message = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
				{
					broadcastErrorMessage(fromuri, message);
				}
				else
					broadcastError();

				if (is_current_file || isDownloading(fromuri)) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(fromuri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					// Check if done downloading
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	
	/**
	 * Each outcome is acted on only when it names savingFile, so a broadcast for an older save is
	 * ignored. Only SAVED advances lastSaveTime. After CANCELLED or ERROR the changes still count
	 * as unsaved for the next saveIfChanged.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					lastSaveTime = saveStartTime;
					
					// Send Broadcast
					Intent intentSaved = new Intent();
					intentSaved.setAction("com.example.app.AudioCache.broadcast.SAVED");
					intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
					intentSaved.putExtra("com.example.app.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(intentSaved);
					
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0)
					{
						startLoader(pendingFile);
						// Also clears pendingFile when startLoader skipped the file because it was
						// already loading.
						pendingFile = "";
					}
				}
			}
			
			if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					// Send Broadcast
					broadcastCancelled(filename);
					
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0)
					{
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
			
			if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					// Send Broadcast
					broadcastError();
					
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0)
					{
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * With MERGE_AND_DELETE set, a loaded file other than the active one is folded into the active
	 * cache. Its registered map receives the active map's items, becomes cacheMap and is
	 * registered under currentFile. Its file on disk is deleted, it is marked not found, and its
	 * own registry entry is removed. For example, with "b" active, merging "a" leaves one map
	 * registered as "b" and no file "a". If "a" is not registered, nothing happens and no LOADED
	 * is sent.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
				if (filename == null || filename.length() <= 0) return;
				
				if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false))
				{
					boolean deleted = false;
					// just delete this file and merge items (copy)
					if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
						AudioCacheMap cache = AudioCacheService.getCache(filename);
						if (cache != null) {
							if (cache != null) {
								cache.deleteCallback = fileDeleteListener;
								cache.statusCallback = cacheStatusListener;
								
								if (cache != cacheMap && cacheMap != null)
									cache.mergeFrom(cacheMap);
								
								cacheMap = cache;
								registerCache(currentFile, cacheMap);
							}

							File cf = getFileStreamPath(filename);
							final String path = cf.getAbsolutePath();
							if (cf.exists())
								new FileDeleter(new FileDeleter.DeleteCallback() {
									@Override
									public final void onDeleted(boolean deleted) {
										if (!deleted)
											broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
									}
								}).execute(path);

							// The stored flag lets isMarkedNotFound callers skip this name later.
							// Removing it from the registry drops the merged map's old name.
							AudioCacheService.markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0 && AudioCacheService.caches != null)
								AudioCacheService.caches.remove(filename);
							deleted = true;
						}
					}
					if (deleted) {
						// Stamping a change makes the next saveIfChanged write the merged map
						// under currentFile.
						lastChangeTime = System.currentTimeMillis();

						// Send Broadcast
						broadcastLoaded(filename);
					}
				}
				else if (filename.equals(currentFile))
				{
					switchCache(filename, true);
					
					if (filename.equals(pendingFile))
						pendingFile = "";
					
					lastChangeTime = System.currentTimeMillis();

					// Send Broadcast
					broadcastLoaded(filename);
					
					loadingFile = "";
				}
			}
			
			if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile))
				{
					// Send Broadcast
					broadcastCancelled(filename);
					
					loadingFile = "";
				}
			}
			
			if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
				
				// For a merge request a missing file is only recorded as not found, with no error
				// broadcast.
				if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false))
				{
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFile))
					{
						// Send Broadcast
						broadcastError();

						loadingFile = "";
					}
				}
			}
			
			if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
					
				// Errors from merge requests are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals(loadingFile))
					{
						// Send Broadcast
						broadcastError();
						
						loadingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Receives the results of AudioCacheUpdater, which records downloads in cache files other than
	 * the active one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra("com.example.app.extra.KEY");
				if (key == null || key.length() <= 0) return;
				
				final String topath = intent.getStringExtra("com.example.app.extra.PATH");
				
				// Autoplay is fired from AUTOPLAY and AUTOPLAY_INTENT in the updater's broadcast.
				if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false))
				{
					PendingIntent autoplay = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
					if (autoplay != null)
					{
						try {
							autoplay.send();
						}
						catch (PendingIntent.CanceledException e) {
							// ignore
						}
					}
				}
				
				// A URI still tracked here is one the downloader receiver did not settle, for
				// example a URI missing from the active map. This branch then finishes its
				// bookkeeping. Either branch announces DOWNLOADED.
				if (isDownloading(key)) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					// Send Broadcast
					broadcastDownloaded(key, topath);

					// Check if done downloading
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
					// Send Broadcast
					broadcastDownloaded(key, topath);
			}
			
			// Same bookkeeping as SAVED, but no DOWNLOADED broadcast and no autoplay.
			if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.example.app.extra.KEY");
				if (key == null || key.length() <= 0) return;
				
				// Check if done downloading
				if (pendingDownloads != null && isDownloading(key)) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					// Check if done downloading
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			
			// Like CANCELLED. The updater's error is not passed on as a broadcast.
			if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.example.app.extra.KEY");
				if (key == null || key.length() <= 0) return;
				
				// Check if done downloading
				if (pendingDownloads != null && isDownloading(key)) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					// Check if done downloading
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	
	/**
	 * Hands bound clients a ServiceBinder around this instance so they can call its methods
	 * directly.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * The broadcast manager is obtained first because every later step may broadcast. The channel
	 * "audio_cache" matches the builder's channel id and is quiet: low importance, hidden on the
	 * lock screen, no badge, lights or vibration. An EMPTY placeholder map is replaced with a
	 * fresh one, and the status listener is attached before any receiver can deliver events.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
		cacheMap.statusCallback = cacheStatusListener;
		
		IntentFilter intentFilter = null;
		
		// Create and register a FileDownloaderReceiver to receive broadcasts from the downloader with updates.
		if (downloaderReceiver == null) {
			// Each receiver is created and registered only when its field is null, and its
			// category matches the CATEGORY_DEFAULT added by the senders.
			intentFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		// Create and register a AudioCacheSaverReceiver to receive broadcasts from the AudioCacheSaver with updates.
		if (saverReceiver == null) {
			intentFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFile = "";
			}
		}

		// Create and register a AudioCacheLoaderReceiver to receive broadcasts from the AudioCacheLoader with updates.
		if (loaderReceiver == null) {
			intentFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}

		// Create and register a AudioCacheUpdaterReceiver to receive broadcasts from the AudioCacheUpdater with updates.
		if (updaterReceiver == null) {
			intentFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The receivers are unregistered first, so no late broadcast touches the map while it is
		// being torn down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Save now.
		saveIfChanged();
		
		if (cacheMap != null)
		{
			// Detaching the callbacks stops a map kept in the registry from calling into this
			// destroyed service.
			cacheMap.statusCallback = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Returning true makes Android call onRebind, not onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	
	/**
	 * START and SET_ITEM are no-ops that only ensure the service is running. SAVE_CACHE and
	 * LOAD_CACHE fall back to currentFile when FILENAME is missing or empty. START_NOT_STICKY
	 * keeps Android from recreating the service after it is killed unless start requests are
	 * pending.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.example.app.AudioCache.action.START"))
		{
			// Nothing to do
		}
		else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE"))
		{
			// Only if for specific file
			String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
			if (filename == null || filename.length() <= 0)
				if (currentFile != null && currentFile.length() > 0)
					filename = currentFile;
			// ONLY_IF_CHANGED skips a save with no newer change. For example, with lastChangeTime
			// 500 and lastSaveTime 800, nothing is saved.
			if (!intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				startSave(filename);
		}
		else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE"))
		{
			// Only if for specific file
			String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
			if (filename == null || filename.length() <= 0)
				if (currentFile != null && currentFile.length() > 0)
					filename = currentFile;

			// Start loading file
			startLoader(filename);
		}
		else if (action.equals("com.example.app.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do
		}
		else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD"))
		{
			startDownload(intent.getStringExtra("com.example.app.extra.FROM_URI"),
					intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.example.app.AudioCache.action.DELETE"))
		{
			deleteItem(intent.getStringExtra("com.example.app.extra.FROM_URI"));
		}
		
		return START_NOT_STICKY;
	}
}
