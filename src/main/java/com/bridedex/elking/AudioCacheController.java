/*
 * Declares what a bound client can ask of the audio cache: set an item's progress or status, start
 * a download, and look up an item, its file path or its download path by key.
 */
package com.bridedex.elking;

import android.app.PendingIntent;

import com.bridedex.elking.CacheItem.Status;

/**
 * What a bound client of the audio cache can ask for; AudioCacheService implements it.
 */
public interface AudioCacheController
{
	/**
	 * AudioCacheMap calls this after it changes an item's status, once the map's lock has been
	 * released.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, Status status);
	}

	void setItemProgress(String fileName, int progress);

	void setItemProgressAndStatus(String fileName, int progress, Status status);

	void setItemStatus(String fileName, Status status);

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	String getCacheDirectory();

	CacheItem getCacheItem(String key);

	boolean isTracked(String key);

	boolean hasFile(String key);

	String getFilePath(String key);

	String getDownloadPath(String key);
}
