package com.bramemex.rhomairamamp3;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status of a SHOUTcast stream, read from its /7.html page:
 * {@code <html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
 * bitrate,songtitle</body></html>}.
 */
public class StreamInfo {
  private static final StreamInfo EMPTY = new StreamInfo();
  private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /** 0 when the source is offline. */
  public int status;
  public int currentListeners;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  public int bitrate;
  private String songTitle = "";

  /** The shared "no status" value; callers compare with it by identity. */
  public static StreamInfo empty() {
    return EMPTY;
  }

  /**
   * Parses a status page. The song title is the rest of the line, commas and all.
   *
   * @throws NumberFormatException when the page is not a status line
   */
  public static StreamInfo parse(String page) {
    Matcher body = BODY.matcher(page);
    String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);
    if (fields.length < 7) {
      throw new NumberFormatException("Not a status line: " + page);
    }
    StreamInfo info = new StreamInfo();
    info.currentListeners = Integer.parseInt(fields[0].trim());
    info.status = Integer.parseInt(fields[1].trim());
    info.peakListeners = Integer.parseInt(fields[2].trim());
    info.maxListeners = Integer.parseInt(fields[3].trim());
    info.uniqueListeners = Integer.parseInt(fields[4].trim());
    info.bitrate = Integer.parseInt(fields[5].trim());
    info.songTitle = fields[6];
    return info;
  }

  public String getSongTitle() {
    return songTitle;
  }
}
