/*
 * Runs Fetcher against a local HTTP server that answers /7.html with a chosen status code and
 * body. fetch starts the task with a stream uri on that host and port, waits for it, and idles the
 * main looper so its callbacks run. A good page yields one FetchResult holding the seven
 * comma-separated fields. Each failure yields onPathResult with the stream uri and a negative
 * status, followed by the shared empty result.
 */
package com.elravia.super_music_touer_el_jana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FetcherTest {
  private HttpServer server;
  /**
   * Volatile because the handler reads them on the server's own thread.
   */
  private volatile int code;
  private volatile String body;
  private final List<Object> events = new ArrayList<>();

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port, which fetch then reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(code, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private String fetch(int port) throws Exception {
    // The server serves only /7.html, so the fetcher must reach the status page from this stream
    // uri's host and port.
    String uri = "http://127.0.0.1:" + port + "/;stream.mp3";
    events.clear();
    Fetcher fetcher = new Fetcher(new Fetcher.FetchCallback() {
      @Override
      public void onPlaylistResult(FetchResult result) {
        events.add(result);
      }

      @Override
      public void onPathResult(String path, int status) {
        events.add(path + " " + status);
      }
    });
    fetcher.execute(uri);
    // get blocks until the background work ends; the idle below then delivers the result callbacks
    // posted to the main looper.
    fetcher.get();
    shadowOf(Looper.getMainLooper()).idle();
    return uri;
  }

  private void assertFailure(String uri, int status) {
    assertEquals(2, events.size());
    assertEquals(uri + " " + status, events.get(0));
    // assertSame: failures hand over the one shared empty instance, not a new one.
    assertSame(FetchResult.empty(), events.get(1));
  }

  @Test
  public void statusPageGivesTheSevenFields() throws Exception {
    code = 200;
    // An upper-case BODY tag still parses, and the song title is everything after the sixth comma,
    // inner commas included.
    body = "<html><head></head><BODY>12,1,40,100,9,128,Band, The - Song, Part 2</BODY></html>";
    fetch(server.getAddress().getPort());
    assertEquals(1, events.size());
    FetchResult r = (FetchResult) events.get(0);
    assertEquals(12, r.currentListeners);
    assertEquals(1, r.streamStatus);
    assertEquals(40, r.peakListeners);
    assertEquals(100, r.maxListeners);
    assertEquals(9, r.uniqueListeners);
    assertEquals(128, r.bitrate);
    assertEquals("Band, The - Song, Part 2", r.getSongTitle());
  }

  @Test
  public void failuresReportTheStreamUriAndCodeThenTheEmptyResult() throws Exception {
    int port = server.getAddress().getPort();
    code = 404;
    body = "<html><body>1,1,1,1,1,1,x</body></html>";
    // Status codes seen here: an HTTP error gives -3, a page without the fields gives -1, and a
    // refused connection gives -2.
    assertFailure(fetch(port), -3);
    code = 200;
    body = "<html><body>Not a Shoutcast server</body></html>";
    assertFailure(fetch(port), -1);
    int closedPort;
    // The socket is closed when the block ends, so nothing listens on closedPort.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    assertFailure(fetch(closedPort), -2);
  }
}
