package com.bramemex.rhomairamamp3;

/** Holds the listener of the stream-status lookup (FetchMetadataTask). */
public final class MetadataTask2 {

  public interface ResultListener {
    void onResult(StreamInfo info);

    /**
     * The lookup of the stream at streamUrl failed: code -1 when the page is not a status line,
     * -2 on a network failure, -3 when the server answers with an HTTP error.
     */
    void onError(String streamUrl, int code);
  }
}
