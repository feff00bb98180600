package com.bramemex.rhomairamamp3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The lookups behind "Track info": the stream status page and the tags of a track. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  private static final String STREAM = "http://example.com:8000/";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final AndroidSystem system = new AndroidSystem();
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
      fetchStatus(web, 200, "<html><body>12,1,30,100,9,128,Song, with, commas</body></html>");
      assertEquals(12, info.currentListeners);
      assertEquals(1, info.status);
      assertEquals(30, info.peakListeners);
      assertEquals(100, info.maxListeners);
      assertEquals(9, info.uniqueListeners);
      assertEquals(128, info.bitrate);
      assertEquals("Song, with, commas", info.getSongTitle());

      fetchStatus(web, 200, "<html><body>Stream not found</body></html>");
      assertEquals(STREAM, badUrl);
      assertEquals(-1, code);

      badUrl = null;
      fetchStatus(web, 500, "Server error");
      assertEquals(STREAM, badUrl);
      assertEquals(-3, code);
      assertEquals(3, web.hits("/7.html"));
    }
  }

  @Test
  public void tagsAreReadFromAssetsAndFilesOrNullWhenUnreadable() throws Exception {
    File file = tmp.newFile("01.mp3");
    Files.write(file.toPath(), new byte[64]);
    AssetFileDescriptor asset = new AssetFileDescriptor(
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
    DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
    ShadowMediaMetadataRetriever.addMetadata(assetSource,
        MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
    ShadowMediaMetadataRetriever.addMetadata(assetSource,
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
    ShadowMediaMetadataRetriever.addMetadata(assetSource,
        MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
    ShadowMediaMetadataRetriever.addMetadata(assetSource,
        MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
    new AssetMetadataTask(callback).execute(asset);
    assertTrue(system.until(() -> answered));
    assertEquals("Title", tags.title);
    assertEquals("Artist", tags.artist);
    assertEquals("Album", tags.album);
    assertEquals("1975", tags.year);

    String url = "http://example.com/audio/470733.mp3";
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST,
        "Singer");
    answered = false;
    new FileMetadataTask(callback).execute(url);
    assertTrue(system.until(() -> answered));
    assertEquals("Singer", tags.artist);
    assertNull(tags.year);

    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url),
        new IllegalArgumentException("not a track"));
    answered = false;
    new FileMetadataTask(callback).execute(url);
    assertTrue(system.until(() -> answered));
    assertNull(tags);
  }
}
