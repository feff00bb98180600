package com.bramemex.rhomairamamp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of a bundled track, execute(descriptor), and closes the descriptor. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
  private final DialogCallback callback;

  public AssetMetadataTask(DialogCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... asset) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(asset[0].getFileDescriptor(), asset[0].getStartOffset(),
          asset[0].getLength());
      return new TrackInfo(retriever);
    } catch (RuntimeException e) {
      // Not a track the retriever can read.
      return null;
    } finally {
      try {
        retriever.release();
        asset[0].close();
      } catch (IOException e) {
        // Nothing more is read from them.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
