/*
 * Robolectric tests of AudioCacheService, bound through Host, which is also given the
 * STATUS_CHANGE and DELETED actions to collect. Each test starts with storage mounted. One test
 * drives the bound client's item map and checks the order of status broadcasts. One checks that
 * DELETE acts only while storage is mounted and leaves the item tracked as READY. One fills the
 * map to its capacity and checks that the least recently used item is evicted together with its
 * file.
 */
package com.bridedex.elking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.bridedex.elking.CacheItem.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * Prefix of the cache's broadcast actions; the tests append names such as STATUS_CHANGE and
   * DELETED.
   */
  static final String BROADCAST = "com.bridedex.elking.AudioCache.broadcast.";

  /**
   * Prefix of intent extra keys; AudioCacheWorkersTest also imports it and the broadcast prefix
   * statically.
   */
  static final String EXTRA = "com.bridedex.elking.extra.";

  private final Host host = new Host(BROADCAST + "STATUS_CHANGE", BROADCAST + "DELETED");

  @After
  public void tearDown() {
    // Stops what host started or bound, once after each test, so no service carries over into the
    // next test.
    host.stop();
  }

  private AudioCacheService service;

  @Before
  public void setUp() {
    // Mounted before binding; the delete test switches storage off and back on itself.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    service = host.bind(AudioCacheService.class);
  }

  private static File createFile(String path) throws IOException {
    File file = new File(path);
    // Parent directories are created first because the cache directory may not exist yet; the file
    // stays empty, since only its presence is checked.
    file.getParentFile().mkdirs();
    new FileOutputStream(file).close();
    return file;
  }

  /**
   * Explicit intent for the service's DELETE action, with the key passed as FROM_URI.
   */
  private Intent delete(String key) {
    return new Intent("com.bridedex.elking.AudioCache.action.DELETE")
        .setClass(host.app, AudioCacheService.class)
        .putExtra(EXTRA + "FROM_URI", key);
  }

  @Test
  public void boundClientAnswersFromTheMapAndBroadcastsStatusChanges() {
    // Typed as the AudioCacheController interface, so the calls go through the API a bound client
    // sees.
    AudioCacheController cache = service;
    cache.setItemStatus("a", Status.QUEUED);
    cache.setItemProgress("a", 40);
    cache.setItemProgressAndStatus("b", 10, Status.DOWNLOADING);

    assertEquals(Status.QUEUED, cache.getCacheItem("a").status);
    assertEquals(40, cache.getCacheItem("a").progress);
    assertEquals(Status.DOWNLOADING, cache.getCacheItem("b").status);
    assertTrue(cache.isTracked("b"));
    assertFalse(cache.isTracked("c"));
    assertFalse(cache.hasFile("a"));
    // Distinct keys must map to distinct paths, and every path lies directly under the cache
    // directory.
    assertNotEquals(cache.getFilePath("a"), cache.getFilePath("b"));
    assertTrue(cache.getFilePath("a").startsWith(cache.getCacheDirectory() + "/"));
    assertEquals("", cache.getDownloadPath("a"));
    // The download is only requested here; the test checks that it is accepted and that a path in
    // the cache directory is assigned, not that it completes.
    assertTrue(cache.download("http://127.0.0.1:9/c.mp3", false, false, null));
    assertTrue(cache.getDownloadPath("http://127.0.0.1:9/c.mp3").startsWith(cache.getCacheDirectory()));

    // The first STATUS_CHANGE must name a with QUEUED and the second b with DOWNLOADING, so the
    // progress-only call for a is expected to send no status broadcast of its own.
    Intent first = host.await(BROADCAST + "STATUS_CHANGE");
    assertEquals("a", first.getStringExtra(EXTRA + "FILE"));
    assertEquals("QUEUED", first.getStringExtra(EXTRA + "STATUS"));
    Intent second = host.await(BROADCAST + "STATUS_CHANGE");
    assertEquals("b", second.getStringExtra(EXTRA + "FILE"));
    assertEquals("DOWNLOADING", second.getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void deleteRemovesTheFileAndKeepsTheItemTracked() throws IOException {
    String key = "http://127.0.0.1:9/song.mp3";
    // With status DOWNLOADED and the flag set, hasFile reports the item as stored once its file
    // exists.
    service.setItemStatus(key, Status.DOWNLOADED);
    service.setItemFlag(key, true);
    File file = createFile(service.getFilePath(key));

    // With storage removed, DELETE leaves both the file and the item untouched.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    host.start(delete(key));
    assertTrue(file.exists());
    assertTrue(service.hasFile(key));

    // After storage is mounted again, the same intent deletes the file and broadcasts the key and
    // path. The item is reset to READY but stays in the map.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    host.start(delete(key));
    Intent deleted = host.await(BROADCAST + "DELETED");
    assertEquals(key, deleted.getStringExtra(EXTRA + "FROM_URI"));
    assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(file.exists());
    assertTrue(service.isTracked(key));
    assertFalse(service.hasFile(key));
    assertEquals(Status.READY, service.getCacheItem(key).status);
  }

  @Test
  public void mapPastItsCapacityDropsTheLeastRecentlyUsedItemAndItsFile() throws IOException {
    // Only k1 gets a real file, so the path in the eviction's DELETED broadcast can be checked
    // against it.
    File file = createFile(service.getFilePath("k1"));
    // Fills the map exactly to capacity with k0 up to k(n-1).
    for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
      service.setItemStatus("k" + i, Status.DOWNLOADED);
    }
    // k0 is used again, so k1 is the least recently used
    service.getCacheItem("k0");
    // This adds one item past capacity. For example, with a capacity of 3 the order after the read
    // is k1, k2, k0, so adding k3 evicts k1.
    service.setItemStatus("k" + AudioCacheService.defaultCacheSize(), Status.QUEUED);

    Intent deleted = host.await(BROADCAST + "DELETED");
    assertEquals("k1", deleted.getStringExtra(EXTRA + "FROM_URI"));
    assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(file.exists());
    assertFalse(service.isTracked("k1"));
    assertTrue(service.isTracked("k0"));
  }
}
