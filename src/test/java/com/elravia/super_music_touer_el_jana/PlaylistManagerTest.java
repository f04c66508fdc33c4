/*
 * Tests the four per-screen playlist managers by building each with Robolectric and handing it the
 * LOAD, SAVE, EXPAND or CANCEL intents the screens send. listen registers for a screen's manager
 * broadcasts, and next polls the main looper until one arrives and checks its action. Results are
 * read from the broadcast extras, from each manager's static current playlist, and from the status
 * its helpers read back. Expansion tests serve remote playlists on localhost:8650. Most tests call
 * onHandleIntent directly on the test thread. The final test starts the manager so that a CANCEL
 * can reach an expansion blocked on the network.
 */
package com.elravia.super_music_touer_el_jana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The four playlist managers, started with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String P = "com.elravia.super_music_touer_el_jana.";
  /**
   * Prefix of the managers' extras; the screen name is not part of it.
   */
  private static final String X = P + "PlaylistManager.extra.";
  private static final long DAY = 86400000L;
  /** The host and port the sample track arrays name. */
  private static final String HOST = "http://localhost:8650";
  /**
   * Id given to Audio592407's list before expanding; the expanded and cancelled results carry it
   * back.
   */
  private static final String AUDIO592407_ID = "Audio592407/playlist_1031984_879380_592407";

  private final Application ctx = RuntimeEnvironment.getApplication();
  private final List<Intent> got = new ArrayList<>();
  private HttpServer server;

  @After
  public void stopServer() {
    // Only the tests that call serve start a server.
    if (server != null) {
      server.stop(0);
    }
  }

  /** Registers for a screen's manager broadcasts, as its PlaylistManagerReceiver does. */
  private void listen(String screen) {
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        got.add(intent);
      }
    }, filter);
  }

  /** Delivers the posted broadcasts and returns the next one, which must be {@code name}. */
  private Intent next(String name) throws InterruptedException {
    // Broadcasts may be posted from a worker thread, so the loop idles the looper and sleeps 20 ms
    // between tries, up to 500 tries (about 10 s).
    for (int i = 0; i < 500 && got.isEmpty(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (got.isEmpty()) {
        Thread.sleep(20);
      }
    }
    assertFalse("no broadcast " + name, got.isEmpty());
    // Broadcasts are consumed in arrival order, so successive calls check the sequence.
    Intent intent = got.remove(0);
    assertTrue(intent.getAction(), intent.getAction().endsWith(".broadcast." + name));
    return intent;
  }

  private Intent job(Class<?> manager, String action, String filename) {
    // Audio592398_PlaylistManager gives Audio592398, the name used in the manager's action prefix.
    String screen = manager.getSimpleName().replace("_PlaylistManager", "");
    Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action, null, ctx, manager);
    if (filename != null) {
      intent.putExtra(X + "FILENAME", filename);
    }
    return intent;
  }

  private Intent load(Class<?> manager, String filename, long maxAge) {
    return job(manager, "LOAD", filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
  }

  /** EXPAND as the screens' expandPlaylist sends it. */
  private Intent expand(Class<?> manager, int files, int titles, int descriptions, int types, String filename) {
    // With SAVE_AFTER_EXPANDING set, a successful expansion is followed by PLAYLIST_SAVED under
    // the same file name.
    return job(manager, "EXPAND", filename).putExtra(X + "FILES_RES_ID", files).putExtra(X + "TITLES_RES_ID", titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", descriptions).putExtra(X + "TRACK_TYPES_RES_ID", types)
        .putExtra(X + "SAVE_AFTER_EXPANDING", true);
  }

  /** Makes Audio592407's list as the screen builds it before expanding current, and returns its EXPAND. */
  private Intent expandAudio592407() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ctx);
    builder.id = AUDIO592407_ID;
    Audio592407_PlaylistManager.setCurrentPlaylist(builder.build());
    return expand(Audio592407_PlaylistManager.class, R.array.Audio592407_track_files, R.array.Audio592407_track_titles,
        R.array.Audio592407_track_descriptions, R.array.Audio592407_track_types, "Audio592407_playlist.json");
  }

  private Playlist localList(String name) {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ctx);
    builder.name = name;
    return builder.addTracks(ctx, R.array.Audio592398_track_files, R.array.Audio592398_track_titles,
        R.array.Audio592398_track_descriptions, R.array.Audio592398_track_types).build();
  }

  private void serve(String path, HttpHandler handler) throws IOException {
    // Fixed port, because the expanded uris must match the track arrays.
    server = HttpServer.create(new InetSocketAddress("localhost", 8650), 0);
    server.createContext(path, handler);
    server.start();
  }

  private static void reply(HttpExchange exchange, String body) throws IOException {
    byte[] bytes = body.getBytes("UTF-8");
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  @Test
  public void savesThePlaylistAndLoadsItBack() throws Exception {
    listen("Audio592398");
    Playlist playlist = localList("Audio592398/playlist_1031984_879380_592398");
    Audio592398_PlaylistManager.setCurrentPlaylist(playlist);
    Intent save = job(Audio592398_PlaylistManager.class, "SAVE", "Audio592398_playlist.json");
    // onHandleIntent runs on the test thread, so the job has finished when the call returns.
    Robolectric.buildService(Audio592398_PlaylistManager.class, save).create().get().onHandleIntent(save);
    assertEquals("Audio592398_playlist.json", next("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
    assertEquals(PlaylistStatus.SAVED, Audio592398_PlaylistManager.getStatus(ctx));

    // The current list is cleared so that the LOAD must read the saved file.
    Audio592398_PlaylistManager.setCurrentPlaylist(null);
    Intent load = load(Audio592398_PlaylistManager.class, "Audio592398_playlist.json", DAY);
    Robolectric.buildService(Audio592398_PlaylistManager.class, load).create().get().onHandleIntent(load);
    assertEquals(playlist.id, next("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
    Playlist loaded = Audio592398_PlaylistManager.getCurrentPlaylist();
    assertEquals(3, loaded.size());
    assertEquals("Evening Tone", loaded.getItem(2).title);
    // A freshly loaded file reports FRESH, where the save before it reported SAVED.
    assertEquals(PlaylistStatus.FRESH, Audio592398_PlaylistManager.getStatus(ctx));
  }

  @Test
  public void loadReportsAMissingOrStaleFileAndMaxAgeZeroTakesAnyAge() throws Exception {
    listen("Audio592402");
    String name = "Audio592402_playlist.json";
    Intent load = load(Audio592402_PlaylistManager.class, name, DAY);
    Robolectric.buildService(Audio592402_PlaylistManager.class, load).create().get().onHandleIntent(load);
    // No file exists yet, so the first LOAD reports NOT_FOUND.
    assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

    new Playlist.PlaylistLoader(localList("Audio592402/playlist_1031984_879380_592402")).save(ctx, name);
    File file = ctx.getFileStreamPath(name);
    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    // The saved timestamp is rewritten to two days ago, older than the one-day limit, so the same
    // LOAD now reports STALE.
    Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 2 * DAY).toString().getBytes("UTF-8"));
    Robolectric.buildService(Audio592402_PlaylistManager.class, load).create().get().onHandleIntent(load);
    assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
    assertEquals(PlaylistStatus.STALE, Audio592402_PlaylistManager.readStatus(ctx));

    // The intent from createLoadIntent loads the two-day-old file that the one-day limit refused.
    Intent any = Audio592402_PlaylistManager.createLoadIntent(ctx, name);
    Robolectric.buildService(Audio592402_PlaylistManager.class, any).create().get().onHandleIntent(any);
    assertEquals("Audio592402/playlist_1031984_879380_592402", next("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
  }

  @Test
  public void expandFetchesTheRemotePlaylistThenSaves() throws Exception {
    // An M3U file with two entries, the second titled by an EXTINF line.
    serve("/radio.m3u", exchange -> reply(exchange, "#EXTM3U\n" + HOST + "/live/one\n#EXTINF:-1,Two\n" + HOST + "/live/two\n"));
    listen("Audio592407");
    Intent expand = expandAudio592407();
    Robolectric.buildService(Audio592407_PlaylistManager.class, expand).create().get().onHandleIntent(expand);

    assertEquals(AUDIO592407_ID, next("PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
    Playlist expanded = Audio592407_PlaylistManager.getCurrentPlaylist();
    // The remote playlist's uri is replaced by what it lists: it no longer appears, and the list's
    // entry is the last track at index 4.
    assertEquals(5, expanded.size());
    assertEquals(-1, expanded.indexOfUri(HOST + "/radio.m3u"));
    assertEquals(HOST + "/live/two", expanded.getUri(4));
    assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(3).type);
    assertEquals("Audio592407_playlist.json", next("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
    assertEquals(PlaylistStatus.SAVED, Audio592407_PlaylistManager.readStatus(ctx));
    assertTrue(ctx.getFileStreamPath("Audio592407_playlist.json").length() > 0);
  }

  @Test
  public void aFileThatHoldsNoPlaylistEndsTheLoadInError() throws Exception {
    listen("Audio592407");
    // A file of text that is not a playlist makes LOAD end with ERROR_LOADING and clears the
    // loading status.
    Files.write(ctx.getFileStreamPath("Audio592407_playlist.json").toPath(), "not a playlist".getBytes("UTF-8"));
    Intent load = load(Audio592407_PlaylistManager.class, "Audio592407_playlist.json", DAY);
    Robolectric.buildService(Audio592407_PlaylistManager.class, load).create().get().onHandleIntent(load);
    assertEquals("ERROR_LOADING", next("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
    assertFalse(Audio592407_PlaylistManager.isLoading(ctx));
  }

  @Test
  public void anExpansionAskedAfterACancelIsReportedCancelledOnce() throws Exception {
    listen("Audio592407");
    Intent expand = expandAudio592407();
    Audio592407_PlaylistManager manager = Robolectric.buildService(Audio592407_PlaylistManager.class, expand).create().get();
    // CANCEL goes through onStartCommand before the expansion is handled, so the expansion finds
    // itself cancelled before it starts.
    manager.onStartCommand(job(Audio592407_PlaylistManager.class, "CANCEL", null), 0, 1);
    manager.onHandleIntent(expand);
    assertEquals("CANCELLED_EXPANDING", next("ERROR").getStringExtra(X + "STATUS"));
    shadowOf(Looper.getMainLooper()).idle();
    // After idling, nothing else was broadcast: the cancelled expansion reports once and does not
    // save.
    assertTrue(got.isEmpty());
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio592407_PlaylistManager.readStatus(ctx));
  }

  @Test
  public void statusQueriesCountExpandingAsLoadingAndSaving() {
    assertEquals(PlaylistStatus.UNKNOWN, Audio592407_PlaylistManager.readStatus(ctx));
    // Status is stored as a string under STATUS in this screen's shared preferences.
    SharedPreferences prefs = ctx.getSharedPreferences(P + "Audio592407.PlaylistManager", Context.MODE_PRIVATE);
    // status -> isLoading, isExpanding, isSaving
    String[][] rows = {{"LOADING", "100"}, {"EXPANDING", "111"}, {"SAVING", "001"}, {"SAVED", "000"}};
    for (String[] row : rows) {
      // commit writes synchronously, so the helpers read the new value right away.
      prefs.edit().putString("STATUS", row[0]).commit();
      assertEquals(row[0], row[1], (Audio592407_PlaylistManager.isLoading(ctx) ? "1" : "0")
          + (Audio592407_PlaylistManager.isExpanding(ctx) ? "1" : "0") + (Audio592407_PlaylistManager.isSaving(ctx) ? "1" : "0"));
    }
  }

  @Test
  public void saveWithoutAFileNameIsAnError() throws Exception {
    listen("Audio592413");
    Audio592413_PlaylistManager.setCurrentPlaylist(localList("Audio592413/playlist_1031984_879380_592413"));
    // No FILENAME extra is sent, so SAVE ends with an ERROR carrying ERROR_SAVING.
    Intent save = job(Audio592413_PlaylistManager.class, "SAVE", null);
    Robolectric.buildService(Audio592413_PlaylistManager.class, save).create().get().onHandleIntent(save);
    assertEquals("ERROR_SAVING", next("ERROR").getStringExtra(X + "STATUS"));
    assertEquals(PlaylistStatus.ERROR_SAVING, Audio592413_PlaylistManager.readStatus(ctx));
  }

  @Test
  public void cancelStopsARunningExpansion() throws Exception {
    // asked signals that the request reached the server; answer holds the response back until the
    // CANCEL has been sent.
    CountDownLatch asked = new CountDownLatch(1);
    CountDownLatch answer = new CountDownLatch(1);
    serve("/podcast.rss", exchange -> {
      asked.countDown();
      try {
        // The wait is bounded so that a stuck test still releases the server thread.
        answer.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      reply(exchange, "<rss><channel><item><title>E1</title><enclosure url=\"/e1.mp3\"/></item></channel></rss>");
    });
    listen("Audio592413");
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ctx);
    builder.name = "Audio592413/playlist_1031984_879380_592413";
    Audio592413_PlaylistManager.setCurrentPlaylist(builder.build());
    Intent expand = expand(Audio592413_PlaylistManager.class, R.array.Audio592413_track_files, R.array.Audio592413_track_titles,
        R.array.Audio592413_track_descriptions, R.array.Audio592413_track_types, "Audio592413_playlist.json");
    // Started as startService does: the expansion runs on the manager's worker thread.
    ServiceController<Audio592413_PlaylistManager> manager =
        Robolectric.buildService(Audio592413_PlaylistManager.class, expand).create().startCommand(0, 1);
    // Waiting for asked ensures the expansion is in flight before its status is checked and the
    // cancel is sent.
    assertTrue(asked.await(10, TimeUnit.SECONDS));
    assertTrue(Audio592413_PlaylistManager.isExpanding(ctx));
    assertTrue(Audio592413_PlaylistManager.isLoadingOrExpanding(ctx) && Audio592413_PlaylistManager.isSavingOrExpanding(ctx));

    // A second start, with id 2, delivers CANCEL while the first job is blocked on the server.
    manager.withIntent(job(Audio592413_PlaylistManager.class, "CANCEL", null)).startCommand(0, 2);
    answer.countDown();
    Intent error = next("ERROR");
    assertEquals("CANCELLED_EXPANDING", error.getStringExtra(X + "STATUS"));
    assertEquals(builder.name, error.getStringExtra(X + "PLAYLIST_ID"));
    // The episode that arrives after the cancel is not added, so the list stays empty.
    assertEquals(0, Audio592413_PlaylistManager.getCurrentPlaylist().size());
    assertFalse(Audio592413_PlaylistManager.isExpanding(ctx));
    // After destroy and a final idle, no broadcast beyond the single ERROR may have arrived.
    manager.destroy();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(got.isEmpty());
  }
}
