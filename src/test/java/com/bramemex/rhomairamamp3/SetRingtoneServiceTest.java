/*
 * Drives SetRingtoneService under Robolectric by starting it with an intent that carries a track,
 * its asset folder and a RingtoneManager sound type, then waits for the service's local broadcast.
 * setUp registers a receiver that records the action suffix of each RINGTONE_SET or ERROR
 * broadcast in results, and set() starts the service and returns the first result added after the
 * call. The tests then read the system default sound for that type: a remote track served by
 * LocalWeb must become the notification sound byte for byte, and a live stream must be refused and
 * leave the ringtone unset.
 */
package com.bramemex.rhomairamamp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setting a track as a sound, sent as the screens send it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

  /**
   * Extras and broadcast actions share this prefix, so removing its length from an action leaves
   * the bare name.
   */
  private static final String PREFIX = "com.bramemex.rhomairamamp3.SetRingtoneService.";
  private static final String FOLDER = "Audio470765/playlist_898883_657132_470765";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Entries from earlier calls are never removed, so set() reads by index from the count it took.
   */
  private final List<String> results = new ArrayList<>();
  private final AndroidSystem system = new AndroidSystem();

  @Before
  public void setUp() {
    IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // For example, the action PREFIX + "ERROR" is recorded as "ERROR".
        results.add(intent.getAction().substring(PREFIX.length()));
      }
    }, filter);
  }

  private String set(AudioItem item, int type) {
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra(PREFIX + "AUDIO_ITEM", item);
    intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
    intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
    app.startService(intent);
    // The size marks where this call's answer will land, and until() must report that the list
    // grew or the assertion fails.
    int before = results.size();
    assertTrue(system.until(() -> results.size() > before));
    return results.get(before);
  }

  @Test
  public void aRemoteTrackBecomesTheSoundOfItsType() throws Exception {
    // The expected bytes come from the bundled asset, so the served track and the comparison use
    // the same data.
    byte[] mp3 = app.getAssets().open(FOLDER + "/02.mp3").readAllBytes();
    try (LocalWeb web = new LocalWeb()) {
      // LocalWeb answers the request for the item's URL at this path, so the service downloads
      // these bytes without the network.
      web.serve("/audio/470765.mp3", "audio/mpeg", mp3);
      AudioItem item = new AudioItem("http://example.com/audio/470765.mp3", "Online track", "",
          AudioItem.TrackType.URL);
      assertEquals("RINGTONE_SET", set(item, RingtoneManager.TYPE_NOTIFICATION));
    }
    // The sound is read after the server has closed, so it must come from the stored copy.
    assertArrayEquals(mp3, sound(RingtoneManager.TYPE_NOTIFICATION));
  }

  private byte[] sound(int type) throws Exception {
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
    try (InputStream in = app.getContentResolver().openInputStream(uri)) {
      return in.readAllBytes();
    }
  }

  @Test
  public void aLiveStreamIsRefused() {
    AudioItem item = new AudioItem("http://example.com:8000/", "Live", "",
        AudioItem.TrackType.STREAM);

    assertEquals("ERROR", set(item, RingtoneManager.TYPE_RINGTONE));
    // A null default URI shows the refusal left the ringtone unset.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
  }
}
