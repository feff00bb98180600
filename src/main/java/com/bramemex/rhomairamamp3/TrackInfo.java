package com.bramemex.rhomairamamp3;

import android.media.MediaMetadataRetriever;

/** The tags of a track file: each one null when the file has none. */
public class TrackInfo {
  public final String title;
  public final String artist;
  public final String album;
  public final String year;

  TrackInfo(MediaMetadataRetriever retriever) {
    title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
  }
}
