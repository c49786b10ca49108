/*
 * Loads a saved audio cache map on the IntentService worker thread and tells local receivers how
 * it went. read deserializes the object that AudioCacheSaver.write produced. onHandleIntent passes
 * a map that was read to AudioCacheService.registerCacheMap, then sends exactly one broadcast
 * whose action names the outcome. That broadcast carries FILENAME and the request's merge flag, so
 * the receiver can decide what to do with the registered map.
 */
package com.bridedex.elking;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app file FILENAME into an AudioCacheMap, registers it under that name with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND or ERROR. Each broadcast carries the
 * request's MERGE_AND_DELETE on.
 */
public class AudioCacheLoader extends IntentService {

  public static final String
      BROADCAST_LOADED = "com.bridedex.elking.AudioCacheLoader.broadcast.LOADED";

  public static final String
      BROADCAST_FILE_NOT_FOUND = "com.bridedex.elking.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

  public static final String
      BROADCAST_ERROR = "com.bridedex.elking.AudioCacheLoader.broadcast.ERROR";

  public static final String EXTRA_FILENAME = "com.bridedex.elking.extra.FILENAME";

  public static final String
      EXTRA_MERGE_AND_DELETE = "com.bridedex.elking.extra.MERGE_AND_DELETE";

  public AudioCacheLoader() {
    super(AudioCacheLoader.class.getSimpleName());
  }

  /**
   * Reads the map that AudioCacheSaver.write wrote to the app file of the given name.
   */
  static AudioCacheMap read(Context context, String fileName) throws IOException {
    // openFileInput throws FileNotFoundException when there is no app file of this name. It is
    // thrown before the try, so there is no stream to close.
    ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
    try {
      // The transient listener and callback of the map read here are null until something sets
      // them again.
      return (AudioCacheMap) in.readObject();
    } catch (ClassNotFoundException | ClassCastException e) {
      throw new IOException(fileName + " is not an audio cache file", e);
    } finally {
      in.close();
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    String action;
    try {
      // registerCacheMap is reached only when read returns, so a failed read registers nothing.
      AudioCacheService.registerCacheMap(fileName, read(this, fileName));
      action = BROADCAST_LOADED;
    } catch (FileNotFoundException e) {
      action = BROADCAST_FILE_NOT_FOUND;
    } catch (IOException e) {
      e.printStackTrace();
      action = BROADCAST_ERROR;
    }
    Intent result = new Intent(action);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(EXTRA_FILENAME, fileName);
    // A request without the flag is reported with false.
    result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
