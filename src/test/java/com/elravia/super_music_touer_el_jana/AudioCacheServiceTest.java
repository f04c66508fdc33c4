/*
 * Runs AudioCacheService against a local HTTP server and checks downloads, refusals, cancellation,
 * deletion, index save, load and merge, and status broadcasts. The server answers /missing paths
 * with 404 and .html paths with an HTML type. For /slow paths it sends 1000 bytes and then waits
 * for release. Broadcasts land in events, where statuses and hasEvent search them. drive plays the
 * system's part, running started services and the main looper until a condition holds or 20
 * seconds pass. Services are made through create so tearDown can destroy them.
 */
package com.elravia.super_music_touer_el_jana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String P = "com.elravia.super_music_touer_el_jana.";
  private static final String INDEX = "audio_cache.dat";
  /**
   * 200000 bytes, enough for the body to cross several reads. It is filled by i * 31 truncated to
   * a byte, e.g. index 9 gives 279 - 256 = 23, so any shifted or lost byte breaks
   * assertArrayEquals.
   */
  private static final byte[] AUDIO = new byte[200_000];

  static {
    for (int i = 0; i < AUDIO.length; i++)
      AUDIO[i] = (byte) (i * 31);
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> events = new ArrayList<>();
  private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
  /**
   * Records every broadcast it receives, in arrival order, for statuses and hasEvent.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      events.add(intent);
    }
  };
  /**
   * Starts at 1, so /slow responses block mid-body. Tests count it down to let the body finish;
   * tearDown does too, so a blocked handler can return before the server stops.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer server;
  private String base;
  /**
   * Written on the server's handler thread and read by the test thread, so it is volatile.
   */
  private volatile String accept;
  /**
   * One FileDownloader is reused for every start, fed with a rising startId, so it can track
   * several downloads at once.
   */
  private FileDownloader downloader;
  private int startId;

  @Before
  public void setUp() throws Exception {
    // Robolectric does not reset the support library's singleton: drop receivers of earlier tests
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    // Clearing the static field makes the next getInstance build a fresh manager with no
    // receivers.
    instance.set(null, null);
    AudioCacheMap.init(app);
    NetworkChecker.init(app);
    // Registers INDEX again before each test.
    AudioCacheService.registerCache(INDEX, null);
    // Port 0 lets the system pick a free port, which base then reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      accept = exchange.getRequestHeaders().getFirst("Accept");
      boolean html = path.endsWith(".html");
      exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
      // A length of 0 makes HttpServer use chunked transfer, so a held /slow body has no declared
      // size. Other paths declare all 200000 bytes, even the 404.
      exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/slow") ? 0 : AUDIO.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // The first 1000 bytes are flushed before any wait, so the client has data in hand while a
        // slow response is held.
        out.write(AUDIO, 0, 1000);
        out.flush();
        if (path.startsWith("/slow"))
          release.await();
        out.write(AUDIO, 1000, AUDIO.length - 1000);
      } catch (Exception e) {
        // the client went away
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    // Listens for every cache broadcast this suite checks; filter adds the default category to
    // match.
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter("STATUS_CHANGE", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"));
  }

  @After
  public void tearDown() {
    for (ServiceController<AudioCacheService> service : services)
      service.destroy();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    release.countDown();
    server.stop(0);
  }

  private static IntentFilter filter(String... events) {
    IntentFilter filter = new IntentFilter();
    for (String event : events)
      filter.addAction(P + "AudioCache.broadcast." + event);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    return filter;
  }

  /** The statuses broadcast for url, in order. */
  private List<String> statuses(String url) {
    List<String> result = new ArrayList<>();
    for (Intent event : events)
      if (event.getAction().endsWith("STATUS_CHANGE") && url.equals(event.getStringExtra(P + "extra.FILE")))
        result.add(event.getStringExtra(P + "extra.STATUS"));
    return result;
  }

  private boolean hasEvent(String event) {
    for (Intent intent : events)
      if (intent.getAction().equals(P + "AudioCache.broadcast." + event))
        return true;
    return false;
  }

  /**
   * Plays the system's part: every service the app starts (downloader, loader, saver, updater) is
   * run in a real instance, and posted work is run, until done holds.
   */
  private void drive(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 20_000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Each round handles at most one started service, chosen by class name: FileDownloader
      // through the shared instance's onStartCommand, the loader through onHandleIntent directly,
      // and the saver and updater through startCommand. Any other service is dropped.
      Intent next = shadowOf(app).getNextStartedService();
      if (next == null) {
        // With nothing started, a short sleep gives the server and worker threads time to progress
        // before the looper runs.
        Thread.sleep(5);
      } else {
        String name = next.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
          if (downloader == null)
            downloader = Robolectric.buildService(FileDownloader.class).create().get();
          downloader.onStartCommand(next, 0, ++startId);
        } else if (name.equals(AudioCacheLoader.class.getName())) {
          Robolectric.buildService(AudioCacheLoader.class, next).create().get().onHandleIntent(next);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
          Robolectric.buildService(AudioCacheSaver.class, next).create().startCommand(0, ++startId);
        } else if (name.equals(AudioCacheUpdater.class.getName())) {
          Robolectric.buildService(AudioCacheUpdater.class, next).create().startCommand(0, ++startId);
        }
      }
      // Runs the main looper's queued work each round, so callbacks and broadcasts posted by
      // worker threads reach events.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /**
   * Only creates the service; callers still call startCommand to deliver the DOWNLOAD intent.
   */
  private ServiceController<AudioCacheService> startDownload(String url) {
    Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
    return create(intent);
  }

  private ServiceController<AudioCacheService> create(Intent intent) {
    ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
    services.add(controller);
    return controller;
  }

  /** The service as a screen gets it on bind. */
  @SuppressWarnings("unchecked")
  private AudioCacheService bind() {
    ServiceController<AudioCacheService> controller = create(null);
    // A null intent gives a service as a screen sees it, with nothing started. The binder's
    // serviceReference yields the service instance itself.
    return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceReference.get();
  }

  private void writeIndex(String name, String url, String path) throws Exception {
    // Builds a one-entry index marking url as saved, DOWNLOADED and stored at path, then writes it
    // to the app's private file name.
    AudioCacheMap map = new AudioCacheMap(null);
    map.setSaved(url, true);
    map.setPath(url, path);
    map.setStatus(url, CacheItem.Status.DOWNLOADED);
    try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
      map.writeTo(out);
    }
  }

  @Test
  public void downloadsATrackSavesTheIndexAndAutoplays() throws Exception {
    String url = base + "/track.mp3";
    Intent play = new Intent().setClassName(app, P + "Audio592398");
    Intent download = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
        .putExtra(P + "extra.AUTOPLAY", true)
        .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getActivity(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
    ServiceController<AudioCacheService> controller = create(download);
    AudioCacheService service = controller.get();
    // Sets INDEX as the service's index before the command, so the finished download is recorded
    // in, and saved to, that file.
    service.switchFile(INDEX);
    controller.startCommand(0, 1);
    ShadowService shadow = shadowOf(service);
    assertEquals(R.id.audio_download_notification, shadow.getLastForegroundNotificationId());
    assertFalse(shadow.isForegroundStopped());

    // Waits for SAVED, which here comes after the download ends. The checks then cover the status
    // order, the file in the cache directory with an .mp3 name and the exact bytes, no leftover
    // .part, the Accept header sent, the foreground notification removed, the auto-play activity
    // started and the index on disk.
    drive(() -> hasEvent("SAVED"));
    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
    File file = new File(service.getLocalPath(url));
    assertEquals(new File(service.cache.getDirectory()), file.getParentFile());
    assertTrue(file.getName().endsWith(".mp3"));
    assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    assertFalse(new File(file + ".part").exists());
    assertTrue(service.isInCache(url));
    assertEquals("audio/*", accept);
    assertTrue(shadow.isForegroundStopped());
    assertTrue(shadow.getNotificationShouldRemoved());
    assertEquals(play.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
    AudioCacheMap saved = AudioCacheMap.readFrom(app.openFileInput(INDEX));
    assertTrue(saved.isInCache(url));
  }

  @Test
  public void aFailedOrRefusedDownloadEndsInErrorWithNoFileKept() throws Exception {
    String[] urls = {base + "/missing.mp3", base + "/page.html"};
    for (String url : urls) {
      ServiceController<AudioCacheService> controller = startDownload(url).startCommand(0, 1);
      AudioCacheService service = controller.get();
      // A 404 and an HTML content type must both end in ERROR, with neither the file nor its .part
      // kept.
      drive(() -> statuses(url).contains("ERROR"));
      File file = new File(service.getLocalPath(url));
      assertFalse(file.exists());
      assertFalse(new File(file + ".part").exists());
      assertFalse(service.isInCache(url));
      assertTrue(shadowOf(service).isForegroundStopped());
      // destroy returns the same controller, which is removed here so tearDown does not destroy it
      // a second time.
      services.remove(controller.destroy());
    }
    // a request with no URL starts nothing and leaves no download notification behind
    assertNull(shadowOf(startDownload("").startCommand(0, 1).get()).getLastForegroundNotification());
  }

  @Test
  public void cancelsARunningDownload() throws Exception {
    String url = base + "/slow.mp3";
    AudioCacheService service = startDownload(url).startCommand(0, 1).get();
    drive(() -> statuses(url).contains("DOWNLOADING"));
    // The body is held, so the download is still running when the cancel arrives. Waiting until no
    // service is pending lets the cancel be handled before release lets the body finish.
    service.cancelDownload(url);
    drive(() -> shadowOf(app).peekNextStartedService() == null);
    release.countDown();
    drive(() -> statuses(url).contains("CANCELLED"));
    File file = new File(service.getLocalPath(url));
    assertFalse(file.exists());
    // The .part may disappear only after CANCELLED, so this waits for it rather than asserting at
    // once.
    drive(() -> !new File(file + ".part").exists());
    assertFalse(statuses(url).contains("DOWNLOADED"));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aDownloadEndingAfterAFileSwitchIsMarkedInItsOwnIndex() throws Exception {
    String url = base + "/slow.mp3";
    AudioCacheService service = bind();
    service.switchFile(INDEX);
    service.downloadFile(url);
    drive(() -> statuses(url).contains("DOWNLOADING"));
    // The index changes mid-download: the finished file is not tracked in the new index, yet INDEX
    // on disk records it as DOWNLOADED with the full bytes.
    service.switchFile("other.dat");
    release.countDown();
    drive(() -> hasEvent("DOWNLOADED"));
    assertFalse(service.isItemTracked(url));
    AudioCacheMap index = AudioCacheMap.readFrom(app.openFileInput(INDEX));
    assertTrue(index.isInCache(url));
    assertEquals(CacheItem.Status.DOWNLOADED, index.getStatus(url));
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(index.getLocalPath(url)).toPath()));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deletesACachedFile() throws Exception {
    String url = base + "/kept.mp3";
    File file = new File(app.getFilesDir(), "kept.mp3");
    Files.write(file.toPath(), AUDIO);
    writeIndex(INDEX, url, file.getPath());
    AudioCacheService service = bind();
    service.switchFile(INDEX);
    drive(() -> hasEvent("LOADED"));

    service.onStartCommand(new Intent(P + "AudioCache.action.DELETE")
        .putExtra(P + "extra.FROM_URI", url), 0, 1);
    // After deletion the file is gone and the entry stays tracked, with status READY.
    drive(() -> hasEvent("DELETED"));
    assertFalse(file.exists());
    assertFalse(service.isInCache(url));
    assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
  }

  @Test
  public void savesTheIndexAndLoadsItBackInANewService() throws Exception {
    String url = base + "/a.mp3";
    AudioCacheService first = bind();
    first.switchFile(INDEX);
    drive(() -> shadowOf(app).peekNextStartedService() == null);
    first.setSaved(url, true);
    first.setProgress(url, 4200);
    first.setStatus(url, CacheItem.Status.PAUSED);
    first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", INDEX), 0, 1);
    drive(() -> hasEvent("SAVED"));
    // Destroys the first service and clears events, so the LOADED seen next can only come from the
    // second service.
    services.remove(0).destroy();
    events.clear();

    // registerCache is called again, as in setUp, before a new service binds and switches to
    // INDEX.
    AudioCacheService.registerCache(INDEX, null);
    AudioCacheService second = bind();
    second.switchFile(INDEX);
    drive(() -> hasEvent("LOADED"));
    CacheItem item = second.getCacheItem(url);
    assertTrue(item.saved);
    assertEquals(4200, item.progress);
    assertEquals(CacheItem.Status.PAUSED, item.status);
  }

  @Test
  public void aChangeMadeWhileTheIndexIsSavedIsStillUnsaved() throws Exception {
    String url = base + "/a.mp3";
    AudioCacheService service = bind();
    service.switchFile(INDEX);
    drive(() -> shadowOf(app).peekNextStartedService() == null);
    service.setStatus(url, CacheItem.Status.PLAYING);
    service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
    // The sleep lets the save begin before PAUSED is set. The ONLY_IF_CHANGED save must still
    // start AudioCacheSaver, which proves that change was not marked as saved.
    Thread.sleep(5);
    service.setStatus(url, CacheItem.Status.PAUSED);
    drive(() -> hasEvent("SAVED"));
    service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
    assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void mergesAScreensOldIndexOnBindAndDeletesIt() throws Exception {
    String url = base + "/old.mp3";
    writeIndex("Audio592407_cache.dat", url, "/music/old.mp3");
    AudioCacheService service = bind();
    service.switchFile(INDEX);
    service.mergeFile("Audio592407_cache.dat");
    // The merge finishes once the screen's old index file is deleted and its registration is
    // dropped, while INDEX stays registered.
    drive(() -> hasEvent("LOADED") && !app.getFileStreamPath("Audio592407_cache.dat").exists());
    assertTrue(service.isInCache(url));
    assertEquals("/music/old.mp3", service.getLocalPath(url));
    assertNull(AudioCacheService.getCache("Audio592407_cache.dat"));
    assertNotNull(AudioCacheService.getCache(INDEX));

    // A second merge of the now-missing file starts no service.
    service.mergeFile("Audio592407_cache.dat");
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void broadcastsEveryStatusChange() throws Exception {
    AudioCacheService service = bind();
    // Setting the same status twice still broadcasts twice, and setStatus alone makes an unknown
    // URL tracked.
    service.setStatus("http://x/a.mp3", CacheItem.Status.PLAYING);
    service.setStatus("http://x/a.mp3", CacheItem.Status.PLAYING);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("PLAYING", "PLAYING"), statuses("http://x/a.mp3"));
    assertTrue(service.isItemTracked("http://x/a.mp3"));
  }
}
