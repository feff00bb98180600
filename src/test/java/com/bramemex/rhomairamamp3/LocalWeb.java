package com.bramemex.rhomairamamp3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A web server on this machine that stands for the hosts the data names: the JVM's standard proxy
 * settings point every plain HTTP request at it, so a URL such as http://example.com/feed.xml is
 * answered here by its path. Close it to restore direct connections.
 */
public final class LocalWeb implements AutoCloseable {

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
