package com.bramemex.rhomairamamp3;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote track, execute(uri). */
public class FileMetadataTask extends MetadataTask<String, TrackInfo> {
  private final DialogCallback callback;

  public FileMetadataTask(DialogCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(String... uri) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The form that takes a URI: the one-argument form opens only a local file.
      retriever.setDataSource(uri[0], new HashMap<String, String>());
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
