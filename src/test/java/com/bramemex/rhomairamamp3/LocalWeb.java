package com.bramemex.rhomairamamp3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A web server on this machine that stands for the hosts the data names: the JVM's standard proxy
 * settings point every plain HTTP request at it, so a URL such as http://example.com/feed.xml is
 * answered here by its path. Close it to restore direct connections.
 */
public final class LocalWeb implements AutoCloseable {

  /** A live stream's SHOUTcast status page: listeners, status, peak, max, unique, bitrate, song. */
  static final String STATUS = "<html><body>12,1,30,100,9,128,Live song</body></html>";
  /** The body served for every MP3. */
  static final byte[] MP3 = new byte[20000];

  /** One answer: status, content type and body. */
  public static final class Page {
    final int status;
    final String type;
    final byte[] body;
    /** Milliseconds to wait between chunks of the body, to make a slow download. */
    volatile int delayMillis;

    Page(int status, String type, byte[] body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }
  }

  private final HttpServer server;
  private final Map<String, Page> pages = new ConcurrentHashMap<>();
  private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

  public LocalWeb() throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", this::answer);
    server.start();
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    System.setProperty("http.nonProxyHosts", "");
  }

  /** Serves the body at the path (for any host) with status 200. */
  public Page serve(String path, String type, byte[] body) {
    return serve(path, 200, type, body);
  }

  public Page serve(String path, int status, String type, byte[] body) {
    Page page = new Page(status, type, body);
    pages.put(path, page);
    return page;
  }

  /**
   * Serves what a screen's entries name on the web: each url track, the streams' status page and
   * each podcast feed with its episodes. Returns the rows the screen lists then.
   */
  public List<AudioItem> serveEntries(Playlist entries, int episodes) {
    List<AudioItem> rows = new ArrayList<>();
    for (int i = 0; i < entries.size(); i++) {
      AudioItem entry = entries.getItem(i);
      if (entry.type == AudioItem.TrackType.PODCAST) {
        rows.addAll(serveFeed(entry.uri, episodes));
      } else {
        rows.add(entry);
        if (entry.type == AudioItem.TrackType.URL) {
          serve(path(entry.uri), "audio/mpeg", MP3);
        } else if (entry.type == AudioItem.TrackType.STREAM) {
          serve("/7.html", "text/html", STATUS.getBytes(StandardCharsets.UTF_8));
        }
      }
    }
    return rows;
  }

  /** Serves a feed of n episodes, each an MP3 served too; returns them as a screen lists them. */
  public List<AudioItem> serveFeed(String feedUrl, int n) {
    String feed = path(feedUrl);
    String name = feed.substring(feed.lastIndexOf('/') + 1).replace(".xml", "");
    List<AudioItem> episodes = new ArrayList<>();
    StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Podcast</title>");
    for (int k = 1; k <= n; k++) {
      String url = "http://example.com/audio/" + name + "-" + k + ".mp3";
      serve(path(url), "audio/mpeg", MP3);
      episodes.add(new AudioItem(url, "Episode " + k, "Episode " + k + " of the podcast",
          AudioItem.TrackType.URL));
      rss.append("<item><title>Episode ").append(k).append("</title><description>Episode ")
          .append(k).append(" of the podcast</description><enclosure url=\"").append(url)
          .append("\" type=\"audio/mpeg\" length=\"").append(MP3.length).append("\"/></item>");
    }
    rss.append("</channel></rss>");
    serve(feed, "application/rss+xml", rss.toString().getBytes(StandardCharsets.UTF_8));
    return episodes;
  }

  static String path(String url) {
    return android.net.Uri.parse(url).getPath();
  }

  /** How many requests the path has had. */
  public int hits(String path) {
    AtomicInteger n = hits.get(path);
    return n == null ? 0 : n.get();
  }

  private void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
    Page page = pages.get(path);
    try (OutputStream out = exchange.getResponseBody()) {
      if (page == null) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      exchange.getResponseHeaders().set("Content-Type", page.type);
      exchange.sendResponseHeaders(page.status, page.body.length);
      for (int i = 0; i < page.body.length; i += 1024) {
        out.write(page.body, i, Math.min(1024, page.body.length - i));
        out.flush();
        if (page.delayMillis > 0) {
          Thread.sleep(page.delayMillis);
        }
      }
    } catch (InterruptedException | IOException e) {
      // The client went away (a cancelled download): nothing more to send.
    }
  }

  @Override
  public void close() {
    server.stop(0);
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    System.clearProperty("http.nonProxyHosts");
  }
}
