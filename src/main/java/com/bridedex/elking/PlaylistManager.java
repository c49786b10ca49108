/*
 * Loads, expands and saves playlists in a background service and reports each outcome in two ways:
 * as a local broadcast and as a status name in shared preferences. LOAD reads a PlaylistFile and
 * checks its age. EXPAND builds a new playlist from four string-array resources on top of the last
 * playlist. SAVE writes the last playlist to a file. Loaded and expanded playlists become the
 * static lastPlaylist and go to AudioService. The main thread marks playlistLoader,
 * playlistExpander and cancelled as cancelled on a CANCEL or in onDestroy, and the worker thread
 * reads them.
 */
package com.bridedex.elking;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach a job that is already running.
 * Each status change is also written to shared preferences, so other components can read it
 * through readStatus.
 */
public class PlaylistManager
    extends IntentService {

  /**
   * These are the actions this service understands. onHandleIntent compares them with equals, and
   * CANCEL is also acted on in onStartCommand.
   */
  public static final String
      ACTION_LOAD =
      "com.bridedex.elking.Audioplayer_1617668729_ccbc3b0a60.PlaylistManager.action.LOAD";

  public static final String
      ACTION_EXPAND =
      "com.bridedex.elking.Audioplayer_1617668729_ccbc3b0a60.PlaylistManager.action.EXPAND";

  public static final String
      ACTION_SAVE =
      "com.bridedex.elking.Audioplayer_1617668729_ccbc3b0a60.PlaylistManager.action.SAVE";

  public static final String
      ACTION_CANCEL =
      "com.bridedex.elking.Audioplayer_1617668729_ccbc3b0a60.PlaylistManager.action.CANCEL";

  /**
   * Sent with FILENAME and PLAYLIST_ID when a load yields a playlist.
   */
  public static final String
      BROADCAST_PLAYLIST_LOADED =
      "com.bridedex.elking.Audioplayer_1617668729_ccbc3b0a60.PlaylistManager.broadcast.PLAYLIST_LOADED";

  /**
   * Sent with STATUS and FILENAME when a load ends without a playlist and without a cancel.
   */
  public static final String
      BROADCAST_PLAYLIST_NOT_LOADED =
      "com.bridedex.elking.Audioplayer_1617668729_ccbc3b0a60.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Sent with PLAYLIST_ID only, and before any save that follows the expansion.
   */
  public static final String
      BROADCAST_PLAYLIST_EXPANDED =
      "com.bridedex.elking.Audioplayer_1617668729_ccbc3b0a60.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  public static final String
      BROADCAST_PLAYLIST_SAVED =
      "com.bridedex.elking.Audioplayer_1617668729_ccbc3b0a60.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Sent for a missing load name, a cancel, a failed expansion or a failed save. It carries STATUS
   * and, when known, FILENAME or PLAYLIST_ID.
   */
  public static final String
      BROADCAST_ERROR =
      "com.bridedex.elking.Audioplayer_1617668729_ccbc3b0a60.PlaylistManager.broadcast.ERROR";

  /**
   * PREF names the shared preferences file, and PREF_STATUS is the key under which the current
   * status name is stored.
   */
  public static final String
      PREF = "com.bridedex.elking.Audioplayer_1617668729_ccbc3b0a60.PlaylistManager";

  public static final String PREF_STATUS = "STATUS";

  public static final String
      EXTRA_FILENAME =
      "com.bridedex.elking.PlaylistManager.extra.FILENAME";

  /**
   * Only createLoadIntent sets this extra; a LOAD request built elsewhere gets the one-day
   * default.
   */
  private static final String
      EXTRA_MAX_AGE_MILLISECS =
      "com.bridedex.elking.PlaylistManager.extra.MAX_AGE_MILLISECS";

  public static final String
      EXTRA_PLAYLIST_ID =
      "com.bridedex.elking.PlaylistManager.extra.PLAYLIST_ID";

  private static final String
      EXTRA_SAVE_AFTER_EXPANDING =
      "com.bridedex.elking.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Carries a PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
   */
  private static final String
      EXTRA_STATUS =
      "com.bridedex.elking.PlaylistManager.extra.STATUS";

  /**
   * These four extras hold resource IDs of string arrays, which EXPAND reads with getStringArray.
   */
  private static final String
      EXTRA_FILES_RES_ID =
      "com.bridedex.elking.PlaylistManager.extra.FILES_RES_ID";

  private static final String
      EXTRA_TITLES_RES_ID =
      "com.bridedex.elking.PlaylistManager.extra.TITLES_RES_ID";

  private static final String
      EXTRA_DESCRIPTIONS_RES_ID =
      "com.bridedex.elking.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String
      EXTRA_TRACK_TYPES_RES_ID =
      "com.bridedex.elking.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * The field is volatile because the worker thread assigns it while onStartCommand and onDestroy
   * read it on the main thread.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Holds the file of the current load and also the one savePlaylist writes, which is why
   * onDestroy checks for SAVING before marking it cancelled.
   */
  private volatile Playlist.PlaylistFile playlistLoader;

  /**
   * Mirrors the last status this instance wrote to preferences; broadcastError and the NOT_LOADED
   * broadcast read it from here.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  /**
   * Playlist most recently loaded or expanded; source for EXPAND and SAVE requests.
   */
  private static Playlist lastPlaylist;

  // set by a CANCEL request
  private volatile boolean cancelled;

  public PlaylistManager () {
    // The name passed to super is used for the worker thread.
    super(PlaylistManager.class.getSimpleName());
  }

  /**
   * A max age of 0 disables the staleness check, so this load never reports STALE. Intents without
   * the extra fall back to one day in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // An explicit component routes the intent to this service, and the action chooses the branch
    // in onHandleIntent.
    Intent intent = new Intent(ACTION_LOAD, null, context,
        PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
    return intent;
  }

  /**
   * The four IDs name string arrays of the same length: one track per entry.
   */
  static Intent createExpandIntent(Context context, int filesResID, int titlesResID,
      int descriptionsResID, int trackTypesResID, String filename, boolean saveAfterExpanding) {
    Intent intent = new Intent(ACTION_EXPAND, null, context,
        PlaylistManager.class);
    intent.putExtra(EXTRA_FILES_RES_ID, filesResID);
    intent.putExtra(EXTRA_TITLES_RES_ID, titlesResID);
    intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResID);
    intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResID);
    intent.putExtra(EXTRA_FILENAME, filename);
    // With saveAfterExpanding set, onHandleIntent calls savePlaylist with this filename after
    // EXPANDED has been broadcast.
    intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
    return intent;
  }

  /**
   * Loads a PlaylistFile.
   * If maxAgeMilliseconds is positive, a file older than that is reported as stale
   * and no playlist is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist playlist = null;
    if ((playlistLoader = new Playlist.PlaylistFile()) != null) {
      try {
        // The clock is read before the file is loaded, so the age is measured from the time of the
        // request.
        long systemTime = System.currentTimeMillis();
        // A missing file throws FileNotFoundException; a cancel or a bad header is reported only
        // through playlistLoader.state.
        playlistLoader.load(this, filename);
        boolean loaded = !playlistLoader.isCancelled()
            && playlistLoader.state != Playlist.PlaylistFile.FileState.FAILED;
        if (loaded) {
          long age = systemTime - playlistLoader.timestamp;
          // With a limit set, a timestamp in the future (negative age) also counts as stale.
          // Example: limit 86400000 and a file written 90000000 ms ago gives age 90000000, which
          // is over the limit, so STALE.
          boolean tooOld = maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds);
          if (tooOld) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // Passing flags 0 leaves the file's flags unchanged.
            playlist = new Playlist(playlistLoader, this, (byte) 0);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified only for a fresh playlist, never for a stale one.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (playlistLoader.state == Playlist.PlaylistFile.FileState.FAILED) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // This catch must stay above the IOException catch because FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    // The result is null unless the load was fresh. A cancelled load sets no status here;
    // onHandleIntent handles it and reports CANCELLED_LOADING.
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
   * text is not a PlaylistStatus constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // contains is checked first, so getString normally finds the stored name rather than the
    // default.
    SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      final String currentValue = prefs.getString(PREF_STATUS, status.name());
      status = PlaylistStatus.valueOf(currentValue);
    }
    return status;
  }

  public static String getPackagePrefix() {
    // Returns the same literal that begins ACTION_LOAD, the other action and broadcast names, and
    // PREF.
    return "com.bridedex.elking.Audioplayer_1617668729_ccbc3b0a60.PlaylistManager.";
  }

  static void setLastPlaylist(Playlist playlist) {
    // Sets the source that later EXPAND and SAVE requests read; a successful LOAD or EXPAND
    // replaces the same field.
    lastPlaylist = playlist;
  }

  /**
   * Saves the given Playlist's entire data into a PlaylistFile
   * and stores it using the given Filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean success = false;
    // A null or empty filename, or a null playlist, skips the save and ends in ERROR_SAVING.
    if (filename != null && !"".equals(filename) && playlist != null) {
      // SAVING is set before the write, so onDestroy does not mark the loader cancelled while it
      // runs.
      setStatus(PlaylistStatus.SAVING);
      // The file is stored in the shared field, so a CANCEL during the write marks it CANCELLED.
      // save does not check for that and sets FINISHED when it is done.
      playlistLoader = new Playlist.PlaylistFile(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          success = true;
          // SAVED is persisted before the broadcast, so a receiver that calls readStatus already
          // sees it.
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    if (!success) {
      // This covers both skipped saves and IOExceptions; a null filename is left out of the
      // broadcast.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Keeps the field and the persisted value in step. Set the status before broadcasting an error,
   * because the error intent carries it.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus(PREF_STATUS, status);
  }

  /**
   * Notifies that a playlist has been saved under the given filename.
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Persists (synchronously:commit) the given value for key if this service has shared
   * preferences.
   */
  private void persistStatus(String key, PlaylistStatus value) {
    // This opens the same private file under PREF that readStatus reads.
    SharedPreferences prefs = getSharedPreferences(PREF, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        // name() is stored so that readStatus can rebuild the constant with valueOf.
        edit.putString(key, value.name());
        // commit is synchronous, so once setStatus returns, readStatus elsewhere sees the new
        // value.
        edit.commit();
      }
    }
  }

  /**
   * The error intent carries the current status name, so receivers can tell which stage failed.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Example: a LOAD with no filename sets ERROR_LOADING first, so this broadcast sends STATUS
    // ERROR_LOADING and no FILENAME extra.
    intent.putExtra(EXTRA_STATUS, status.name());
    // Null values are left out rather than put as null extras.
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLastPlaylist() {
    // The field is static, so it outlives this service instance and is still returned after the
    // service has been destroyed.
    return lastPlaylist;
  }

  /**
   * The following checks read the status persisted in the shared preferences.
   */
  static boolean isExpanding(ContextWrapper context) {
    // These read preferences, not the field, so any component can call them without binding. They
    // show the last status written, even after the service has stopped.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    // Example: a stored LOADING gives true, while FRESH gives false.
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper relies on this being set before onHandleIntent runs.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is not marked cancelled while a save is in progress. A running expander is
    // cancelled either way.
    if (status != PlaylistStatus.SAVING
        && playlistLoader != null
        && (playlistLoader.state
        == Playlist.PlaylistFile.FileState.PENDING
        || playlistLoader.state
        == Playlist.PlaylistFile.FileState.RUNNING)) {
      // FINISHED, FAILED and CANCELLED states are left as they are.
      playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    if (playlistExpander != null
        && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
        || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
      // addTracks stops at its next check once the expander is cancelled.
      playlistExpander.cancel();
    }
    // IntentService's onDestroy then stops the worker's looper, so requests still queued are not
    // run. The running one continues until it sees the cancel.
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted first, so isLoadingOrExpanding reports the load while it runs.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Example: an intent from createLoadIntent holds 0, which means no age limit. An intent
        // without the extra gets DateUtils.DAY_IN_MILLIS, 86400000 ms.
        long maxAgeMillisecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A null or empty name never reaches loadPlaylist.
        if ((filename == null || "".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // The load runs synchronously on the worker thread. It leaves the status at FRESH,
          // STALE, NOT_FOUND or ERROR_LOADING, or unchanged after a cancel.
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // The cancellation check runs after the load. A cancel that arrives during loading
          // reports CANCELLED_LOADING even if a playlist was built, and lastPlaylist is left
          // unchanged.
          if (cancelled
              || ((playlistLoader != null) && playlistLoader.isCancelled())
              || ((playlistExpander != null) && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              Intent resultIntent = new Intent();
              resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // lastPlaylist is replaced only on a successful load. Later EXPAND and SAVE
              // requests read it.
              lastPlaylist = playlist;
              resultIntent.putExtra(EXTRA_FILENAME, filename);
              // The status stays FRESH from loadPlaylist; there is no separate loaded status.
              resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(resultIntent);
            } else {
              Intent resultIntent = new Intent();
              resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is STALE, NOT_FOUND or ERROR_LOADING.
              resultIntent.putExtra(EXTRA_STATUS, status.name());
              resultIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(resultIntent);
            }
            return;
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // EXPANDING is persisted before anything else, so isExpanding is true while the arrays are
        // read.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // A local copy of the static keeps one reference for the whole expansion.
        Playlist lastPlaylist = PlaylistManager.lastPlaylist;
        // The ID is taken before expanding, so the error and cancel broadcasts can name the source
        // playlist.
        String playlistID = lastPlaylist != null ? lastPlaylist.id : null;
        if (lastPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // With nothing loaded or expanded yet there is no base to expand, so neither a filename
          // nor an ID is sent.
          broadcastError(null, null);
        } else {
          // All four IDs must name string arrays. The default 0 is not a valid resource ID, and
          // getStringArray throws Resources.NotFoundException for it, caught below: the result is
          // ERROR_EXPANDING.
          final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty name blocks saving here. A null name reaches savePlaylist, which reports
          // ERROR_SAVING.
          final boolean validFilename = !"".equals(filename);
          // Example: EXTRA_SAVE_AFTER_EXPANDING set to true with a filename of "" gives false, so
          // the playlist is expanded but not saved.
          boolean savePlaylist =
              validFilename && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A CANCEL that arrived earlier in this instance's life stops the expansion before any
          // work is done.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // lastPlaylist is known to be non-null in this branch.
            broadcastError(null, lastPlaylist.id);
          } else {
            if (lastPlaylist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // The expander is assigned to the field before the arrays are read, so a CANCEL
                // from onStartCommand can reach it.
                this.playlistExpander =
                    new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
                if (this.playlistExpander != null) {
                  try {
                    // All four arrays are read before any track is added, so one bad ID leaves
                    // expandedPlaylist null.
                    String[] files = resources.getStringArray(filesResID);
                    String[] titles = resources.getStringArray(titlesResID);
                    String[] descriptions = resources.getStringArray(descriptionsResID);
                    String[] trackTypes = resources.getStringArray(trackTypesResID);
                    // Copies options, style, flags and extras so the expanded playlist keeps the
                    // source's settings.
                    this.playlistExpander.options = lastPlaylist.options;
                    this.playlistExpander.style = lastPlaylist.style;
                    this.playlistExpander.flags = lastPlaylist.flags;
                    this.playlistExpander.extras = lastPlaylist.extras;
                    // addTracks returns the same expander, so build returns that expander's own
                    // playlist.
                    final Playlist.PlaylistExpander expander =
                        this.playlistExpander.addTracks(files, titles, descriptions, trackTypes);
                    expandedPlaylist = expander.build();
                  } catch (Resources.NotFoundException e) {
                    // expandedPlaylist stays null, which leads to ERROR_EXPANDING below unless a
                    // cancel was seen.
                    e.printStackTrace();
                  }
                }
              }
            }
          }
          // A cancel during expansion takes precedence over any result that was built.
          if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService holds the playlist before EXPANDED is broadcast.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              Intent resultIntent = new Intent();
              resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist becomes the source for later EXPAND and SAVE requests.
              PlaylistManager.lastPlaylist = expandedPlaylist;
              resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(resultIntent);
              // The save follows the EXPANDED broadcast, so receivers get EXPANDED first and then
              // SAVED or ERROR.
              if (savePlaylist) {
                savePlaylist(expandedPlaylist, filename);
              }
            } else if (!cancelled) {
              // This runs when no playlist was built. The !cancelled guard keeps it from following
              // the CANCELLED_EXPANDING broadcast already sent above.
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistID);
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // SAVING is set even before the filename is checked, and savePlaylist sets it again when
        // it goes ahead.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever lastPlaylist holds. When it is null, the result is ERROR_SAVING.
        savePlaylist(lastPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a job already running sees the
    // flag. The flag is an instance field and lasts until this instance is destroyed.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // The field is volatile, so the worker's next check sees it.
      this.cancelled = true;
      if (playlistLoader != null) {
        // Unlike onDestroy, this marks the loader cancelled whatever its state, including during a
        // save.
        playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // stopSelf with no start ID asks the service to stop even while requests are still queued;
      // onDestroy follows.
      stopSelf();
    }
    // CANCEL is still passed to super, so it is also queued and reaches onHandleIntent, where it
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
