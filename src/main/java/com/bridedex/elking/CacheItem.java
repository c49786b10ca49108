/*
 * A plain serializable record of one cache entry's paths, progress, status and file flag. Its
 * public fields are set by AudioCacheMap under the map's lock.
 */
package com.bridedex.elking;

import java.io.Serializable;

/**
 * One cached audio item, kept in an AudioCacheMap under its key (the audio URI).
 */
public class CacheItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String filePath = "";
	public String tempPath = "";
	public int progress;
	public Status status = Status.READY;
	// set when the item's file is in the cache
	public boolean flag;

	/**
	 * The item answered for a key that isn't tracked.
	 */
	public static CacheItem empty()
	{
		// Each call returns a new object, so a caller's changes to it touch nothing shared.
		return new CacheItem();
	}
}
