/*
 * Before each test, LocalWeb serves what the screen's resource arrays name and returns the rows
 * the screen should list. The two services are then made bindable in AndroidSystem, and the screen
 * is opened and waited on until it lists every row and plays. Helpers tie each user action to the
 * system's progress: clicks and menu picks settle it, row lookups scroll and draw a frame, and
 * until draws a frame on every turn of its wait. first finds the row of the entry kind a test
 * needs, and a result of -1 steers the test to its other branch. After each test the activity,
 * both services, the cache map, the data-source transform and the proxy settings are torn down.
 */
package com.bramemex.rhomairamamp3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's jobs, run on each album screen as a user runs them: clicks on the
 * screen's views, its options menu, and the row context menu that a long press opens. AndroidSystem
 * does the system's part and LocalWeb stands for the hosts the data names: each podcast entry's
 * feed (two episodes), each url track and episode, and the streams' status page. A job that rests
 * on a kind of entry (stream, podcast, url) runs where the screen's own arrays hold one and checks
 * its other branch where they don't.
 *
 * <p>To add a screen, append its class name to {@link #screens()}.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

  @Parameters(name = "{0}")
  public static List<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        {"Audio470010"},
        {"Audio470733"},
        {"Audio470756"},
        {"Audio470765"},
        {"Audio470770"},
        {"Audio470777"},
        {"Audio470809"},
        {"Audio470824"},
        {"Audio470837"},
        {"Audio470854"},
        {"Audio470863"},
        {"Audio470878"},
        {"Audio470919"},
        {"Audio470922"},
        {"Audio470930"},
        {"Audio470935"},
        {"Audio470943"},
        {"Audio486120"},
        {"Audio486503"},
    });
  }

  /**
   * 16 ms is one frame at about 60 frames a second; each turn of a wait advances the clock by this
   * much, so the RecyclerView gets laid out.
   */
  private static final int FRAME_MILLIS = 16;

  private final Application app = RuntimeEnvironment.getApplication();
  private final String name;
  private final Class<? extends Activity> screen;
  /** What the screen should list: its entries, with each podcast feed's episodes in its place. */
  private final List<AudioItem> rows = new ArrayList<>();
  /**
   * Feed URLs of the podcast entries, in entry order; the refresh test reuses the first one.
   */
  private final List<String> feeds = new ArrayList<>();
  private LocalWeb web;
  private AndroidSystem system;
  private AudioService player;
  private AudioCacheService cache;
  private ActivityController<? extends Activity> controller;
  private Activity activity;

  public ScreenJobsTest(String name) throws ClassNotFoundException {
    this.name = name;
    // The name must be a class in the test's own package and an Activity, or forName or asSubclass
    // throws before any test runs.
    screen = Class.forName(getClass().getPackage().getName() + "." + name)
        .asSubclass(Activity.class);
  }

  @Before
  public void openScreen() throws Exception {
    web = new LocalWeb();
    // Built the way the screen builds its entries, from arrays named after the screen.
    Playlist entries = new Playlist.PlaylistBuilder(app).fromResources(app, array("files"),
        array("titles"), array("descriptions"), array("types")).build();
    // Two episodes per feed, the count each screen is then expected to list for every podcast
    // entry.
    rows.addAll(web.serveEntries(entries, 2));
    for (int i = 0; i < entries.size(); i++) {
      if (entries.getItem(i).type == AudioItem.TrackType.PODCAST) {
        feeds.add(entries.getItem(i).uri);
      }
    }
    // The asset task reads a descriptor into the APK: it is keyed on the asset's offset there.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // Storage is mounted by default; the ringtone test takes it away for one step.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    system = new AndroidSystem();
    // The screens and AudioService bind the cache with exactly this intent; other binds are the
    // player's. AudioService binds the cache as it is created, so the cache goes first.
    cache = system.bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    player = system.bindable(AudioService.class);
    // A null intent opens the screen as the launcher would, with no track named.
    open(null);
  }

  @After
  public void closeScreen() {
    // The activity goes first and then both services. Registering null under the cache file name
    // drops the cache map so the next test starts without one, DataSource.reset undoes the
    // descriptor transform, and closing LocalWeb clears the proxy properties.
    controller.pause().stop().destroy();
    player.onDestroy();
    cache.onDestroy();
    AudioCacheService.registerCacheMap("audio_cache.dat", null);
    DataSource.reset();
    web.close();
  }

  private int array(String kind) {
    return app.getResources().getIdentifier(name + "_track_" + kind, "array",
        app.getPackageName());
  }

  /** Opens the screen afresh and waits until it lists its tracks and auto-plays one. */
  private void open(Intent intent) {
    controller = Robolectric.buildActivity(screen, intent).setup();
    activity = controller.get();
    // The result of the wait is not checked; a screen that never lists every row or never plays
    // fails in the test's own assertions.
    until(() -> shown() == rows.size() && player.isPlaying());
  }

  /** AndroidSystem.until, the display drawing a frame on each turn (so the list lays out rows). */
  private boolean until(BooleanSupplier condition) {
    return system.until(() -> {
      // Each turn advances one frame before it tests, so the condition sees the state after that
      // frame.
      system.advance(FRAME_MILLIS);
      return condition.getAsBoolean();
    });
  }

  private RecyclerView list() {
    return (RecyclerView) activity.findViewById(R.id.recycler);
  }

  private int shown() {
    RecyclerView list = list();
    // A list that has no adapter yet counts as showing no rows.
    return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
  }

  /** The row, scrolled into view as a user would. */
  private View row(int position) {
    // scrollToPosition only takes effect at the next layout, so a frame is drawn before the view
    // holder is asked for; otherwise an off-screen row would have no holder.
    list().scrollToPosition(position);
    system.advance(FRAME_MILLIS);
    return list().findViewHolderForAdapterPosition(position).itemView;
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private String text(int id) {
    // Searches under the content view, so ids anywhere in the screen's layout are found.
    return text(activity.findViewById(android.R.id.content), id);
  }

  private SeekBar seekBar() {
    return (SeekBar) activity.findViewById(R.id.seekbar);
  }

  private Menu optionsMenu() {
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
  }

  private void click(int id) {
    // Each click and menu pick is followed by settle, so that what the action starts has run
    // before the test reads any state.
    activity.findViewById(id).performClick();
    system.settle();
  }

  private void menu(int id) {
    shadowOf(activity).clickMenuItem(id);
    system.settle();
  }

  /** Long-presses a row: the context menu that opens, as the list of its entries. */
  private ListView contextMenu(int position) {
    row(position).performLongClick();
    system.settle();
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    // The menu must carry the row's title, which shows that the long press reached the intended
    // row.
    assertEquals(rows.get(position).title, shadowOf(menu).getTitle().toString());
    return menu.getListView();
  }

  private List<String> entries(int position) {
    ListView menu = contextMenu(position);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < menu.getCount(); i++) {
      titles.add(((MenuItem) menu.getItemAtPosition(i)).getTitle().toString());
    }
    // Dismissed so that the next long press makes a fresh dialog the latest one.
    ShadowDialog.getLatestDialog().dismiss();
    return titles;
  }

  /** Long-presses a row and picks the entry with this title. */
  private void contextMenu(int position, int entry) {
    ListView menu = contextMenu(position);
    for (int i = 0; i < menu.getCount(); i++) {
      // Entries are matched by their shown title against the string resource, not by menu item id.
      if (((MenuItem) menu.getItemAtPosition(i)).getTitle().equals(activity.getString(entry))) {
        shadowOf(menu).performItemClick(i);
        system.settle();
        return;
      }
    }
    fail("Row " + position + " has no entry " + activity.getString(entry));
  }

  private int first(AudioItem.TrackType type) {
    for (int i = 0; i < rows.size(); i++) {
      if (rows.get(i).type == type) {
        return i;
      }
    }
    // -1 when no row is of that type; tests use it to take their other branch.
    return -1;
  }

  private boolean playing(int position) {
    // The URI check ties the player's cursor to this test's rows, so a row counts only when the
    // player is playing that very track.
    return player.isPlaying() && player.getPlaylist().isCurrentIndex(position)
        && rows.get(position).uri.equals(player.getCurrentItem().uri);
  }

  /** Dialog 2, the track info, once it shows. */
  private Dialog trackInfo() {
    // Waits for a dialog that is showing and holds a title_text view, which tells the track info
    // apart from the context menu dialog.
    assertTrue(until(() -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
    return ShadowDialog.getLatestDialog();
  }

  private static String section(Dialog info, String name) {
    // A section's view id is the section name plus "_text", e.g. "artist" gives artist_text; a
    // hidden section reads as null.
    int id = info.getContext().getResources().getIdentifier(name + "_text", "id",
        info.getContext().getPackageName());
    TextView text = (TextView) info.findViewById(id);
    return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
  }

  /** Clicks OK in the screen's (support) alert dialog. */
  private void ok(Dialog dialog) {
    ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    system.settle();
    // Android prepares a managed dialog on every showDialog, Robolectric only as it creates one:
    // the closed track info (2) is dropped, so that the next showDialog makes and fills it afresh.
    activity.removeDialog(2);
  }

  /** The data source of an asset as the asset task hands it to MediaMetadataRetriever. */
  private String assetSource(AudioItem asset) throws IOException {
    try (AssetFileDescriptor fd =
        app.getAssets().openFd(player.getPlaylist().folder + "/" + asset.uri)) {
      return "asset@" + fd.getStartOffset();
    }
  }

  private String listeningTo(AudioItem item) {
    // Remote items add their URI after the listening_to text; other items give the text alone.
    return app.getString(R.string.listening_to, item.title)
        + (item.isRemote() ? " " + item.uri : "");
  }

  @Test
  public void listsItsTracksAndUpLeadsToTheLauncher() {
    assertEquals(rows.size(), list().getAdapter().getItemCount());
    for (int i = 0; i < rows.size(); i++) {
      assertEquals(rows.get(i).title, text(row(i), R.id.row_title));
      assertEquals(rows.get(i).description, text(row(i), R.id.row_description));
    }
    // The last row is used, so the context menu is checked on a row that may have to be scrolled
    // into view first.
    assertTrue(entries(rows.size() - 1)
        .contains(app.getString(R.string.audio_context_menu_track_info)));

    // The home item is the toolbar's Up button.
    menu(android.R.id.home);
    assertEquals(MainActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void playsTheFirstTrackOnAFreshStartAndARowWhenClicked() {
    // A fresh start plays row 0 on its own.
    assertTrue(playing(0));

    row(1).performClick();
    assertTrue(until(() -> playing(1)));
    system.advance(2000);
    assertEquals(rows.get(1).title, text(R.id.track_title));
    // After 2000 ms of playback the elapsed time reads 0:02, and AndroidSystem.TRACK_MILLIS must
    // format as 3:00 for the total and equal the seek bar's maximum.
    assertEquals("3:00", text(R.id.time_total));
    assertEquals("0:02", text(R.id.time_current));
    assertEquals(AndroidSystem.TRACK_MILLIS, seekBar().getMax());
    assertEquals(2, seekBar().getProgress() / 1000);
    // The playing row's title is shown in bold.
    assertEquals(Typeface.BOLD,
        ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());

    // Opened again from the launcher while the track plays: it plays on.
    controller.pause().stop().destroy();
    open(null);
    assertTrue(playing(1));
    // A position of at least 2000 ms shows that reopening did not restart the track.
    assertTrue(player.getCurrentPosition() >= 2000);

    // Opened again, once playback has stopped, by an intent that names a track; stopped, then
    // turned, it starts nothing.
    menu(R.id.stop);
    controller.pause().stop().destroy();
    // The AutoPlayTrack extra names row 2, so that row plays instead of the first.
    open(new Intent(app, screen).putExtra("AutoPlayTrack", 2));
    assertTrue(playing(2));
    menu(R.id.stop);
    // Recreated with playback stopped: after a second nothing may play, so the recreated screen
    // does not start the named track again.
    controller.recreate();
    system.advance(1000);
    assertTrue(player.isStopped());
  }

  @Test
  public void pausesResumesAndStopsFromTheButtonsAndTheMenu() {
    click(R.id.pause);
    assertTrue(player.isPaused());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    assertTrue(playing(0));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

    click(R.id.stop);
    assertTrue(player.isStopped());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    // Unlike the resume after a pause, playing again after a stop is waited for.
    assertTrue(until(() -> playing(0)));
    menu(R.id.stop);
    assertTrue(player.isStopped());
    // Stopping from the menu sets the elapsed time back to 0:00.
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void nextPreviousAndTheEndOfATrackFollowTheIndicators() {
    // Tracks started from now on last 5 s, so that their ends come quickly.
    int track = 5000;
    // The second argument is a preparation delay of 0, so each track starts without waiting.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(track, 0));
    click(R.id.next);
    assertTrue(until(() -> playing(1)));
    assertEquals(rows.get(1).title, text(R.id.track_title));
    click(R.id.prev);
    assertTrue(until(() -> playing(0)));

    // The repeat indicator cycles through modes. The first click replays the track at its end, and
    // the second wraps from the last row to the first. The third turns repeat off.
    click(R.id.indicator_repeat);
    system.advance(track);
    assertTrue(playing(0));
    click(R.id.indicator_repeat);
    // The last row is played to its end to show the wrap back to row 0.
    row(rows.size() - 1).performClick();
    until(() -> playing(rows.size() - 1));
    system.advance(track);
    assertTrue(playing(0));

    // Repeat off and shuffle on: every track once, in some order, then playback ends.
    click(R.id.indicator_repeat);
    click(R.id.indicator_shuffle);
    List<String> played = new ArrayList<>();
    // At most rows.size() + 1 turns, so a shuffle that never ends still stops the loop; each turn
    // lets one 5 s track run out.
    while (player.isPlaying() && played.size() <= rows.size()) {
      played.add(player.getCurrentItem().uri);
      system.advance(track);
    }
    assertEquals(rows.size(), played.size());
    assertEquals(rows.size(), new java.util.HashSet<>(played).size());
    // Once every track has played once with repeat off, playback stops instead of starting over.
    assertTrue(player.isStopped());
  }

  @Test
  public void theSeekBarMovesThePlayer() {
    // A step to the right, as a D-pad or keyboard user moves it.
    seekBar().onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    // settle lets the seek bar's change reach the player before the checks.
    system.settle();
    // One D-pad step moves at least a second; the player position and the elapsed-time text must
    // follow in whole seconds.
    assertTrue(seekBar().getProgress() >= 1000);
    assertEquals(seekBar().getProgress() / 1000, player.getCurrentPosition() / 1000);
    assertEquals(TimeFormatter.format(seekBar().getProgress()), text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatFromTheMenuAreKeptForTheNextVisit() {
    menu(R.id.shuffle_mode_on);
    menu(R.id.repeat_mode_all);
    // The menu picks change the player's playlist at once.
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);

    controller.pause().stop().destroy();
    open(null);
    // The menu is rebuilt so its checked states come from the reopened screen.
    activity.invalidateOptionsMenu();
    system.settle();
    assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
  }

  @Test
  public void trackInfoShowsAnAssetsTags() throws Exception {
    // Every screen is taken to have an asset row, and the row after it is also read as an asset
    // below.
    int asset = first(AudioItem.TrackType.ASSET);
    AudioItem item = rows.get(asset);
    String source = assetSource(item);
    int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE,
        MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
        MediaMetadataRetriever.METADATA_KEY_YEAR};
    String[] tags = {"Tagged title", "Sample Artist", "Album", "1977"};
    for (int i = 0; i < keys.length; i++) {
      // Tags are keyed by the source string the transform produces, so the retriever returns them
      // for this asset alone.
      ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
    }

    contextMenu(asset, R.string.audio_context_menu_track_info);
    Dialog info = trackInfo();
    // The tag's title, or the row's: the track-info helpers always head the tags with the latter.
    assertTrue(Arrays.asList("Tagged title", item.title).contains(section(info, "title")));
    assertEquals("Sample Artist", section(info, "artist"));
    assertEquals("Album", section(info, "album"));
    assertEquals("1977", section(info, "year"));
    assertEquals(item.description, section(info, "description"));
    // An asset has no SHOUTcast section.
    assertNull(section(info, "shoutcast"));
    // ok also drops the dialog, so the next track info is built for its own row.
    ok(info);

    // A track with no title tag shows its row's title.
    AudioItem untagged = rows.get(asset + 1);
    // Only an artist tag is given, so the title has to fall back to the row's.
    ShadowMediaMetadataRetriever.addMetadata(assetSource(untagged),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
    contextMenu(asset + 1, R.string.audio_context_menu_track_info);
    assertEquals(untagged.title, section(trackInfo(), "title"));
  }

  @Test
  public void trackInfoThatCannotBeHadStillShowsTheTitleOrTheFailureToast() throws Exception {
    int asset = first(AudioItem.TrackType.ASSET);
    AudioItem item = rows.get(asset);
    // The retriever throws for this asset's source, so reading its tags fails.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(assetSource(item)),
        new IllegalArgumentException("not a track"));
    contextMenu(asset, R.string.audio_context_menu_track_info);
    String toast = app.getString(R.string.unable_to_get_track_info);
    // Either outcome passes: a failure toast, or a track info that still has a title.
    assertTrue(until(() -> toast.equals(ShadowToast.getTextOfLatestToast())
        || ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
    // No dialog with id 3 is made in either case.
    assertNull(shadowOf(activity).getDialogById(3));
    if (!toast.equals(ShadowToast.getTextOfLatestToast())) {
      assertEquals(item.title, section(trackInfo(), "title"));
      ok(trackInfo());
    }

    // An asset that cannot be opened.
    player.getPlaylist().getItem(asset).uri = "missing.mp3";
    // The row now names a file the app's assets don't hold; the info still shows the row's title
    // and description.
    contextMenu(asset, R.string.audio_context_menu_track_info);
    assertEquals(item.title, section(trackInfo(), "title"));
    assertEquals(item.description, section(trackInfo(), "description"));
  }

  @Test
  public void trackInfoOfALiveStreamShowsItsStatusAndABadPageIsNotAskedForTwice() {
    int stream = first(AudioItem.TrackType.STREAM);
    if (stream == -1) {
      // No stream here: no row asks for a status page.
      for (int i = 0; i < rows.size(); i++) {
        contextMenu(i, R.string.audio_context_menu_track_info);
        assertNull(section(trackInfo(), "shoutcast"));
        ok(trackInfo());
      }
      // Without a stream, no track info asks for the status page.
      assertEquals(0, web.hits("/7.html"));
      return;
    }
    // The served status page reports 12 listeners, 9 unique listeners, a bitrate of 128 and the
    // song "Live song".
    contextMenu(stream, R.string.audio_context_menu_track_info);
    Dialog info = trackInfo();
    assertTrue(section(info, "title").contains("Live song"));
    assertTrue(section(info, "shoutcast")
        .contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
    assertTrue(section(info, "shoutcast").contains(app.getString(R.string.metadata_bitrate, 128)));
    ok(info);

    // A page without the comma-separated figures stands for a stream that is down.
    web.serve("/7.html", "text/html", "<html><body>Stream not found</body></html>".getBytes(UTF_8));
    for (int i = 0; i < 2; i++) {
      contextMenu(stream, R.string.audio_context_menu_track_info);
      assertEquals(rows.get(stream).title, section(trackInfo(), "title"));
      ok(trackInfo());
    }
    // Two hits in all: one for the good page and one for the first bad one. The second open after
    // the bad page does not ask again.
    assertEquals(2, web.hits("/7.html"));
  }

  /** Every screen has the stream branch: where no row is a stream, the first is made one. */
  @Test
  public void aBadStatusPageIsNotAskedForTwiceWhereTheDataHoldsNoStream() {
    // Screens whose arrays hold a stream are covered by the previous test.
    if (first(AudioItem.TrackType.STREAM) != -1) {
      return;
    }
    AudioItem live = player.getPlaylist().getItem(0);
    live.type = AudioItem.TrackType.STREAM;
    // The first item is turned into a stream on port 8000; LocalWeb answers by path alone, so the
    // status page is still found for this host and port.
    live.uri = "http://example.com:8000/";
    web.serve("/7.html", "text/html", "<html><body>Stream not found</body></html>".getBytes(UTF_8));
    String toast = app.getString(R.string.unable_to_get_track_info);
    contextMenu(0, R.string.audio_context_menu_track_info);
    assertTrue(until(() -> toast.equals(ShadowToast.getTextOfLatestToast())
        || ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
    assertNull(shadowOf(activity).getDialogById(3));
    contextMenu(0, R.string.audio_context_menu_track_info);
    assertEquals(rows.get(0).title, section(trackInfo(), "title"));
    // One request across two opens: after the bad page, the second track info is shown without
    // asking again.
    assertEquals(1, web.hits("/7.html"));
  }

  @Test
  public void setsASoundAfterTheSettingsPermissionAndRefusesWithoutStorageOrForAStream()
      throws Exception {
    int asset = first(AudioItem.TrackType.ASSET);
    // With storage removed, the write permission granted and the settings operation refused, the
    // screen must first send the user to the system's settings permission.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
        app.getPackageName(), AppOpsManager.MODE_ERRORED);
    contextMenu(asset, R.string.audio_context_menu_ringtone);
    // OK on the explanation dialog starts the settings screen for a result.
    ok(ShadowDialog.getLatestDialog());
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
        app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    // Once the operation is allowed and the result comes back, the job goes on and then stops at
    // the missing storage with its toast.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    system.settle();
    assertEquals(app.getString(R.string.unable_to_set_no_external_storage,
        app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    contextMenu(asset, R.string.audio_context_menu_ringtone);
    // With storage mounted and the operation already allowed, the same entry sets the default
    // ringtone.
    assertTrue(until(() ->
        RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null));

    int stream = first(AudioItem.TrackType.STREAM);
    if (stream != -1) {
      // A live stream cannot become the alarm sound: a toast, and no alarm is set.
      contextMenu(stream, R.string.audio_context_menu_alarm_sound);
      assertEquals(app.getString(R.string.unable_to_set_live_stream,
          app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
  }

  @Test
  public void sharesWhatPlaysOrTheRowsTrack() {
    menu(R.id.share);
    Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The options menu shares what plays, which is row 0 after the fresh start.
    assertEquals(listeningTo(rows.get(0)), send.getStringExtra(Intent.EXTRA_TEXT));

    // The context menu shares its own row's track, even though row 0 is still playing.
    contextMenu(1, R.string.audio_context_menu_share);
    send = shadowOf(activity).getNextStartedActivity();
    assertEquals("text/plain", send.getType());
    assertEquals(listeningTo(rows.get(1)), send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshExpandsThePlaylistAgainUnderASpinner() {
    if (feeds.isEmpty()) {
      // With no podcast entry the playlist cannot be expanded and the menu has no refresh item.
      assertFalse(Playlist.isExpandable(app, array("types"), array("files")));
      assertNull(optionsMenu().findItem(R.id.refresh));
      return;
    }
    int before = rows.size();
    // The first feed now has three episodes while any other keeps two, so refresh grows the list
    // by one row.
    web.serveFeed(feeds.get(0), 3);
    // Clicked without settling, so the spinner can be seen before the refresh ends.
    shadowOf(activity).clickMenuItem(R.id.refresh);
    MenuItem refresh = optionsMenu().findItem(R.id.refresh);
    assertNotNull(MenuItemCompat.getActionView(refresh));
    assertTrue(until(() -> shown() == before + 1));
    assertEquals("Episode 3", text(row(before), R.id.row_title));
    // The spinner action view is removed once the refresh is done.
    assertNull(MenuItemCompat.getActionView(refresh));
  }

  @Test
  public void downloadsAndPlaysCancelsAndDeletesATrackInTheCache() {
    int url = first(AudioItem.TrackType.URL);
    String[] cacheEntries = {app.getString(R.string.audio_context_menu_download),
        app.getString(R.string.audio_context_menu_download_and_play),
        app.getString(R.string.audio_context_menu_cancel_download),
        app.getString(R.string.audio_context_menu_delete_download)};
    if (url == -1) {
      // Without a URL row, no row offers any of the cache entries.
      for (int i = 0; i < rows.size(); i++) {
        for (String entry : cacheEntries) {
          assertFalse(entries(i).contains(entry));
        }
      }
      return;
    }
    List<DataSource> played = new ArrayList<>();
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      // Records each source the player opens, so the last one shows whether playback came from the
      // cached file.
      played.add(source);
      return new ShadowMediaPlayer.MediaInfo(AndroidSystem.TRACK_MILLIS, 0);
    });
    String uri = rows.get(url).uri;
    contextMenu(url, R.string.audio_context_menu_download_and_play);
    assertTrue(until(() -> cache.isInCache(uri) && playing(url)));
    File file = new File(cache.getCachePath(uri));
    // The cached file is as long as the 20000-byte MP3 body LocalWeb serves.
    assertEquals(LocalWeb.MP3.length, file.length());
    assertTrue(cache.getCacheItem(uri).downloaded);
    assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
    // Back to the screen: its cache sync marks the track it plays from the cache.
    controller.pause().stop().restart().resume();
    assertTrue(until(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.PLAYING));

    contextMenu(url, R.string.audio_context_menu_delete_download);
    assertTrue(until(() -> !file.exists() && !cache.isInCache(uri)));

    // 200000 bytes in 1024-byte chunks with 20 ms after each makes 196 chunks, nearly four
    // seconds, which leaves time to cancel while the status is DOWNLOADING.
    web.serve(LocalWeb.path(uri), "audio/mpeg", new byte[200000]).delayMillis = 20;
    contextMenu(url, R.string.audio_context_menu_download);
    assertTrue(until(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.DOWNLOADING));
    contextMenu(url, R.string.audio_context_menu_cancel_download);
    assertTrue(until(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED));
    // A cancelled download leaves neither a cache entry nor a file.
    assertFalse(cache.isInCache(uri));
    assertFalse(new File(cache.getCachePath(uri)).exists());
  }

  @Test
  public void whatPlaysAndTheTrackInfoSurviveARecreation() {
    row(1).performClick();
    until(() -> playing(1));
    int asset = first(AudioItem.TrackType.ASSET);
    contextMenu(asset, R.string.audio_context_menu_track_info);
    trackInfo();

    controller.recreate();
    // recreate makes a new activity, so the field must point at it before any view is looked up.
    activity = controller.get();
    assertTrue(until(() -> shown() == rows.size()));
    assertTrue(playing(1));
    assertEquals(rows.get(1).title, text(R.id.track_title));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    // Android shows the info dialog (2) again from the saved state; Robolectric's showDialog keeps
    // no dialog across a recreation, so the test does that part.
    activity.showDialog(2);
    // The restored track info must still show the asset's title after the recreation.
    assertEquals(rows.get(asset).title, section(trackInfo(), "title"));
  }
}
