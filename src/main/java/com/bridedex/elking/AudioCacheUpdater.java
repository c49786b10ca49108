/*
 * Marks one key as downloaded in a named cache file and writes that file back, inside a foreground
 * service. When the map is registered with AudioCacheService, its listeners see the change.
 * Otherwise the map comes from AudioCacheLoader.read, an unregistered copy that is used only for
 * this write. Exactly one broadcast follows each request, and it always carries KEY.
 */
package com.bridedex.elking;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.bridedex.elking.CacheItem.Status;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer the current one: marks KEY as
 * downloaded in that file's map (the registered one, else the one read from the file), writes the
 * file and reports SAVED or ERROR. It is started as a foreground service, as the saver is.
 */
public class AudioCacheUpdater extends IntentService {

  public static final String
      ACTION_SET_DOWNLOADED = "com.bridedex.elking.AudioCacheUpdater.action.SET_DOWNLOADED";

  public static final String
      BROADCAST_SAVED = "com.bridedex.elking.AudioCacheUpdater.broadcast.SAVED";

  public static final String
      BROADCAST_ERROR = "com.bridedex.elking.AudioCacheUpdater.broadcast.ERROR";

  public static final String
      EXTRA_AUDIO_CACHE_FILENAME = "com.bridedex.elking.extra.AUDIO_CACHE_FILENAME";

  public static final String EXTRA_KEY = "com.bridedex.elking.extra.KEY";

  public static final String EXTRA_PATH = "com.bridedex.elking.extra.PATH";

  public static final String EXTRA_AUTOPLAY = "com.bridedex.elking.extra.AUTOPLAY";

  public static final String EXTRA_AUTOPLAY_INTENT = "com.bridedex.elking.extra.AUTOPLAY_INTENT";

  public AudioCacheUpdater() {
    super(AudioCacheUpdater.class.getSimpleName());
  }

  /**
   * Started through startForegroundService: the foreground is entered as each request arrives.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    // Either value may be null; the key is echoed on the result in every case.
    final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    final String key = intent.getStringExtra(EXTRA_KEY);
    // The action starts as ERROR and is replaced only after the write succeeds, so any other
    // action or an IOException reports ERROR.
    Intent result = new Intent(BROADCAST_ERROR);
    if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
      try {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap == null) {
          cacheMap = AudioCacheLoader.read(this, fileName);
        }
        // The flag is set before the status, so a status listener that sees DOWNLOADED already
        // finds hasFile true for the key.
        cacheMap.setFlag(key, true);
        cacheMap.setStatus(key, Status.DOWNLOADED);
        AudioCacheSaver.write(this, fileName, cacheMap);
        result = new Intent(BROADCAST_SAVED);
        // PATH, AUTOPLAY and AUTOPLAY_INTENT are passed on only with SAVED; an ERROR broadcast
        // carries only KEY.
        result.putExtra(EXTRA_PATH, intent.getStringExtra(EXTRA_PATH));
        result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // getParcelableExtra is generic, and the cast selects the Parcelable overload of putExtra.
        result.putExtra(EXTRA_AUTOPLAY_INTENT,
            (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(EXTRA_KEY, key);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    // The service leaves the foreground and removes the notification only after the result is
    // sent.
    stopForeground(true);
  }
}
