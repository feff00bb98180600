/*
 * Resolves the status page on the stream's own host, reads it whole as UTF-8 text in the
 * background and parses it into a StreamInfo; onPostExecute then hands the result to the
 * listener's onResult, or the stream URL and an error code to onError.
 */
package com.bramemex.rhomairamamp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (/7.html) of a live stream's host and hands the parsed
 * StreamInfo, or the failure, to the listener. execute(streamUrl).
 */
public class FetchMetadataTask extends MetadataTask<String, StreamInfo> {
  private final MetadataTask2.ResultListener listener;
  private String streamUrl;
  private int error;

  public FetchMetadataTask(MetadataTask2.ResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected StreamInfo doInBackground(String... url) {
    streamUrl = url[0];
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
      // The server sends a browser the page instead of the stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
        error = -3;
        return null;
      }
      BufferedReader reader = new BufferedReader(
          new InputStreamReader(connection.getInputStream(), "UTF-8"));
      StringBuilder page = new StringBuilder();
      String line;
      // A cancel stops the read early, and what was read so far still goes to the parser.
      while (!isCancelled() && (line = reader.readLine()) != null) {
        page.append(line).append('\n');
      }
      return StreamInfo.parse(page.toString());
    } catch (NumberFormatException e) {
      error = -1;
    } catch (IOException e) {
      error = -2;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    return null;
  }

  @Override
  protected void onPostExecute(StreamInfo info) {
    // Null means doInBackground set error first; AsyncTask calls onCancelled instead of this
    // method after a cancel.
    if (info != null) {
      listener.onResult(info);
    } else {
      listener.onError(streamUrl, error);
    }
  }
}
