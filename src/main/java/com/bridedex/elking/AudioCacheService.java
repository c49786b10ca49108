/*
 * Keeps an in-memory audio cache map, hands download, load, save and update work to other services
 * through intents, and listens for their local broadcasts to update item status and rebroadcast
 * its own events. Clients reach it either through start actions handled in onStartCommand or by
 * binding and calling the controller methods. A static registry of maps keyed by cache file name
 * lets the loader and saver services exchange map objects with it. The fields that tie the flow
 * together are cacheMap with currentFileName, the pendingDownloads set, the activeDownloads
 * counter and the two timestamps that decide when to save. onCreate must run before anything that
 * broadcasts, because it sets localBroadcastManager and registers the receivers.
 */
package com.bridedex.elking;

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

import com.bridedex.elking.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
	/**
	 * Each receiver is created and registered once in onCreate and unregistered and nulled in
	 * onDestroy; the null checks there keep a receiver from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Assigned in onCreate; every notify method and the status forwarder send through it.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * The map that all item queries and status changes act on. openCache and the merge branch of
	 * the loader receiver replace it, and onDestroy nulls it, which is why most accessors fall
	 * back to empty values.
	 */
	AudioCacheMap cacheMap;
	/**
	 * Tag sent with each download request so its result can be matched to the cache that was
	 * current when it was requested; stays empty until openCache runs.
	 */
	String currentFileName = "";
	/**
	 * Built lazily and reused, so progress updates change only the text and progress of one
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Called by statusForwarder after its broadcast, when not null.
	 */
	private AudioCacheController.StatusListener externalListener;
	// forwards status changes of the cache map as broadcasts
	private AudioCacheController.StatusListener statusForwarder;
	
	/**
	 * Process-wide, created on first registration. It is a ConcurrentHashMap, which rejects null
	 * values, so registerCacheMap removes an entry instead of storing null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * When non-empty, the saver receiver loads this file once the current save ends, whether it
	 * was saved, cancelled or failed, and then clears it.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the load in progress. loadFile skips a second request for the same name, and loader
	 * results other than a merge are only applied when their name matches this one.
	 */
	private String loadingFileName;
	/**
	 * Name of the save in progress. saveToCache skips a repeat for this name, and saver results
	 * are only applied for it. A save for another name replaces it, so the earlier save's result
	 * is then ignored.
	 */
	private String savingFileName;
	/**
	 * URIs with a request in flight. Each removal path resets the set to null after the last
	 * removal, and isPendingDownload treats null as empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Milliseconds. hasUnsavedChanges compares the two: a status change at 1000 followed by a
	 * confirmed save at 1200 gives 1000 > 1200, which is false, so nothing is saved; a later
	 * change at 1300 makes it true again.
	 */
	private long lastSavedTime;
	private long lastUpdateTime;
	/**
	 * Rises once per foreground start. It falls once for each downloaded, cancelled, error or
	 * updater result of a request that was active, and for a request that download() ends itself.
	 * At zero it is clamped, unsaved changes are saved and the foreground notification is removed.
	 */
	private int activeDownloads;

	/**
	 * Each call must be matched by exactly one decrement. Reusing the same notification id makes
	 * repeated calls update one foreground notification instead of adding more.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	// for a request that ends in download() itself: already in cache, or not started
	private void stopForegroundNotification()
	{
		// Clamping keeps the count from going negative when more ends than starts arrive. For
		// example, with two downloads started the count is 2; the first end leaves 1 and the
		// notification stays; the second brings it to 0, saves pending changes and removes the
		// notification.
		activeDownloads--;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * A null or empty name is ignored, and a null map removes the registered entry.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
			{
				if (cacheMap == null)
					cacheMaps.remove(fileName);
				else
					cacheMaps.put(fileName, cacheMap);
			}
		}
	}

	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			// Writes the boolean "notfound_" plus the name into this service's private
			// preferences; apply writes asynchronously.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_".concat(String.valueOf(fileName)), true);
					editor.apply();
				}
			}
		}
	}

	private void saveToCache(String fileName, AudioCacheMap cacheMap)
	{
		// Registers the map under the name before starting AudioCacheSaver so that service can
		// fetch it through getCacheMap. savingFileName is set before the start so the saver
		// receiver accepts only this result.
		if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(fileName, cacheMap);
			intent.putExtra("com.bridedex.elking.extra.FILENAME", fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	public static AudioCacheMap getCacheMap(String fileName)
	{
		// Returns null for a null or empty name, and before any map has been registered.
		return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
	}

	private void saveIfChanged()
	{
		// Saves the current map under currentFileName only if it changed since the last confirmed
		// save; with an empty currentFileName, saveToCache does nothing.
		if (hasUnsavedChanges())
		{
			saveToCache(currentFileName, cacheMap);
		}
	}

	static int defaultCacheSize()
	{
		// Size passed to every AudioCacheMap this service creates.
		return 1024;
	}

	public AudioCacheService()
	{
		super();
		// The callback is built before the map because the map's constructor takes it. The initial
		// map gets its status listener only in onCreate.
		deleteCallback = new AudioCacheMap.DeleteCallback() {
			@Override
			public void onDelete(String key, String name, boolean result)
			{
				// On success it broadcasts DELETED with the key and name; otherwise it broadcasts
				// ERROR with a localized message that names the file.
				if (result)
				{
					notifyDeleted(key, name);
				}
				else
				{
					String error = getString(R.string.unable_to_delete_file, name);
					notifyErrorFor(key, error);
				}
			}
		};
		cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		statusForwarder = new StatusListener() {
			@Override
			public void onStatusChanged(String key, Status status)
			{
				// Stamping lastUpdateTime on every status change is what makes the next
				// saveIfChanged write the map. The broadcast carries the enum name, not the enum.
				lastUpdateTime = System.currentTimeMillis();
				Intent intent = new Intent();
				intent.setAction("com.bridedex.elking.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.bridedex.elking.extra.STATUS", status.name());
				intent.putExtra("com.bridedex.elking.extra.FILE", key);
				localBroadcastManager.sendBroadcast(intent);
				if (externalListener != null) externalListener.onStatusChanged(key, status);
			}
		};
	}

	private void notifyAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.bridedex.elking.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridedex.elking.extra.FROM_URI", fromUri);
		intent.putExtra("com.bridedex.elking.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private boolean hasUnsavedChanges()
	{
		// Strictly greater, so a change and a save stamped in the same millisecond count as saved.
		return lastUpdateTime > lastSavedTime;
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// The "audio_cache" channel is created in onCreate on Android O and later. Ongoing
			// with alert-once, so progress updates neither re-alert nor let the user swipe it
			// away.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPendingDownload(String fromUri)
	{
		// Created on first use; ArraySet keeps a single copy of a repeated URI.
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	final void saveCache(String fileName)
	{
		// Writes the current map under whatever name is given, so a SAVE_CACHE request for another
		// name stores this map under that name.
		saveToCache(fileName, cacheMap);
	}

	@Override
	public final void setItemProgress(String fileName, int progress)
	{
		// These setters do nothing once onDestroy has nulled the map.
		if (cacheMap != null) cacheMap.setProgress(fileName, progress);
	}

	@Override
	public final void setItemProgressAndStatus(String fileName, int progress, Status status)
	{
		if (cacheMap != null) cacheMap.setProgressAndStatus(fileName, progress, status);
	}

	@Override
	public final void setItemStatus(String fileName, Status status)
	{
		if (cacheMap != null) cacheMap.setStatus(fileName, status);
	}

	// broadcast event occurred when a file has been downloaded
	final void notifyDownloaded(String fromUri, String toPath)
	{
		// notify that the file has been downloaded
		Intent intent = new Intent();
		intent.setAction("com.bridedex.elking.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridedex.elking.extra.FROM_URI", fromUri);
		intent.putExtra("com.bridedex.elking.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * If the registry has no map for the name, a fresh empty map becomes current at once and an
	 * asynchronous load starts; its LOADED result later calls this again with preserveItems true.
	 * If a map is registered, its callbacks are rewired to this service, and with preserveItems
	 * the items of the map in use are merged into it. The identity check keeps a map from being
	 * merged into itself. currentFileName is set in both branches.
	 */
	final void openCache(String filename, boolean preserveItems)
	{
		AudioCacheMap newCache = getCacheMap(filename);
		if (newCache == null)
		{
			// no usable cache map was found, just initialize a new one to work with
			// (asynchronously load it in the next step)
			newCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			newCache.statusListener = statusForwarder;
			registerCacheMap(filename, newCache);
			cacheMap = newCache;
			loadFile(filename);
		}
		else
		{
			// rewire the cache map
			newCache.deleteCallback = deleteCallback;
			newCache.statusListener = statusForwarder;
			// if the request is to preserve items, copy over items from the previous cache map
			if (preserveItems && cacheMap != null && newCache != cacheMap)
			{
				// merge items from the existing cache into the one we are about to open
				newCache.transferFrom(cacheMap);
			}
			cacheMap = newCache;
		}
		currentFileName = filename;
	}

	@Override
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A repeat request for a URI already in flight returns true and leaves the counter alone.
		if (isPendingDownload(fromUri))
		{
			// we are already downloading that file; drop repeated request for
			// that
			return true;
		}
		else
		{
			// show or re-affirm the foreground notification while we are downloading
			Notification notification = getNotificationBuilder().setContentText("").build();
			// The counter rises before the input is checked, so every path below that ends the
			// request itself calls stopForegroundNotification to balance it.
			startForegroundNotification(notification);
		}
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			boolean download = false;
			// With overwrite, the lookup is skipped and a download always starts. Without it, a
			// map entry whose file no longer exists on disk is downloaded again.
			if (!overwrite && cacheMap.hasFile(fromUri))
			{
				String toPath = cacheMap.getFilePath(fromUri);
				File file = new File(toPath);
				if (!file.exists())
				{
					download = true;
				}
				else
				{
					// Already cached: the item is marked READY, ALREADY_IN_CACHE is broadcast and
					// the request ends without being added to pendingDownloads.
					cacheMap.setStatus(fromUri, Status.READY);
					notifyAlreadyInCache(fromUri, toPath);
					stopForegroundNotification();
					return true;
				}
			}
			else
			{
				download = true;
			}
			// With storage unavailable, or a null map or empty URI, control falls through to the
			// end and returns false.
			if (download && StorageUtils.isAvailable())
			{
				cacheMap.setStatus(fromUri, Status.QUEUED);
				File directory = new File(cacheMap.getDirectory());
				// The mkdirs result is not checked; an existing directory is not an error.
				directory.mkdirs();
				String tempPath = cacheMap.getTempPath(fromUri);
				// The temporary path is recorded on the map before the downloader starts.
				cacheMap.setTempPath(fromUri, tempPath);

				Intent service = new Intent(this, FileDownloader.class);
				service.putExtra("com.bridedex.elking.extra.FROM_URI", fromUri);
				service.putExtra("com.bridedex.elking.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				service.putExtra("com.bridedex.elking.extra.ACCEPT_HEADER", "audio/*");
				service.putExtra("com.bridedex.elking.extra.AUTOPLAY", autoplay);
				// The current cache file name tags the request, so the downloader receiver can
				// tell whether the result belongs to the cache still in use.
				service.putExtra("com.bridedex.elking.extra.AUDIO_CACHE_FILENAME", currentFileName);
				service.putExtra("com.bridedex.elking.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					service.putExtra("com.bridedex.elking.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The overwrite argument only decides whether the cache lookup above is skipped;
				// the downloader always receives false here. Responses typed text/html are listed
				// as unacceptable.
				service.putExtra("com.bridedex.elking.extra.OVERWRITE", false);
				ArrayList<String> badTypes = new ArrayList<String>();
				badTypes.add("text/html");
				service.putStringArrayListExtra("com.bridedex.elking.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
				startService(service);
				// keep track of pending downloads
				addPendingDownload(fromUri);
				return true;
			}
		}
		stopForegroundNotification();
		return false;
	}

	@Override
	public final String getCacheDirectory()
	{
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}

	final void loadFile(String fileName)
	{
		// A load already in progress for the same name is not started twice. The result arrives in
		// AudioCacheLoaderReceiver.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.bridedex.elking.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			// The pending name is cleared here so the saver receiver does not load this file
			// again.
			if (fileName.equals(pendingFileName)) pendingFileName = "";
		}
	}

	// called from the cache map with the result of a file deletion
	private AudioCacheMap.DeleteCallback deleteCallback;
	
	final void notifyDeleted(String fromUri, String toPath)
	{
		// notify that the file has been deleted
		Intent intent = new Intent();
		intent.setAction("com.bridedex.elking.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridedex.elking.extra.FROM_URI", fromUri);
		intent.putExtra("com.bridedex.elking.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	public final void setItemFlag(String key, boolean value)
	{
		if (cacheMap != null) cacheMap.setFlag(key, value);
	}

	final void notifyError()
	{
		// Generic error with an empty FILE extra and no message, used when no message is
		// available.
		Intent intent = new Intent();
		intent.setAction("com.bridedex.elking.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridedex.elking.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void notifyErrorFor(String fileName, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.bridedex.elking.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridedex.elking.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.bridedex.elking.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final boolean isPendingDownload(String fromUri)
	{
		// False for a null URI and when the set has been reset to null.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	// requests (asynchronous) that the specified audio file be downloaded and cached
	public final boolean downloadAudio(String uri)
	{
		// No overwrite and no autoplay.
		return download(uri, false, false, null);
	}

	// deletes the cached audio file associated with the given <key | uri>;
	// a failure error message is broadcast later on if we are unable to
	// delete the file itself
	public final boolean deleteCachedFile(String fromUri)
	{
		boolean result = false;
		// Returns true whenever the map has the file and storage is available, even if the path is
		// empty or the file is already gone. A missing file is marked not present and READY at
		// once; an existing one is deleted by a FileDeleteTask and handled in its callback.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && StorageUtils.isAvailable() && cacheMap.hasFile(fromUri))
		{
			String path = cacheMap.getFilePath(fromUri);
			if (path != null && path.length() > 0)
			{
				File file = new File(path);
				if (file.exists())
				{
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
						@Override
						public void onDeleteResult(boolean success)
						{
							if (success)
							{
								// The callback reads cacheMap when the task finishes, which may be
								// a different map than the one in use when the delete started.
								cacheMap.setFlag(fromUri, false);
								cacheMap.setStatus(fromUri, Status.READY);
								notifyDeleted(fromUri, path);
							}
							else
							{
								String error = getString(R.string.unable_to_delete_file, path);
								notifyErrorFor(fromUri, error);
							}
						}
					});
					task.execute(path);
				}
				else
				{
					cacheMap.setFlag(fromUri, false);
					cacheMap.setStatus(fromUri, Status.READY);
				}
				
			}
			// by default, we return true to signify that the deletion
			// was initiated although the actual deletion task itself is
			// done asynchronously
			result = true;
		}
		return result;
	}

	@Override
	public final CacheItem getCacheItem(String key)
	{
		// The accessors below return empty values or false while the map is null.
		return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
	}

	@Override
	public final boolean isTracked(String key)
	{
		return cacheMap != null ? cacheMap.isTracked(key) : false;
	}

	@Override
	public final boolean hasFile(String key)
	{
		return cacheMap != null ? cacheMap.hasFile(key) : false;
	}

	@Override
	public final String getFilePath(String key)
	{
		return cacheMap != null ? cacheMap.getFilePath(key) : "";
	}

	@Override
	public final String getDownloadPath(String key)
	{
		return cacheMap != null ? cacheMap.getDownloadPath(key) : "";
	}

	final void notifyLoaded(String fileName)
	{
		// notify that the file has been loaded
		Intent intent = new Intent();
		intent.setAction("com.bridedex.elking.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridedex.elking.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for cancelled results from both the loader and the saver; FILENAME carries the cache
	 * file name.
	 */
	final void notifyCancelled(String fileName)
	{
		// notify that the operation has been cancelled
		Intent intent = new Intent();
		intent.setAction("com.bridedex.elking.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bridedex.elking.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A result is applied if it was tagged with the current cache file or the current map tracks
	 * the key. Otherwise only the non-current branch below runs, and an error still ends a pending
	 * request.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			final String threadFileName = intent.getStringExtra("com.bridedex.elking.extra.AUDIO_CACHE_FILENAME");
			// A result counts as current only if its tag equals the cache file in use now. For
			// example, a request sent while "a" was current and answered after "b" was opened is
			// not current, so it is applied only if map "b" tracks the URI.
			final boolean isCurrentFile = threadFileName != null && threadFileName.equals(currentFileName);
			// This is a separate if rather than the head of the else-if chain; since the actions
			// differ, at most one branch runs. The URI is added to the pending set even if
			// download() already added it.
			if ("com.bridedex.elking.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.bridedex.elking.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isTracked(fromUri)))
				{
					final String toPath = intent.getStringExtra("com.bridedex.elking.extra.TO_PATH");
					cacheMap.setStatus(fromUri, Status.DOWNLOADING);
					addPendingDownload(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.bridedex.elking.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.bridedex.elking.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.bridedex.elking.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.bridedex.elking.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.bridedex.elking.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || cacheMap.isTracked(fromUri))
					{
						final String toPath = intent.getStringExtra("com.bridedex.elking.extra.TO_PATH");
						// The flag marks the file as present, alongside the DOWNLOADED status.
						cacheMap.setFlag(fromUri, true);
						cacheMap.setStatus(fromUri, Status.DOWNLOADED);
						
						final boolean autoplay = intent.getBooleanExtra("com.bridedex.elking.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.bridedex.elking.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								// A cancelled PendingIntent is swallowed so the rest of the result
								// handling still runs.
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// the pending intent couldn't be sent
								}
							}
						}

						// Computed before the URI is removed from the set, because
						// isPendingDownload would be false afterwards.
						boolean activeRequest = isCurrentFile || isPendingDownload(fromUri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						
						// Broadcast before the counter drops, so listeners hear about the file
						// before the foreground notification can be removed.
						notifyDownloaded(fromUri, toPath);
						
						if (activeRequest)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// editable cache changes -- do it for non-current files
					if (!isCurrentFile)
					{
						String fullPath = intent.getStringExtra("com.bridedex.elking.extra.TO_PATH");
						if (threadFileName != null && threadFileName.length() > 0 && fromUri != null && fromUri.length() > 0 && fullPath != null
								&& fullPath.length() > 0)
						{
							Intent service = new Intent("com.bridedex.elking.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// pass the download information on to that service
							if (intent != null)
							{
								// Copies every downloader extra, including the autoplay fields
								// that AudioCacheUpdaterReceiver reads back; the extras put
								// afterwards override any with the same key.
								service.putExtras(intent.getExtras());
							}
							service.putExtra("com.bridedex.elking.extra.AUDIO_CACHE_FILENAME", threadFileName);
							service.putExtra("com.bridedex.elking.extra.KEY", fromUri);
							service.putExtra("com.bridedex.elking.extra.PATH", fullPath);
							// The updater writes the downloaded entry into the cache file named by
							// the tag, and its results come back through
							// AudioCacheUpdaterReceiver.
							ContextCompat.startForegroundService(AudioCacheService.this, service);
						}
					}
				}
			}
			else if ("com.bridedex.elking.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.bridedex.elking.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || cacheMap.isTracked(fromUri))
					{
						long bytesReceived = intent.getLongExtra("com.bridedex.elking.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.bridedex.elking.extra.TOTAL_BYTES", 0);
						String fileName = "";
						// attempt to retrieve the file name (might need parsing
						// to get it)
						String toPath = intent.getStringExtra("com.bridedex.elking.extra.TO_PATH");
						// Keeps the last path segment, trying '/' and then '\\'; for example
						// "/data/cache/a1.mp3" becomes "a1.mp3". A path without either separator
						// is used whole.
						if (toPath != null)
						{
							fileName = toPath;
							int start = fileName.lastIndexOf('/');
							if (start < 0) start = fileName.lastIndexOf('\\');
							if (start >= 0) fileName = fileName.substring(start + 1);
						}
						Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) bytesReceived, false).build();
						// Reuses the foreground notification id, so progress replaces the
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.bridedex.elking.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.bridedex.elking.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || cacheMap.isTracked(fromUri))
					{
						// A cancellation for a URI that is not current and not tracked is ignored
						// entirely, including its pending entry and the counter.
						cacheMap.setStatus(fromUri, Status.CANCELLED);
						boolean activeRequest = isCurrentFile || isPendingDownload(fromUri);
						if (activeRequest)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.bridedex.elking.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.bridedex.elking.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || cacheMap.isTracked(fromUri))
					{
						// The broadcast carries the downloader's message when one is given, under
						// the same ERROR action that notifyErrorFor uses.
						cacheMap.setStatus(fromUri, Status.ERROR);
						final String errorMessage = intent.getStringExtra("com.bridedex.elking.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.bridedex.elking.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.bridedex.elking.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.bridedex.elking.extra.FILE", fromUri);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
						{
							// no error message was given, just notify a generic
							// error
							notifyError();
						}
					}
					// Checked before the set is changed, just as in the other branches.
					boolean activeRequest = isCurrentFile || isPendingDownload(fromUri);
					if (activeRequest)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only results for savingFileName are applied. All three outcomes clear it before starting any
	 * deferred load, so a later save of the same name is not blocked.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bridedex.elking.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.bridedex.elking.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					// This records when the confirmation arrives, not when the save started. For
					// example, a change at 1050 during a save that began at 1010 and was confirmed
					// at 1100 counts as saved.
					lastSavedTime = System.currentTimeMillis();
					// notify that the file has been saved
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.bridedex.elking.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.bridedex.elking.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						// Also clears the name when loadFile skipped it because that file is
						// already loading.
						pendingFileName = "";
					}
				}
			}
			else if ("com.bridedex.elking.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.bridedex.elking.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					notifyCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.bridedex.elking.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.bridedex.elking.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					notifyError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Only results matching loadingFileName are applied, except for merge requests, which are
	 * matched by registry entry instead.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bridedex.elking.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.bridedex.elking.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.bridedex.elking.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					boolean processed = false;
					if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
					{
						AudioCacheMap newCache = getCacheMap(fileName);
						if (newCache != null)
						{
							// rewire the cache map
							newCache.deleteCallback = deleteCallback;
							newCache.statusListener = statusForwarder;
							if (newCache != cacheMap && cacheMap != null)
							{
								// merge items from the existing cache into the one we just
								// loaded from disk
								newCache.transferFrom(cacheMap);
							}
							// turn the current item cache into the one we merged
							cacheMap = newCache;
							// register the merged cache map under the current file name
							registerCacheMap(currentFileName, cacheMap);
							// the cache was merged, so delete the one stored on disk
							File fullPathFile = getFileStreamPath(fileName);
							String fullPath = fullPathFile.getAbsolutePath();
							if (fullPathFile.exists())
							{
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
									@Override
									public void onDeleteResult(boolean success) {}
								});
								task.execute(fullPath);
							}
							// mark the file as not found
							markNotFound(AudioCacheService.this, fileName);
							registerCacheMap(fileName, null);
							processed = true;
						}
					}
					if (processed)
					{
						lastUpdateTime = System.currentTimeMillis();
						notifyLoaded(fileName);
					}
				}
				else if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName))
				{
					// Finds the map now registered under this name and, if it differs from the one
					// in use, merges in the items gathered while the load ran.
					openCache(fileName, true);
					if (fileName.equals(pendingFileName)) pendingFileName = "";
					// set the last update time to force the saving of the
					// updated cache map
					lastUpdateTime = System.currentTimeMillis();
					notifyLoaded(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.bridedex.elking.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.bridedex.elking.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					// Matched against loadingFileName so a cancellation for a load no longer
					// tracked is ignored.
					notifyCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.bridedex.elking.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.bridedex.elking.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.bridedex.elking.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					// A missing merge source is only recorded. For a normal load, the empty map
					// opened by openCache stays in use and a generic error is broadcast.
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						notifyError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.bridedex.elking.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.bridedex.elking.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.bridedex.elking.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are ignored.
				if (!mergeAndDelete)
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						notifyError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Results of the SET_DOWNLOADED requests sent for non-current files. The map in use is not
	 * changed; each result only ends the pending request, and only SAVED broadcasts DOWNLOADED and
	 * may autoplay.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bridedex.elking.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.bridedex.elking.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.bridedex.elking.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra("com.bridedex.elking.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.bridedex.elking.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// the pending intent couldn't be sent
							}
						}
					}
					
					boolean activeRequest = isPendingDownload(key);
					if (activeRequest)
					{
						// The set cannot be null here, because isPendingDownload returned true.
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					
					notifyDownloaded(key, path);
					
					if (activeRequest)
					{
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.bridedex.elking.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.bridedex.elking.extra.KEY");
				if (key != null && key.length() > 0)
				{
					boolean activeRequest = isPendingDownload(key);
					if (activeRequest)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
						
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.bridedex.elking.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.bridedex.elking.extra.KEY");
				if (key != null && key.length() > 0)
				{
					boolean activeRequest = isPendingDownload(key);
					if (activeRequest)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
						
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new LocalBinder wrapping this service.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// On Android O and later a channel must exist before notifications can be posted to it. It
		// is low importance, with no badge, lights or vibration, and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a null map or the EMPTY sentinel, then attaches the forwarder, which the map
		// made in the constructor lacks until now.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		cacheMap.statusListener = statusForwarder;
		if (downloaderReceiver == null)
		{
			IntentFilter filterDownloader = new IntentFilter("com.bridedex.elking.FileDownloader.broadcast.DOWNLOADED");
			filterDownloader.addAction("com.bridedex.elking.FileDownloader.broadcast.DOWNLOADING");
			filterDownloader.addAction("com.bridedex.elking.FileDownloader.broadcast.PROGRESS");
			filterDownloader.addAction("com.bridedex.elking.FileDownloader.broadcast.CANCELLED");
			filterDownloader.addAction("com.bridedex.elking.FileDownloader.broadcast.ERROR");
			filterDownloader.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filterDownloader);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter filterSaver = new IntentFilter("com.bridedex.elking.AudioCacheSaver.broadcast.SAVED");
			filterSaver.addAction("com.bridedex.elking.AudioCacheSaver.broadcast.CANCELLED");
			filterSaver.addAction("com.bridedex.elking.AudioCacheSaver.broadcast.ERROR");
			filterSaver.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filterSaver);
				// Reset at registration so a leftover name cannot block saves or cause a saver
				// result to be accepted.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filterLoader = new IntentFilter("com.bridedex.elking.AudioCacheLoader.broadcast.LOADED");
			filterLoader.addAction("com.bridedex.elking.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filterLoader.addAction("com.bridedex.elking.AudioCacheLoader.broadcast.CANCELLED");
			filterLoader.addAction("com.bridedex.elking.AudioCacheLoader.broadcast.ERROR");
			filterLoader.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filterLoader);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter filterUpdater = new IntentFilter("com.bridedex.elking.AudioCacheUpdater.broadcast.SAVED");
			filterUpdater.addAction("com.bridedex.elking.AudioCacheUpdater.broadcast.CANCELLED");
			filterUpdater.addAction("com.bridedex.elking.AudioCacheUpdater.broadcast.ERROR");
			filterUpdater.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filterUpdater);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no result arrives while the map is being released.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save starts AudioCacheSaver with the map held in the static registry, so it can
		// proceed after cacheMap is nulled below; its confirmation is no longer received.
		saveIfChanged();
		// release the cache that we are holding onto
		if (cacheMap != null)
		{
			// The map can outlive the service in the static registry, so its links back to this
			// service are cut.
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		// Only defers to the base class; the cache is kept.
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action. A missing file name in LOAD_CACHE or SAVE_CACHE falls back to
		// currentFileName, and if both are empty nothing happens.
		String action = intent.getAction();
		if (action.equals("com.bridedex.elking.AudioCache.action.LOAD_CACHE"))
		{
			// actual cache loading is done asynchronously
			String cacheFileName = intent.getStringExtra("com.bridedex.elking.extra.FILENAME");
			if ((cacheFileName == null || cacheFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				cacheFileName = currentFileName;
			}
			// Only starts a load; currentFileName is not changed. A LOADED result for a name that
			// is not current and carries no merge flag is ignored, so with "a" current, loading
			// "b" has no effect on the map in use.
			loadFile(cacheFileName);
		}
		else if (action.equals("com.bridedex.elking.AudioCache.action.SAVE_CACHE"))
		{
			String cacheFileName = intent.getStringExtra("com.bridedex.elking.extra.FILENAME");
			if ((cacheFileName == null || cacheFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) cacheFileName = currentFileName;
			boolean onlyIfChanged = intent.getBooleanExtra("com.bridedex.elking.extra.ONLY_IF_CHANGED", false);
			// save unconditionally, or only when there are unsaved changes if asked so
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				// saving the cache is done asynchronously by the cache saver service
				saveCache(cacheFileName);
			}
		}
		else if (action.equals("com.bridedex.elking.AudioCache.action.SET_ITEM"))
		{
			// nothing to do for this action
		}
		else if (action.equals("com.bridedex.elking.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.bridedex.elking.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.bridedex.elking.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.bridedex.elking.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.bridedex.elking.extra.AUTOPLAY_INTENT");
			// The boolean result is not used; progress and failure reach clients through
			// broadcasts.
			download(fromUri, overwrite, autoPlay, autoplayIntent);
		}
		else if (action.equals("com.bridedex.elking.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.bridedex.elking.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		// The system does not recreate the service after killing it unless new start intents are
		// pending.
		return START_NOT_STICKY;
	}
}
