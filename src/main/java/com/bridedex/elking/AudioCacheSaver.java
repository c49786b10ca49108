/*
 * Writes a registered AudioCacheMap to storage on the IntentService worker thread while the
 * service runs in the foreground. onStartCommand enters the foreground with the shared
 * notification before each request is queued. onHandleIntent looks the map up with
 * AudioCacheService.getCacheMap, writes it with write, sends one result broadcast and leaves the
 * foreground. write and AudioCacheLoader.read share one format: a single serialized AudioCacheMap
 * object.
 */
package com.bridedex.elking;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app file of that name and reports
 * SAVED or ERROR. It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

  public static final String
      BROADCAST_SAVED = "com.bridedex.elking.AudioCacheSaver.broadcast.SAVED";

  public static final String
      BROADCAST_ERROR = "com.bridedex.elking.AudioCacheSaver.broadcast.ERROR";

  public static final String EXTRA_FILENAME = "com.bridedex.elking.extra.FILENAME";

  public AudioCacheSaver() {
    super(AudioCacheSaver.class.getSimpleName());
  }

  /**
   * The notification that the saver and the updater show while they run in the foreground, on the
   * "audio_cache" channel that AudioCacheService creates.
   */
  static Notification foregroundNotification(Context context) {
    // setOngoing keeps the user from swiping the notification away while the work runs.
    return new NotificationCompat.Builder(context, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setOngoing(true)
        .build();
  }

  /**
   * Writes the map to the app file of the given name. The map is locked while it is written.
   */
  static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
    // MODE_PRIVATE replaces any earlier content of the file.
    ObjectOutputStream out =
        new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
    try {
      // This is the same monitor the map's synchronized methods use, so no item changes while the
      // object graph is being written.
      synchronized (cacheMap) {
        out.writeObject(cacheMap);
      }
    } finally {
      out.close();
    }
  }

  /**
   * Started through startForegroundService: the foreground is entered as each request arrives.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
    // The action stays ERROR when no map is registered under the name or when the write fails.
    String action = BROADCAST_ERROR;
    if (cacheMap != null) {
      try {
        write(this, fileName, cacheMap);
        action = BROADCAST_SAVED;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent result = new Intent(action);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(EXTRA_FILENAME, fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    // true also removes the notification; the next request enters the foreground again in
    // onStartCommand.
    stopForeground(true);
  }
}
