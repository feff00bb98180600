/*
 * Tests AudioService by sending the start intents a screen sends, then checking its state, its
 * broadcasts and its foreground notification. setUp binds an AudioCacheService for one exact
 * intent and binds AudioService. It also records the player's local broadcasts in order and builds
 * the Audio470733 playlist from its resource arrays. play() and send() settle the system after
 * each start, so the service has finished responding when the asserts run. The download tests wait
 * with system.until instead, since their playlist is loaded through the playlist manager.
 */
package com.bramemex.rhomairamamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player's rules, driven by the intents that the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  /**
   * Player broadcasts and extras are these prefixes plus a name.
   */
  private static final String EXTRA = "com.bramemex.rhomairamamp3.extra.";
  private static final String BROADCAST = "com.bramemex.rhomairamamp3.broadcast.";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled by the receiver while settle idles the main looper, and read afterwards on the same
   * thread.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private AndroidSystem system;
  private AudioService service;
  private AudioCacheService cache;
  private Playlist playlist;

  @Before
  public void setUp() {
    system = new AndroidSystem();
    // This cache answers only a bindService call whose intent equals this one.
    cache = system.bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    service = system.bindable(AudioService.class);
    // Delivers whatever the two services started or posted while being created, so each test
    // begins with nothing pending.
    system.settle();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED",
        "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(BROADCAST + action);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    // Audio470733: three asset tracks and a remote one.
    playlist = album("470733", R.array.Audio470733_track_files, R.array.Audio470733_track_titles,
        R.array.Audio470733_track_descriptions, R.array.Audio470733_track_types);
  }

  @After
  public void tearDown() {
    cache.onDestroy();
  }

  /** An album screen's playlist, built as the screen builds it. */
  private Playlist album(String n, int files, int titles, int descriptions, int types) {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    // The id is the album screen's class name, which the notification test expects as the target
    // that reopens it.
    builder.id = "com.bramemex.rhomairamamp3.Audio" + n;
    // For 470733 this gives Audio470733/playlist_898883_657132_470733.
    builder.path = "Audio" + n + "/playlist_898883_657132_" + n;
    // fromResources reads the four parallel arrays: the file, title, description and type of each
    // track.
    return builder.fromResources(app, files, titles, descriptions, types).build();
  }

  /** As a screen plays a track: hands over its playlist, then sends the play action. */
  private void play(int index) {
    service.setPlaylist(playlist);
    // Start position and autoplay are reset before each play, as a screen sets them.
    service.startPosition = 0;
    service.setAutoPlay(false);
    Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
    intent.putExtra(EXTRA + "TRACK_INDEX", index);
    intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
    app.startService(intent);
    // Settling delivers the start and the work it posts, so the resulting broadcasts are recorded
    // before the asserts.
    system.settle();
  }

  private void send(String action) {
    app.startService(new Intent(action, null, app, service.getClass()));
    system.settle();
  }

  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent intent : broadcasts) {
      if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
        states.add(intent.getStringExtra(EXTRA + "STATE"));
      }
    }
    return states;
  }

  private Intent last(String action) {
    // The last matching broadcast wins, or null when there is none.
    Intent found = null;
    for (Intent intent : broadcasts) {
      if (intent.getAction().equals(BROADCAST + action)) {
        found = intent;
      }
    }
    return found;
  }

  @Test
  public void playIntentPlaysTheTrackWithANotificationThatReopensTheScreen() {
    play(1);

    // A new track is prepared before it plays, hence the two states.
    assertEquals(List.of("Preparing", "Playing"), states());
    assertTrue(service.isPlaying());
    assertTrue(playlist.isCurrentIndex(1));
    // Index 1 is the album's second track, file 02.mp3, titled Track 2.
    assertEquals("02.mp3", service.getCurrentItem().uri);
    assertEquals("Track 2", service.getNowPlayingText());
    assertEquals("Track 2", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
    // The duration is the 180000 ms that AndroidSystem gives every data source.
    assertEquals(AndroidSystem.TRACK_MILLIS, service.getDuration());

    Notification notification = shadowOf(service).getLastForegroundNotification();
    // The notification's content intent reopens the album screen and marks the start as coming
    // from the notification.
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals("com.bramemex.rhomairamamp3.Audio470733", open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));
  }

  @Test
  public void pauseResumesOnPlayAndStopEndsPlayback() {
    play(0);
    send(service.getPauseAction());
    assertTrue(service.isPaused());

    broadcasts.clear();
    // Playing the paused track again resumes it: only Playing is broadcast, with no Preparing.
    play(0);
    assertEquals(List.of("Playing"), states());

    // Another album's first track has the same file name, and is started, not resumed.
    send(service.getPauseAction());
    broadcasts.clear();
    playlist = album("470756", R.array.Audio470756_track_files, R.array.Audio470756_track_titles,
        R.array.Audio470756_track_descriptions, R.array.Audio470756_track_types);
    play(0);
    assertEquals(List.of("Preparing", "Playing"), states());
    assertEquals(playlist.getItem(0), service.getCurrentItem());

    // Stop drops the track, so the position reads -1 and the foreground state ends.
    send(service.getStopAction());
    assertTrue(service.isStopped());
    assertFalse(service.hasTrack());
    assertEquals(-1, service.getCurrentPosition());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aTrackThatCannotBePlayedBroadcastsError() {
    // Preparing the remote track's source throws, so playing index 3 must fail.
    ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.com/audio/470733.mp3"),
        new IOException("unreachable"));
    play(3);

    assertTrue(service.isStopped());
    // The message names the track by its title.
    assertEquals(app.getString(R.string.unable_to_play, "Online track"),
        last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
  }

  /** As a download's autoplay intent comes back, with the playlist the service no longer holds. */
  private void playAfterDownload(int index, String title) {
    // The action is given literally and no playlist is handed over, so the service must load one
    // through the pending load intent.
    Intent intent = new Intent("com.bramemex.rhomairamamp3.audio.action.PLAY", null, app,
        AudioService.class);
    intent.putExtra(EXTRA + "TRACK_INDEX", index);
    intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
    intent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
    intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio470733_PlaylistManager.getActionPrefix());
    intent.putExtra(EXTRA + "TITLE", title);
    intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
        Audio470733_PlaylistManager.createLoadIntent(app, "Audio470733_playlist.json"), 0));
    app.startService(intent);
  }

  @Test
  public void aDownloadsPlayLoadsItsPlaylistThroughTheManagerThenPlaysTheTrack() throws Exception {
    // No playlist file exists yet, so the load fails, an error is broadcast and nothing plays.
    playAfterDownload(3, "Online track");
    assertTrue(system.until(() -> last("ERROR") != null));
    assertTrue(service.isStopped());

    // Once saved, it loads; the index has moved since the download began, the title finds the track.
    new Playlist.PlaylistLoader(playlist).save(app, "Audio470733_playlist.json");
    playAfterDownload(1, "Online track");
    assertTrue(system.until(() -> service.isPlaying()));
    assertEquals(playlist.id, service.getPlaylist().id);
    assertEquals("http://example.com/audio/470733.mp3", service.getCurrentItem().uri);

    // Loaded again while it plays: the service takes the new copy, on the same track.
    Playlist before = service.getPlaylist();
    app.startService(Audio470733_PlaylistManager.createLoadIntent(app, "Audio470733_playlist.json"));
    assertTrue(system.until(() -> service.getPlaylist() != before));
    assertTrue(service.getPlaylist().isCurrentIndex(3));
    assertTrue(service.isPlaying());
  }
}
