package com.bramemex.rhomairamamp3;

/** Receives the tags that AssetMetadataTask or FileMetadataTask read. */
public interface DialogCallback {
  /** Called on the UI thread; info is null when the track could not be read. */
  void onTrackInfo(TrackInfo info);
}
