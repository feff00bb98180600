/*
 * Tests the two lookups behind track info. FetchMetadataTask is given the stream URL, requests its
 * status page (served by LocalWeb at /7.html) and reports either a parsed StreamInfo or the URL
 * with an error code to a MetadataTask2.ResultListener. FileMetadataTask reads a remote track's
 * tags through MediaMetadataRetriever, shadowed by Robolectric, and hands a TrackInfo or null to a
 * DialogCallback. Both listeners store their result in fields and set answered, which the tests
 * clear before starting a task and then wait on through AndroidSystem.until.
 */
package com.bramemex.rhomairamamp3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The lookups behind "Track info": the stream status page and the tags of a remote track. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  private static final String STREAM = "http://example.com:8000/";

  private final AndroidSystem system = new AndroidSystem();
  /**
   * These fields keep their last values across calls, so a check after a later call can see a
   * stale value unless the field is reset.
   */
  private StreamInfo info;
  private String badUrl;
  private int code;
  private boolean answered;
  private TrackInfo tags;

  private final MetadataTask2.ResultListener listener = new MetadataTask2.ResultListener() {
    @Override
    public void onResult(StreamInfo result) {
      info = result;
      answered = true;
    }

    @Override
    public void onError(String streamUrl, int errorCode) {
      badUrl = streamUrl;
      code = errorCode;
      answered = true;
    }
  };

  private final DialogCallback callback = new DialogCallback() {
    @Override
    public void onTrackInfo(TrackInfo result) {
      tags = result;
      answered = true;
    }
  };

  private void fetchStatus(LocalWeb web, int status, String page) {
    web.serve("/7.html", status, "text/html", page.getBytes(UTF_8));
    answered = false;
    new FetchMetadataTask(listener).execute(STREAM);
    assertTrue(system.until(() -> answered));
  }

  @Test
  public void streamStatusPageIsParsedOrItsUrlReported() throws Exception {
    try (LocalWeb web = new LocalWeb()) {
      // The first six numbers map in order to current listeners, status, peak, max, unique
      // listeners and bitrate; the rest, commas included, is the song title.
      fetchStatus(web, 200, "<html><body>12,1,30,100,9,128,Song, with, commas</body></html>");
      assertEquals(12, info.currentListeners);
      assertEquals(1, info.status);
      assertEquals(30, info.peakListeners);
      assertEquals(100, info.maxListeners);
      assertEquals(9, info.uniqueListeners);
      assertEquals(128, info.bitrate);
      assertEquals("Song, with, commas", info.getSongTitle());

      // A page without the numbers is reported as error -1 together with the stream URL.
      fetchStatus(web, 200, "<html><body>Stream not found</body></html>");
      assertEquals(STREAM, badUrl);
      assertEquals(-1, code);

      // Cleared so the next check proves that the 500 answer reported the URL again.
      badUrl = null;
      fetchStatus(web, 500, "Server error");
      assertEquals(STREAM, badUrl);
      assertEquals(-3, code);
      // Three fetches give three hits, so each execute requests the page exactly once.
      assertEquals(3, web.hits("/7.html"));
    }
  }

  @Test
  public void tagsOfARemoteTrackAreReadOrNullWhenUnreadable() {
    String url = "http://example.com/audio/470733.mp3";
    // The shadow supplies only the artist for this URL, so year stays null.
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST,
        "Singer");
    answered = false;
    new FileMetadataTask(callback).execute(url);
    assertTrue(system.until(() -> answered));
    assertEquals("Singer", tags.artist);
    assertNull(tags.year);

    // The shadow now throws for this data source, and the task passes null instead of tags.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url),
        new IllegalArgumentException("not a track"));
    answered = false;
    new FileMetadataTask(callback).execute(url);
    assertTrue(system.until(() -> answered));
    // tags held a result before, so null proves the callback delivered null.
    assertNull(tags);
  }
}
