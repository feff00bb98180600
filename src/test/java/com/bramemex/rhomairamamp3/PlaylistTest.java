/*
 * Builds one screen's four-track playlist from its resource arrays and steps its cursor under each
 * repeat and shuffle mode. It then checks the comparison and lookup helpers on the shuffled
 * playlist against a fresh sequential one. Two more tests drive that screen's playlist manager
 * through PlaylistManagerTest.Run, with LocalWeb standing in for the web. One cancels an expansion
 * while a slow feed is downloading, and the other expands with no feed served.
 */
package com.bramemex.rhomairamamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cursor of a screen's playlist under the repeat and shuffle modes, and the expansion of a
 * podcast entry when it is cancelled or its feed can't be had.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  private static Playlist album() {
    // Same folder path and id as the seed that PlaylistManagerTest uses for this screen; the
    // shuffle and repeat modes are left to the builder, and the first steps below run with repeat
    // off.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
    builder.path = "Audio470733/playlist_898883_657132_470733";
    builder.id = "com.bramemex.rhomairamamp3.Audio470733";
    return builder.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio470733_track_files,
        R.array.Audio470733_track_titles, R.array.Audio470733_track_descriptions,
        R.array.Audio470733_track_types).build();
  }

  @Test
  public void advancesUnderEachRepeatAndShuffleMode() {
    Playlist p = album();
    assertEquals(4, p.size());
    // -1 stands for no current track.
    assertEquals(-1, p.getCurrentIndex());
    // Repeat off: on from none to the last track, then none; previous stays at the first.
    for (int expected : new int[] {0, 1, 2, 3, -1}) {
      p.next(Playlist.TrackAdvance.END_OF_TRACK);
      assertEquals(expected, p.getCurrentIndex());
    }
    p.setCurrentIndex(0);
    p.previous();
    assertEquals(0, p.getCurrentIndex());

    // With repeat all, previous from the first track wraps to the last (3), and next from the last
    // wraps back to the first (0).
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    p.previous();
    assertEquals(3, p.getCurrentIndex());
    p.next(Playlist.TrackAdvance.END_OF_TRACK);
    assertEquals(0, p.getCurrentIndex());

    // Repeat one replays the track at its end; the user still moves on.
    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    p.next(Playlist.TrackAdvance.END_OF_TRACK);
    assertEquals(0, p.getCurrentIndex());
    p.next(Playlist.TrackAdvance.MANUAL);
    assertEquals(1, p.getCurrentIndex());

    // Shuffle: every track once, starting from the current one, then none.
    p.repeatMode = Playlist.RepeatMode.OFF;
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // The manual next has left the cursor at 1, and shuffling keeps the current track first, which
    // is why the first played index must be 1.
    p.shuffle();
    List<Integer> played = new ArrayList<>();
    // Each turn records the current index and then advances as a track ending would; the loop
    // stops once the cursor falls to -1 after the fourth track.
    for (int i = p.getCurrentIndex(); i != -1; i = p.getCurrentIndex()) {
      played.add(i);
      p.next(Playlist.TrackAdvance.END_OF_TRACK);
    }
    assertEquals(1, (int) played.get(0));
    assertEquals(4, new HashSet<>(played).size());
    assertEquals(4, played.size());
    p.setCurrentIndex(played.get(3));
    // In shuffle mode previous follows the shuffled order: from the fourth played track back to
    // the third.
    p.previous();
    assertEquals(played.get(2), (Integer) p.getCurrentIndex());

    Playlist sequential = album();
    // Same tracks as the sequential album but in another order, so isSameAs holds while
    // hasSameOrder and isEqualTo do not.
    assertTrue(sequential.isSameAs(p));
    assertFalse(sequential.hasSameOrder(p));
    assertFalse(sequential.isEqualTo(p));
    assertEquals(2, sequential.indexOfUri("03.mp3"));
    assertEquals(3, sequential.indexOf(p.getItem(3)));
  }

  @Test
  public void cancelDuringExpandEndsAsCancelled() throws Exception {
    try (LocalWeb web = new LocalWeb()) {
      // The padded feed is about 150 KB, sent in 1024-byte chunks with 200 ms after each. That is
      // about 147 chunks, close to half a minute, which leaves time to cancel mid-download.
      web.serve("/podcast/470010.xml", "application/rss+xml", PlaylistManagerTest.feed("470010", 150000))
          .delayMillis = 200;
      PlaylistManagerTest.Run run = new PlaylistManagerTest.Run("470010");
      run.seed();
      Playlist seed = run.current();
      run.app.startService(run.expandIntent());
      // Waiting for the first request makes sure the manager is already fetching the feed when
      // CANCEL goes out.
      assertTrue(run.system.until(() -> web.hits("/podcast/470010.xml") > 0));
      // send clears the received list, so only broadcasts that come after CANCEL are searched.
      Intent error = run.send(new Intent(run.prefix + "action.CANCEL", null, run.app, run.manager),
          "ERROR");
      assertEquals("CANCELLED_EXPANDING", error.getStringExtra(PlaylistManagerTest.Run.EXTRA + "STATUS"));
      assertNull(run.find(run.prefix + "broadcast.PLAYLIST_EXPANDED"));
      // A cancelled expansion sends no PLAYLIST_EXPANDED and leaves the very seed object as the
      // static playlist.
      assertSame(seed, run.current());
    }
  }

  @Test
  public void unreachableFeedEndsAsExpandError() throws Exception {
    // No page is served here, so the manager's request for the feed gets a 404.
    try (LocalWeb web = new LocalWeb()) {
      PlaylistManagerTest.Run run = new PlaylistManagerTest.Run("470930");
      run.seed();
      Intent error = run.send(run.expandIntent(), "ERROR");
      assertEquals("ERROR_EXPANDING", error.getStringExtra(PlaylistManagerTest.Run.EXTRA + "STATUS"));
      // Exactly one request: the manager does not ask for the feed again after the failure.
      assertEquals(1, web.hits("/podcast/470930.xml"));
      // Saving after expanding was asked for, yet no file is written when expansion fails.
      assertFalse(run.app.getFileStreamPath(run.fileName()).exists());
    }
  }
}
