/*
 * Tracks audio cache entries per key in a LinkedHashMap kept in access order, so the oldest entry
 * is always first in iteration. Every mutator goes through item, which can create an entry with a
 * path from getFilePath. item goes through put, which removes the oldest entries past capacity and
 * deletes their files. Status changes reach statusListener only after the lock is released.
 * AudioCacheSaver.write and transferFrom lock on the same map object that the synchronized methods
 * use.
 */
package com.bridedex.elking;

import android.os.Environment;

import com.bridedex.elking.CacheItem.Status;

import java.io.File;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached audio items by key (the audio URI), in order of use. Past its capacity the least
 * recently used item is dropped and its file deleted. The listeners belong to the service that
 * uses the map and are not saved with it.
 */
public class AudioCacheMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	public interface DeleteCallback
	{
		void onDelete(String key, String name, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * These are transient, so a map read back from a file starts with no listener and no callback
	 * until they are set again.
	 */
	transient AudioCacheController.StatusListener statusListener;
	transient DeleteCallback deleteCallback;

	private final int capacity;
	/**
	 * The true argument selects access order: get, and put on an existing key, move that key to
	 * the end; containsKey does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteCallback deleteCallback)
	{
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * The item of the key; with create, a new one is tracked when there is none.
	 */
	private CacheItem item(String key, boolean create)
	{
		// This get counts as an access, so merely reading an item makes it the newest.
		CacheItem item = items.get(key);
		if (item == null && create)
		{
			item = new CacheItem();
			item.filePath = getFilePath(key);
			put(key, item);
		}
		return item;
	}

	private void put(String key, CacheItem item)
	{
		items.put(key, item);
		// The iterator starts at the eldest entry, and the key just put is at the end. Example:
		// with capacity 2 holding a and b, putting c removes a and deletes a's file.
		Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		while (items.size() > capacity)
		{
			Map.Entry<String, CacheItem> entry = eldest.next();
			eldest.remove();
			File file = new File(entry.getValue().filePath);
			if (file.exists())
			{
				boolean result = file.delete();
				if (deleteCallback != null) deleteCallback.onDelete(entry.getKey(), file.getPath(), result);
			}
		}
	}

	private void statusChanged(String key, Status status)
	{
		AudioCacheController.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, status);
	}

	public synchronized void setProgress(String key, int progress)
	{
		CacheItem item = item(key, false);
		if (item != null) item.progress = progress;
	}

	public void setProgressAndStatus(String key, int progress, Status status)
	{
		synchronized (this)
		{
			CacheItem item = item(key, true);
			item.progress = progress;
			item.status = status;
		}
		// The listener is called after the synchronized block, so it never runs while this map is
		// locked.
		statusChanged(key, status);
	}

	public void setStatus(String key, Status status)
	{
		synchronized (this)
		{
			item(key, true).status = status;
		}
		statusChanged(key, status);
	}

	public synchronized void setFlag(String key, boolean value)
	{
		item(key, true).flag = value;
	}

	public synchronized void setTempPath(String key, String tempPath)
	{
		item(key, true).tempPath = tempPath;
	}

	public synchronized boolean isTracked(String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean hasFile(String key)
	{
		CacheItem item = item(key, false);
		// A tracked item whose flag is unset, such as one still downloading, counts as having no
		// file.
		return item != null && item.flag;
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = item(key, false);
		// An untracked key gets a fresh CacheItem with default fields (READY, progress 0, empty
		// paths), and that item is not added to the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getDownloadPath(String key)
	{
		CacheItem item = item(key, false);
		return item != null ? item.tempPath : "";
	}

	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.bridedex.elking/cache/audio").getPath();
	}

	/**
	 * One file per key in the cache directory, named by the key's SHA-256 digest.
	 */
	public synchronized String getFilePath(String key)
	{
		CacheItem item = items.get(key);
		if (item != null) return item.filePath;
		try
		{
			StringBuilder name = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")))
			{
				// %02x writes each of the 32 digest bytes as two lower-case hex digits. The name
				// is therefore always 64 characters long, and a byte of -1 gives ff.
				name.append(String.format("%02x", b));
			}
			return new File(getDirectory(), name.toString()).getPath();
		}
		catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String getTempPath(String key)
	{
		return getFilePath(key) + ".tmp";
	}

	/**
	 * Copies the other map's items in, replacing those with the same key.
	 */
	public void transferFrom(AudioCacheMap other)
	{
		List<Map.Entry<String, CacheItem>> entries;
		// The other map is copied under its own lock, and that lock is released before this map is
		// locked, so the two locks are never held together.
		synchronized (other)
		{
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				CacheItem from = entry.getValue();
				CacheItem item = new CacheItem();
				item.filePath = from.filePath;
				item.tempPath = from.tempPath;
				item.progress = from.progress;
				item.status = from.status;
				item.flag = from.flag;
				// Entries arrive eldest first, so their order of use carries over. When capacity
				// is exceeded, this map's own untouched entries, being older, are evicted first.
				put(entry.getKey(), item);
			}
		}
	}
}
