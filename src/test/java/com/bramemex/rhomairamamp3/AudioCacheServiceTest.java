/*
 * Drives AudioCacheService as the screens do, through start intents and direct calls on the bound
 * instance. LocalWeb serves the audio and AndroidSystem delivers the starts and the looper work. A
 * local receiver appends each broadcast to heard, and the tests wait with system.until because
 * downloads and saves finish off the test thread. Each test gets a newly created service from
 * start(). tearDown destroys it and clears the static cache-map registry for both map files, so no
 * test sees another's state.
 */
package com.bramemex.rhomairamamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService as the screens use it: bound, or started with its DOWNLOAD and DELETE intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Actions, broadcasts and extras are these prefixes plus a name.
   */
  private static final String ACTION = "com.bramemex.rhomairamamp3.AudioCache.action.";
  private static final String BROADCAST = "com.bramemex.rhomairamamp3.AudioCache.broadcast.";
  private static final String EXTRA = "com.bramemex.rhomairamamp3.extra.";
  /**
   * setUp serves only TRACK; one test serves OTHER as HTML, and EARLY is never fetched, only given
   * a status.
   */
  private static final String TRACK = "http://example.com/audio/470733.mp3";
  private static final String OTHER = "http://example.com/audio/470824.mp3";
  private static final String EARLY = "http://example.com/audio/470765.mp3";
  /**
   * SHARED is the cache map file in use; OLD is a screen's own map file that gets merged into it.
   */
  private static final String SHARED = "audio_cache.dat";
  private static final String OLD = "Audio470733_cache.dat";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * A copy-on-write list lets heard() walk the broadcasts while the receiver appends to it.
   */
  private final List<Intent> heard = new CopyOnWriteArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      heard.add(intent);
    }
  };
  private LocalWeb web;
  private AndroidSystem system;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    web = new LocalWeb();
    // A 20000-byte body, the length the download test expects in the file and in the progress
    // extras.
    web.serve("/audio/470733.mp3", "audio/mpeg", new byte[20000]);
    IntentFilter filter = new IntentFilter("com.bramemex.rhomairamamp3.FileDownloader.broadcast.PROGRESS");
    for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
      filter.addAction(BROADCAST + action);
    }
    // With the default category in the filter, broadcasts that carry that category still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    start();
  }

  @After
  public void tearDown() {
    cache.onDestroy();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    // The registry is static and outlives the service instance, so both entries are cleared
    // between tests.
    AudioCacheService.registerCacheMap(SHARED, null);
    AudioCacheService.registerCacheMap(OLD, null);
    web.close();
  }

  /**
   * A new AndroidSystem keeps its own controllers, so this binds a newly created service.
   */
  private void start() {
    system = new AndroidSystem();
    cache = system.bindable(AudioCacheService.class);
  }

  /** The last broadcast heard with the action (and file name, unless null). */
  private Intent heard(String action, String file) {
    // Later matches replace earlier ones, so the newest broadcast wins; a null file matches any
    // FILENAME.
    Intent last = null;
    for (Intent intent : heard) {
      if (intent.getAction().endsWith(action)
          && (file == null || file.equals(intent.getStringExtra(EXTRA + "FILENAME")))) {
        last = intent;
      }
    }
    return last;
  }

  private void send(String action, boolean autoplay) {
    Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class)
        .putExtra(EXTRA + "FROM_URI", TRACK).putExtra(EXTRA + "AUTOPLAY", autoplay);
    // The test expects this pending broadcast, with action play, to be sent once an autoplay
    // download finishes.
    app.startService(intent.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(
        app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));
  }

  @Test
  public void downloadIsKeptAnsweredFromTheCacheAndDeletedOffline() {
    app.startService(new Intent(app, AudioCacheService.class));
    send("DOWNLOAD", true);
    assertTrue(system.until(() -> heard("DOWNLOADED", null) != null));
    File file = new File(cache.getCachePath(TRACK));
    assertEquals(20000, file.length());
    assertTrue(cache.getCacheItem(TRACK).downloaded);
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(TRACK).status);
    assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    Intent progress = heard("PROGRESS", null);
    assertEquals(20000, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
    assertEquals(20000, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));

    send("DOWNLOAD", false);
    assertTrue(system.until(() -> heard("ALREADY_IN_CACHE", null) != null));
    // The second request is answered from the cache: the server saw only one fetch.
    assertEquals(1, web.hits("/audio/470733.mp3"));
    assertTrue(shadowOf(cache).isForegroundStopped());

    // With no active network, deleting the local copy must still succeed.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    send("DELETE", false);
    assertTrue(system.until(() -> heard("DELETED", null) != null));
    assertFalse(file.exists());
    assertFalse(cache.getCacheItem(TRACK).downloaded);
  }

  @Test
  public void anHtmlAnswerIsRefusedAndLeavesNoFile() {
    web.serve("/audio/470824.mp3", "text/html", "<html>Moved</html>".getBytes());
    cache.downloadFile(OTHER);
    assertTrue(system.until(() -> heard("ERROR", null) != null));
    Intent error = heard("ERROR", null);
    assertEquals(OTHER, error.getStringExtra(EXTRA + "FILE"));
    assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(OTHER).status);
    assertFalse(new File(cache.getCachePath(OTHER)).exists());
  }

  @Test
  public void cacheMapSurvivesRestartAndTakesInAnOldScreenFile() throws Exception {
    // A status set while OLD is current goes into OLD; switching to SHARED saves OLD first, heard
    // as SAVED with FILENAME OLD.
    cache.setCurrentFile(OLD);
    cache.setItemStatus(OTHER, CacheItem.CacheStatus.QUEUED);
    cache.setCurrentFile(SHARED);
    assertTrue(system.until(() -> heard("SAVED", OLD) != null));
    cache.downloadFile(TRACK);
    assertTrue(system.until(() -> heard("SAVED", SHARED) != null));

    // The process ends: the service goes and the registry with it.
    cache.onDestroy();
    AudioCacheService.registerCacheMap(SHARED, null);
    AudioCacheService.registerCacheMap(OLD, null);
    heard.clear();
    start();
    // A state set before any file is current is kept when the file loads.
    cache.setItemStatus(EARLY, CacheItem.CacheStatus.QUEUED);
    cache.setCurrentFile(SHARED);
    // Merges OLD's entries, among them OTHER as QUEUED, into SHARED and deletes OLD's file; the
    // wait covers both.
    cache.requestMergeAndDelete(OLD);
    assertTrue(system.until(() -> cache.hasEntry(OTHER) && !app.getFileStreamPath(OLD).exists()));
    assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem(EARLY).status);
    assertTrue(cache.getCacheItem(TRACK).downloaded);
    assertTrue(new File(cache.getCachePath(TRACK)).exists());
    assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem(OTHER).status);

    // SAVE_CACHE writes the map; reading the file back shows that the merged status was stored.
    app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
    assertTrue(system.until(() -> heard("SAVED", SHARED) != null));
    assertEquals(CacheItem.CacheStatus.QUEUED, AudioCacheMap.read(app, SHARED).getStatus(OTHER));
  }
}
