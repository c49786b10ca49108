/*
 * Robolectric tests of the cache's download, save and load workers, run against a loopback
 * HttpServer. Host binds the service and records the six listed broadcasts, and open() has host
 * run the loader that openCache starts. A first open of an unknown file ends in ERROR. Downloads
 * stream into the cache directory, update the notification and save the open cache when they
 * finish. SAVE_CACHE and LOAD_CACHE round-trip the map, a download that finishes after its cache
 * was closed is written into that cache's file, and the loader can fold another file in and then
 * delete it.
 */
package com.bridedex.elking;

import static com.bridedex.elking.AudioCacheServiceTest.BROADCAST;
import static com.bridedex.elking.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.bridedex.elking.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {

  /**
   * These six actions are the only ones the tests await or check with received.
   */
  private final Host host = new Host(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
      BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "SAVED",
      BROADCAST + "LOADED");

  /**
   * The Accept header of each request in arrival order; only the first is checked.
   */
  private final List<String> acceptHeaders = new ArrayList<>();

  private HttpServer server;

  private String base;

  private AudioCacheService service;

  /** Serves "audio of <path>" as audio/mpeg; /page is an HTML page and /missing answers 404. */
  @Before
  public void setUp() throws IOException {
    // Port 0 lets the system pick a free port, and base is then built from the port actually
    // bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
      exchange.getResponseHeaders().set("Content-Type",
          path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
      // The body's length is passed to sendResponseHeaders, so responses carry a fixed
      // Content-Length.
      byte[] body = ("audio of " + path).getBytes("UTF-8");
      // Even /missing gets an audio body, so the ERROR the test expects for it can only come from
      // the 404 status.
      exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    service = host.bind(AudioCacheService.class);
  }

  @After
  public void tearDown() {
    host.stop();
    // stop(0) closes the server at once, without waiting for exchanges still in progress.
    server.stop(0);
  }

  private Intent action(String name) {
    return new Intent("com.bridedex.elking.AudioCache.action." + name)
        .setClass(host.app, AudioCacheService.class);
  }

  private Intent download(String uri) {
    return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
  }

  private static IntentFilter progressFilter() {
    // An intent that carries categories matches only filters that list all of them, so the default
    // category is added here.
    IntentFilter filter = new IntentFilter("com.bridedex.elking.FileDownloader.broadcast.PROGRESS");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    return filter;
  }

  /** Opens the cache file through the bound service and runs its loader. */
  private void open(String fileName) {
    service.openCache(fileName, false);
    host.runStarted();
  }

  @Test
  public void downloadsLandInTheCacheAndTheOpenCacheIsSaved() throws IOException {
    open("downloads");
    host.await(BROADCAST + "ERROR"); // no such file yet
    final NotificationManager notifications =
        (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    final List<String> progressTexts = new ArrayList<>();
    // On each progress broadcast the receiver records the download notification's current text, so
    // the test can later check that each file's name appeared.
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Notification notification =
            shadowOf(notifications).getNotification(R.id.audio_download_notification);
        progressTexts.add(
            String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
      }
    }, progressFilter());
    String one = base + "/one.mp3";
    String two = base + "/two.mp3";

    // Both downloads are started in one call. The events built below list every broadcast host
    // recorded, as the action followed by FROM_URI.
    host.start(download(one), download(two));

    List<String> events = new ArrayList<>();
    for (Intent intent : host.broadcasts) {
      events.add(intent.getAction() + " " + intent.getStringExtra(EXTRA + "FROM_URI"));
    }
    for (String uri : new String[] {one, two}) {
      File file = new File(service.getFilePath(uri));
      assertEquals(service.getCacheDirectory(), file.getParent());
      // The expected bytes are "audio of /" plus the last path segment, so .../one.mp3 must
      // contain "audio of /one.mp3".
      assertArrayEquals(("audio of /" + uri.substring(uri.lastIndexOf('/') + 1)).getBytes("UTF-8"),
          Files.readAllBytes(file.toPath()));
      // For each URI, DOWNLOADING must appear before DOWNLOADED in the recorded order.
      int downloading = events.indexOf(BROADCAST + "DOWNLOADING " + uri);
      assertTrue(downloading >= 0);
      assertTrue(events.indexOf(BROADCAST + "DOWNLOADED " + uri) > downloading);
      assertEquals(Status.DOWNLOADED, service.getCacheItem(uri).status);
      assertTrue(service.hasFile(uri));
      assertTrue(progressTexts.contains(file.getName()));
    }
    assertEquals("audio/*", acceptHeaders.get(0));
    assertEquals("downloads", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

    // A URI that is already downloaded answers ALREADY_IN_CACHE and takes the service out of the
    // foreground. With storage removed, a new download also leaves the service out of the
    // foreground.
    host.start(download(one));
    assertEquals(one, host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
    assertTrue(shadowOf(service).isForegroundStopped());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    host.start(download(base + "/three.mp3"));
    assertTrue(shadowOf(service).isForegroundStopped());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

    // An HTML content type and a 404 both end in an ERROR broadcast, an ERROR status and no file
    // at the item's path.
    for (String uri : new String[] {base + "/page", base + "/missing"}) {
      host.start(download(uri));
      host.await(BROADCAST + "ERROR");
      assertEquals(Status.ERROR, service.getCacheItem(uri).status);
      assertFalse(new File(service.getFilePath(uri)).exists());
    }
  }

  @Test
  public void savedCacheLoadsBack() {
    // The item k is marked as a downloaded file, so it can be recognised after the saved map is
    // loaded back.
    service.setItemStatus("k", Status.DOWNLOADED);
    service.setItemFlag("k", true);
    host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
    assertEquals("saved", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(host.app.getFileStreamPath("saved").exists());

    // Saving again with ONLY_IF_CHANGED, with nothing changed since the last save, sends no SAVED
    // broadcast.
    host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
        .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    assertFalse(host.received(BROADCAST + "SAVED"));

    // The static registry entry for this name is set to null before opening; the open is then
    // expected to load the saved file and broadcast LOADED.
    AudioCacheService.registerCacheMap("saved", null);
    open("saved");
    assertEquals("saved", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(service.hasFile("k"));
    assertEquals(Status.DOWNLOADED, service.getCacheItem("k").status);

    // LOAD_CACHE reloads the open file. Both k from disk and the unsaved new item remain, so
    // loading merges into the map rather than replacing it.
    service.setItemStatus("new", Status.QUEUED);
    host.start(action("LOAD_CACHE"));
    assertEquals("saved", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(service.hasFile("k"));
    assertTrue(service.isTracked("new"));

    // A name that was never saved ends in ERROR, like the first open of a new file.
    open("never-saved");
    host.await(BROADCAST + "ERROR");
  }

  @Test
  public void downloadForACacheNoLongerOpenIsRecordedInItsFile() {
    open("first");
    host.await(BROADCAST + "ERROR");
    String uri = base + "/late.mp3";
    // Both downloads are requested while first is open, and then second is opened. The finished
    // download is absent from the open map but appears in first's file once that file is reopened.
    // After both downloads end, the service has left the foreground.
    service.download(uri, false, false, null);
    service.download(base + "/missing", false, false, null);
    open("second");

    Intent downloaded = host.await(BROADCAST + "DOWNLOADED");
    assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
    assertFalse(service.isTracked(uri));
    assertTrue(shadowOf(service).isForegroundStopped());

    AudioCacheService.registerCacheMap("first", null);
    open("first");
    host.await(BROADCAST + "LOADED");
    assertTrue(service.hasFile(uri));
    assertEquals(Status.DOWNLOADED, service.getCacheItem(uri).status);
  }

  @Test
  public void loaderWithMergeAndDeleteFoldsAnotherCacheFileIn() {
    // old exists only in the file other; opening current afterwards starts a map without it.
    service.setItemStatus("old", Status.READY);
    host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "other"));
    host.await(BROADCAST + "SAVED");
    open("current");
    host.await(BROADCAST + "ERROR"); // a new cache file, without "old"
    service.setItemStatus("new", Status.QUEUED);

    // Starts the loader directly, naming another file and MERGE_AND_DELETE. Its items join the
    // open map alongside new, and then that file is removed.
    host.start(new Intent(host.app, AudioCacheLoader.class)
        .putExtra(EXTRA + "FILENAME", "other")
        .putExtra(EXTRA + "MERGE_AND_DELETE", true));

    assertEquals("other", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(service.isTracked("old"));
    assertTrue(service.isTracked("new"));
    // The deletion is polled instead of asserted at once, since it is not assumed to have happened
    // when LOADED arrives.
    host.until(() -> !host.app.getFileStreamPath("other").exists(), "the merged file's deletion");
  }
}
