/*
 * Runs each album screen's playlist manager service through the intents its screen sends and
 * checks the broadcasts it answers with. Run turns a screen number into the manager class, its
 * action and broadcast prefix, its resource arrays and its saved file name, and it records each
 * broadcast of the five names it listens for. The test seeds the manager's static playlist, sends
 * EXPAND with saving on and waits for both the expanded and the saved broadcast. It then clears
 * the static playlist and sends LOAD three times: while the file is fresh, after backdating it
 * past the maximum age, and after deleting it. LocalWeb serves the screen's podcast feed, so a
 * podcast entry expands into that feed's two audio episodes.
 */
package com.bramemex.rhomairamamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each screen's playlist manager, started with the intents its screen sends: EXPAND (and the save
 * after it), then LOAD of the saved file while fresh, once stale and once missing.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Each number becomes one run, named Audio followed by the number; the same number must name a
   * manager class and the track arrays that Run looks up.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
  public static List<Object[]> screens() {
    List<Object[]> screens = new ArrayList<>();
    for (String n : new String[] {"470010", "470733", "470756", "470765", "470770", "470777",
        "470809", "470824", "470837", "470854", "470863", "470878", "470919", "470922", "470930",
        "470935", "470943", "486120", "486503"}) {
      // The single element of each array is passed to the constructor as the screen number.
      screens.add(new Object[] {n});
    }
    return screens;
  }

  private final String screen;

  public PlaylistManagerTest(String screen) {
    this.screen = screen;
  }

  @Test
  public void expandsSavesAndLoadsBackFreshStaleOrMissing() throws Exception {
    try (LocalWeb web = new LocalWeb()) {
      // Padding 0 gives the plain feed; where the screen's arrays hold a podcast entry,
      // expectedUris counts on that entry being replaced by this feed's two episodes.
      web.serve("/podcast/" + screen + ".xml", "application/rss+xml", feed(screen, 0));
      Run run = new Run(screen);
      Playlist.PlaylistBuilder seed = run.seed();
      // The expanded broadcast is awaited first; await searches the same received list without
      // clearing it, so a saved broadcast that has already arrived is still found.
      Intent expanded = run.send(run.expandIntent(), "PLAYLIST_EXPANDED");
      run.await("PLAYLIST_SAVED");
      Playlist playlist = run.current();
      // The expanded playlist must carry the seed's id back in the broadcast, and keep the seed's
      // folder path and repeat mode.
      assertEquals(seed.id, expanded.getStringExtra(Run.EXTRA + "PLAYLIST_ID"));
      assertEquals(seed.path, playlist.folder);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
      // Order matters: each entry that is not a podcast keeps its file string in place, and each
      // podcast entry becomes episode 1 then episode 2; the feed's item without an enclosure adds
      // nothing.
      assertEquals(run.expectedUris(), uris(playlist));

      // Clearing the static playlist first means the LOADED check reads what came from the file,
      // not the expanded playlist left in memory.
      run.setCurrent(null);
      // 86400000 ms is one day, so the file written moments ago counts as fresh.
      run.send(run.loadIntent(86400000L), "PLAYLIST_LOADED");
      Playlist loaded = run.current();
      // The loaded playlist is compared with the saved one by the playlist's own order and
      // sameness checks, and then by folder and first title, so fields beyond the URIs must
      // survive the file too.
      assertTrue(loaded.hasSameOrder(playlist));
      assertTrue(loaded.isSameAs(playlist));
      assertEquals(playlist.folder, loaded.folder);
      assertEquals(playlist.getItem(0).title, loaded.getItem(0).title);

      File file = run.app.getFileStreamPath(run.fileName());
      // Backdating by two days makes the file older than the one-day maximum, so LOAD answers
      // NOT_LOADED with status STALE instead of a playlist.
      assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
      assertEquals("STALE", run.send(run.loadIntent(86400000L), "PLAYLIST_NOT_LOADED")
          .getStringExtra(Run.EXTRA + "STATUS"));
      // With the file deleted, the status is NOT_FOUND, which tells a missing file apart from a
      // stale one.
      assertTrue(file.delete());
      assertEquals("NOT_FOUND", run.send(run.loadIntent(0), "PLAYLIST_NOT_LOADED")
          .getStringExtra(Run.EXTRA + "STATUS"));
    }
  }

  /**
   * Collects the URIs in playlist order, for an ordered comparison with expectedUris.
   */
  static List<String> uris(Playlist playlist) {
    List<String> uris = new ArrayList<>();
    for (int i = 0; i < playlist.size(); i++) {
      uris.add(playlist.getUri(i));
    }
    return uris;
  }

  /** An RSS feed with two episodes and an item without audio, padded to the given length. */
  static byte[] feed(String screen, int padding) {
    // Each empty item is seven characters, so padding/7 of them make up the padding. For example,
    // padding 150000 gives 21428 items, or 149996 characters, ahead of the episodes. The episodes
    // therefore come only near the end of a long download.
    return ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Podcast " + screen
        + "</title>" + "<item/>".repeat(padding / 7) + episode(screen, 1) + episode(screen, 2)
        + "<item><title>Notes</title><description>No audio</description></item>"
        + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
  }

  private static String episode(String screen, int n) {
    // The description is CDATA holding an HTML tag, and the enclosure URL is the one the expanded
    // playlist must list for this episode.
    return "<item><title>Episode " + n + "</title><description><![CDATA[Episode <b>" + n
        + "</b>]]></description><enclosure url=\"" + episodeUri(screen, n)
        + "\" type=\"audio/mpeg\" length=\"1\"/></item>";
  }

  static String episodeUri(String screen, int n) {
    // Must match the enclosure URLs in the feed, since expectedUris compares the expanded playlist
    // against these.
    return "http://example.com/podcast/" + screen + "/" + n + ".mp3";
  }

  /** Drives one screen's manager as the screen does, and keeps the broadcasts it sends. */
  static final class Run {
    /**
     * Extra keys share this one prefix on every screen, while actions and broadcasts use the
     * screen's own prefix.
     */
    static final String EXTRA = "com.bramemex.rhomairamamp3.PlaylistManager.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Polled by await until a wanted broadcast arrives.
     */
    final AndroidSystem system = new AndroidSystem();
    /**
     * Filled by the receiver as broadcasts arrive and emptied by send; find walks a copy, so a
     * broadcast added during a search cannot disturb the loop.
     */
    final List<Intent> received = new ArrayList<>();
    final String screen;
    final String prefix;
    final Class<?> manager;

    Run(String screen) throws Exception {
      this.screen = screen;
      prefix = "com.bramemex.rhomairamamp3.Audio" + screen + ".PlaylistManager.";
      // The class is looked up by name, so a screen number with no matching manager class fails
      // here with ClassNotFoundException.
      manager = Class.forName("com.bramemex.rhomairamamp3.Audio" + screen + "_PlaylistManager");
      IntentFilter filter = new IntentFilter();
      for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
          "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
        filter.addAction(prefix + "broadcast." + name);
      }
      // The filter also lists the default category; an intent that carries categories matches only
      // when the filter holds each of them.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          received.add(intent);
        }
      }, filter);
    }

    /** The screen's seed, handed to the manager as expandPlaylist does. */
    Playlist.PlaylistBuilder seed() throws Exception {
      // Same settings as the screen's seed: automatic load, sequential order, repeat all, and the
      // folder path and id that the test later expects back. The seed is made the manager's
      // current playlist before EXPAND is sent.
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
      builder.path = "Audio" + screen + "/playlist_898883_657132_" + screen;
      builder.id = "com.bramemex.rhomairamamp3.Audio" + screen;
      builder.loadMode = Playlist.LoadMode.AUTOMATIC;
      builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      setCurrent(builder.build());
      return builder;
    }

    String fileName() {
      // EXPAND and LOAD both name this file, so LOAD reads what EXPAND saved; getFileStreamPath
      // finds it in the app's private files directory.
      return "Audio" + screen + "_playlist.json";
    }

    int array(String kind) {
      // Looks the array up by its name; getIdentifier gives 0 when the screen has no such array.
      return app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array",
          app.getPackageName());
    }

    Intent expandIntent() {
      Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
      intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
      intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
      intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
      intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
      intent.putExtra(EXTRA + "FILENAME", fileName());
      // With this flag the manager saves after expanding, which is what makes it send
      // PLAYLIST_SAVED.
      intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
      return intent;
    }

    Intent loadIntent(long maxAge) {
      Intent intent = new Intent(prefix + "action.LOAD", null, app, manager);
      intent.putExtra(EXTRA + "FILENAME", fileName());
      intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
      return intent;
    }

    /** The screen's entries, each podcast feed replaced by its two episodes. */
    List<String> expectedUris() {
      String[] files = app.getResources().getStringArray(array("files"));
      String[] types = app.getResources().getStringArray(array("types"));
      List<String> uris = new ArrayList<>();
      for (int i = 0; i < files.length; i++) {
        // Only entries typed "podcast" in the types array are replaced, each by both episodes of
        // feed(); every other entry keeps its file string as its URI.
        if ("podcast".equals(types[i])) {
          uris.add(episodeUri(screen, 1));
          uris.add(episodeUri(screen, 2));
        } else {
          uris.add(files[i]);
        }
      }
      return uris;
    }

    /** Starts the manager with the intent and gives the first broadcast of that name after it. */
    Intent send(Intent intent, String broadcast) {
      // Clearing first means await only sees broadcasts caused by this intent, not ones left over
      // from an earlier step.
      received.clear();
      app.startService(intent);
      return await(broadcast);
    }

    Intent await(String broadcast) {
      String action = prefix + "broadcast." + broadcast;
      // The wait also stops on ERROR, so a failing manager ends it early; the result of until is
      // not checked, and the lookups below decide the outcome.
      system.until(() -> find(action) != null || find(prefix + "broadcast.ERROR") != null);
      Intent found = find(action);
      if (found == null) {
        Intent error = find(prefix + "broadcast.ERROR");
        // The message names the ERROR status when one came, or "nothing" when the wait ran out
        // with neither broadcast.
        throw new AssertionError(broadcast + " expected, got "
            + (error == null ? "nothing" : "ERROR " + error.getStringExtra(EXTRA + "STATUS")));
      }
      return found;
    }

    Intent find(String action) {
      for (Intent intent : new ArrayList<>(received)) {
        if (action.equals(intent.getAction())) {
          return intent;
        }
      }
      return null;
    }

    /** The manager's static playlist, through its own getter and setter. */
    Playlist current() throws Exception {
      // Invoked with a null receiver because the accessor is static.
      return (Playlist) staticMethod("get", 0).invoke(null);
    }

    void setCurrent(Playlist playlist) throws Exception {
      staticMethod("set", 1).invoke(null, playlist);
    }

    private Method staticMethod(String verb, int arguments) {
      for (Method method : manager.getDeclaredMethods()) {
        // Accepts either a Current or a Loaded playlist accessor with the given number of
        // parameters; the first declared method that matches wins, and setAccessible lets a
        // private one be called.
        if (method.getName().matches(verb + "(Current|Loaded)Playlist")
            && method.getParameterCount() == arguments) {
          method.setAccessible(true);
          return method;
        }
      }
      throw new AssertionError(verb + " playlist in " + manager);
    }
  }
}
