package com.bramemex.rhomairamamp3;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of a track file or URL, execute(uri). */
public class FileMetadataTask extends MetadataTask<String, TrackInfo> {
  private final DialogCallback callback;

  public FileMetadataTask(DialogCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... uri) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // A path, or a URI with a scheme such as http.
      retriever.setDataSource(uri[0]);
      return new TrackInfo(retriever);
    } catch (RuntimeException e) {
      // Not a track the retriever can read.
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        // Nothing more is read from it.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
