package com.bramemex.rhomairamamp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, the host here (README "Start"):
 * {@code mvn -B -q test -Dtest=Start [-Dscreen=Audio470010]}. It creates the launcher as Android
 * would and prints what it shows; asked for a screen, it opens it from the launcher as a user
 * would (clicks its row), presses play and prints the track list and the now-playing line.
 * AndroidSystem does the system's part: services built and bound, media durations, loopers; web
 * requests go to LocalWeb, which stands for the hosts the screen's data names (its podcast feeds,
 * remote tracks and stream status page), so no request leaves this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    try (LocalWeb web = new LocalWeb()) {
      run(new AndroidSystem(), web);
    }
  }

  private void run(AndroidSystem system, LocalWeb web) throws Exception {
    // AudioService binds the cache as it is created: the cache's binder goes first.
    system.bindable(AudioCacheService.class,
        new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
    system.bindable(AudioService.class);

    MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
    system.settle();
    ListView list = (ListView) launcher.findViewById(R.id.list);
    System.out.println(launcher.getTitle());
    for (int i = 0; i < list.getCount(); i++) {
      System.out.println("  " + list.getItemAtPosition(i));
    }

    String screen = System.getProperty("screen");
    if (screen == null || screen.isEmpty()) {
      return;
    }
    String[] classes = launcher.getResources().getStringArray(R.array.album_screen_classes);
    int row = Arrays.asList(classes).indexOf(launcher.getPackageName() + "." + screen);
    assertTrue("The launcher does not list " + screen, row >= 0);
    android.content.res.Resources res = launcher.getResources();
    String pkg = launcher.getPackageName();
    web.serveEntries(new Playlist.PlaylistBuilder(launcher).fromResources(launcher,
        res.getIdentifier(screen + "_track_files", "array", pkg),
        res.getIdentifier(screen + "_track_titles", "array", pkg),
        res.getIdentifier(screen + "_track_descriptions", "array", pkg),
        res.getIdentifier(screen + "_track_types", "array", pkg)).build(), 2);
    list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    Intent intent = shadowOf(launcher).getNextStartedActivity();
    Activity activity = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
        .setup().get();
    final AudioService player = system.service(AudioService.class);
    system.until(() -> player.getPlaylist() != null);
    activity.findViewById(R.id.play).performClick();
    system.until(() -> player.isPlaying());
    system.advance(2000);

    System.out.println();
    System.out.println(activity.getTitle());
    PlaylistAdapter tracks =
        (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    for (int i = 0; i < tracks.getItemCount(); i++) {
      AudioItem track = (AudioItem) tracks.getItem(i);
      boolean current = track.matches(player.getCurrentItem());
      System.out.println((current ? "> " : "  ") + track.title + " - " + track.description);
    }
    System.out.println("Now playing: " + text(activity, R.id.track_title) + "  "
        + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
  }

  private static CharSequence text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText();
  }
}
