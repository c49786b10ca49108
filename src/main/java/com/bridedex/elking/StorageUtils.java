/*
 * Static helper with a private constructor that reports whether external storage is mounted
 * read-write.
 */
package com.bridedex.elking;

import android.os.Environment;

/**
 * External storage checks for the audio cache.
 */
public final class StorageUtils
{
	private StorageUtils()
	{
	}

	/**
	 * True when external storage is mounted for reading and writing.
	 */
	public static boolean isAvailable()
	{
		// Calling equals on the constant also answers false, rather than throwing, if the state
		// were null.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
