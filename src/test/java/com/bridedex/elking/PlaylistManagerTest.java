/*
 * Exercises PlaylistManager through Host: each test starts load, save, expand or cancel intents,
 * then reads the broadcast the service sends and the status kept in shared preferences. Only the
 * broadcasts named in the Host constructor are collected, and tearDown stops the host so services
 * and the receiver do not carry into the next test. The static last playlist and
 * AudioService.playlist are shared state that the tests set and check, and saveAndLoad brings the
 * fixture through a saved file so later requests start from a loaded playlist.
 */
package com.bridedex.elking;

import static com.bridedex.elking.PlaylistManager.ACTION_CANCEL;
import static com.bridedex.elking.PlaylistManager.ACTION_EXPAND;
import static com.bridedex.elking.PlaylistManager.ACTION_LOAD;
import static com.bridedex.elking.PlaylistManager.ACTION_SAVE;
import static com.bridedex.elking.PlaylistManager.BROADCAST_ERROR;
import static com.bridedex.elking.PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
import static com.bridedex.elking.PlaylistManager.BROADCAST_PLAYLIST_LOADED;
import static com.bridedex.elking.PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
import static com.bridedex.elking.PlaylistManager.BROADCAST_PLAYLIST_SAVED;
import static com.bridedex.elking.PlaylistManager.EXTRA_FILENAME;
import static com.bridedex.elking.PlaylistManager.EXTRA_PLAYLIST_ID;
import static com.bridedex.elking.PlaylistManager.PREF;
import static com.bridedex.elking.PlaylistManager.PREF_STATUS;
import static com.bridedex.elking.PlaylistManager.createExpandIntent;
import static com.bridedex.elking.PlaylistManager.createLoadIntent;
import static com.bridedex.elking.PlaylistManager.getLastPlaylist;
import static com.bridedex.elking.PlaylistManager.isExpanding;
import static com.bridedex.elking.PlaylistManager.isLoadingOrExpanding;
import static com.bridedex.elking.PlaylistManager.isSavingOrExpanding;
import static com.bridedex.elking.PlaylistManager.readStatus;
import static com.bridedex.elking.PlaylistManager.setLastPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Broadcasts carry the status as the name of a status, read here under its literal extra key.
   */
  private static final String EXTRA_STATUS = "com.bridedex.elking.PlaylistManager.extra.STATUS";

  private final Host host = new Host(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
      BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);

  @After
  public void tearDown() {
    host.stop();
  }

  /**
   * Fixture with two tracks and nonzero settings, so an expand that lost options, style, flags or
   * extras would fail the comparisons.
   */
  private static Playlist playlist() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Mix");
    expander.options = 3;
    expander.style = 2;
    expander.flags = 1;
    expander.extras = "shuffle";
    return expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
        new String[] {"first", "second"}, new String[] {"music", "speech"}).build();
  }

  /**
   * Renders one line per track as file|title|description|type, so the fixture's first track reads
   * a.mp3|A|first|music and playlists compare field by field.
   */
  private static String tracks(Playlist playlist) {
    StringBuilder text = new StringBuilder();
    for (Playlist.Track track : playlist.tracks) {
      text.append(track.file).append('|').append(track.title).append('|')
          .append(track.description).append('|').append(track.trackType).append('\n');
    }
    return text.toString();
  }

  private Intent intent(String action, String filename) {
    // The explicit component lets Host find the service class for the intent.
    return new Intent(action, null, host.app, PlaylistManager.class)
        .putExtra(EXTRA_FILENAME, filename);
  }

  private Intent expandIntent(String filename, boolean save) {
    // Passes the four string-array resource ids for files, titles, descriptions and track types,
    // plus the target file name and whether to save.
    return createExpandIntent(host.app, R.array.playlist_files, R.array.playlist_titles,
        R.array.playlist_descriptions, R.array.playlist_track_types, filename, save);
  }

  /** Saves the playlist under the name and loads it back, so that it is the last playlist. */
  private void saveAndLoad(String filename) {
    setLastPlaylist(playlist());
    host.start(intent(ACTION_SAVE, filename));
    assertEquals(filename, host.await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
    // Clearing the last playlist before loading makes the loaded broadcast and playlist id come
    // from the file.
    setLastPlaylist(null);
    host.start(createLoadIntent(host.app, filename));
    assertEquals("p1", host.await(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
  }

  private String statusOf(String broadcast) {
    return host.await(broadcast).getStringExtra(EXTRA_STATUS);
  }

  @Test
  public void savedPlaylistLoadsBackFreshUnlessMissingEmptyStaleOrNotAPlaylist()
      throws IOException {
    saveAndLoad("mix");
    assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
    assertEquals(tracks(playlist()), tracks(getLastPlaylist()));
    // A load is expected to hand the very same instance to AudioService.
    assertSame(getLastPlaylist(), AudioService.playlist);

    host.start(createLoadIntent(host.app, "none"));
    // A name with no file is reported as NOT_FOUND under the not-loaded broadcast.
    assertEquals("NOT_FOUND", statusOf(BROADCAST_PLAYLIST_NOT_LOADED));
    host.start(createLoadIntent(host.app, ""));
    // An empty name is reported under the error broadcast, unlike a missing file.
    assertEquals("ERROR_LOADING", statusOf(BROADCAST_ERROR));

    File file = host.app.getFileStreamPath("mix");
    // Backdates the file by two days, 2 × 86400000 ms.
    assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
    // A plain LOAD intent carries no max age and is expected to default to one day, so the
    // two-day-old file is STALE.
    host.start(intent(ACTION_LOAD, "mix")); // no max age: one day
    assertEquals("STALE", statusOf(BROADCAST_PLAYLIST_NOT_LOADED));

    // A file holding plain text fails to parse, which is reported as ERROR_LOADING but under the
    // not-loaded broadcast.
    try (FileOutputStream out = host.app.openFileOutput("junk", Context.MODE_PRIVATE)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    host.start(createLoadIntent(host.app, "junk"));
    assertEquals("ERROR_LOADING", statusOf(BROADCAST_PLAYLIST_NOT_LOADED));
  }

  @Test
  public void expandReplacesTheTracksKeepsTheSettingsAndSaves() {
    setLastPlaylist(null);
    // With no last playlist there is nothing to expand, so the request fails.
    host.start(expandIntent("expanded", false));
    assertEquals("ERROR_EXPANDING", statusOf(BROADCAST_ERROR));

    saveAndLoad("source");
    // A bare EXPAND intent lacks the array resource ids and fails in the same way.
    host.start(intent(ACTION_EXPAND, "expanded")); // no resource IDs
    assertEquals("ERROR_EXPANDING", statusOf(BROADCAST_ERROR));
    // save is true here, so the expanded playlist is also written under "expanded".
    host.start(expandIntent("expanded", true));
    assertEquals("p1", host.await(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
    Playlist expanded = getLastPlaylist();
    assertEquals("Mix", expanded.name);
    assertEquals(3, expanded.options);
    assertEquals(2, expanded.style);
    assertEquals(1, expanded.flags);
    assertEquals("shuffle", expanded.extras);
    Resources resources = host.app.getResources();
    String[] files = resources.getStringArray(R.array.playlist_files);
    String[] titles = resources.getStringArray(R.array.playlist_titles);
    String[] descriptions = resources.getStringArray(R.array.playlist_descriptions);
    String[] types = resources.getStringArray(R.array.playlist_track_types);
    // The test resource arrays hold two entries each; the loop matches every track to the same
    // index in each array.
    assertEquals(2, expanded.tracks.size());
    for (int i = 0; i < files.length; i++) {
      Playlist.Track track = expanded.tracks.get(i);
      assertEquals(files[i], track.file);
      assertEquals(titles[i], track.title);
      assertEquals(descriptions[i], track.description);
      assertEquals(types[i], track.trackType);
    }
    assertSame(expanded, AudioService.playlist);
    // The save requested by the expand reports the target file name.
    assertEquals("expanded", host.await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));

    // Reloading the written file shows it holds the same tracks as the expanded playlist.
    host.start(createLoadIntent(host.app, "expanded"));
    host.await(BROADCAST_PLAYLIST_LOADED);
    assertEquals(tracks(expanded), tracks(getLastPlaylist()));
  }

  /**
   * The load waits on a pipe in place of its file, so the CANCEL comes while it runs; the EXPAND
   * queued behind it runs while the service is cancelled.
   */
  @Test
  public void cancelEndsRunningRequestsAsCancelled() throws Exception {
    File pipe = host.app.getFileStreamPath("slow");
    pipe.getParentFile().mkdirs();
    // mkfifo makes a named pipe; opening it for reading blocks until a writer opens it, so the
    // load stays running while the next two commands queue.
    assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
    setLastPlaylist(playlist());
    // The service is built directly, so all three commands reach one instance before any finishes,
    // with start ids 1 to 3.
    ServiceController<PlaylistManager> manager =
        Robolectric.buildService(PlaylistManager.class).create();
    manager.withIntent(createLoadIntent(host.app, "slow")).startCommand(0, 1);
    // The expand, with an empty file name, queues behind the blocked load.
    manager.withIntent(expandIntent("", false)).startCommand(0, 2);
    manager.withIntent(intent(ACTION_CANCEL, null)).startCommand(0, 3);
    // Opening and closing the writing end releases the blocked read with no data.
    new FileOutputStream(pipe).close(); // the load reads an empty file

    // The running load ends as CANCELLED_LOADING and the queued expand as CANCELLED_EXPANDING, in
    // request order.
    assertEquals("CANCELLED_LOADING", statusOf(BROADCAST_ERROR));
    assertEquals("CANCELLED_EXPANDING", statusOf(BROADCAST_ERROR));
    // stopSelf reaching id 3 means the CANCEL request itself has been handled as well.
    host.until(() -> shadowOf(manager.get()).getStopSelfId() == 3, "the end of the requests");
    // Both errors were taken by await, so any remaining error broadcast would be a third one.
    assertFalse(host.received(BROADCAST_ERROR));
    // The stored status is the last cancellation written.
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(host.app));
  }

  @Test
  public void statusChecksAnswerFromTheStoredStatus() {
    String[] stored = {"EXPANDING", "LOADING", "SAVING", "SAVED"};
    // One row per stored status, with columns isExpanding, isLoadingOrExpanding and
    // isSavingOrExpanding; LOADING, for example, answers false, true, false.
    boolean[][] answers = {
        {true, true, true}, {false, true, false}, {false, false, true}, {false, false, false}};
    for (int i = 0; i < stored.length; i++) {
      host.app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
          .putString(PREF_STATUS, stored[i]).commit();
      assertEquals(stored[i], readStatus(host.app).name());
      assertEquals(answers[i][0], isExpanding(host.app));
      assertEquals(answers[i][1], isLoadingOrExpanding(host.app));
      assertEquals(answers[i][2], isSavingOrExpanding(host.app));
    }
  }
}
