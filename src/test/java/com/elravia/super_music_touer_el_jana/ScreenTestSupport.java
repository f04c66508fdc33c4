package com.elravia.super_music_touer_el_jana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * What the screen tests share: a screen started as the launcher starts it, with the real AudioService
 * and AudioCacheService bound, and the helpers that drive it. Tasks either run at once, with the
 * started intents handed on by {@link #pump()}, or are queued and run by {@link #drain()}.
 */
abstract class ScreenTestSupport<A extends AppCompatActivity> {
  static final String P = "com.elravia.super_music_touer_el_jana.";

  /** Robolectric's retriever plus embedded pictures, which it lacks; keyed by the asset's descriptor offset. */
  @Implements(MediaMetadataRetriever.class)
  public static class PictureRetriever extends ShadowMediaMetadataRetriever {
    static final Map<String, byte[]> PICTURES = new HashMap<>();
    private String source;

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
      source = "fd@" + offset;
      super.setDataSource(fd, offset, length);
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
      return PICTURES.get(source);
    }
  }

  /** The platform retriever reads tags natively; this one hands out the test's tags and picture. */
  @Implements(MediaMetadataRetriever.class)
  public static class TaggedRetriever extends ShadowMediaMetadataRetriever {
    static final Map<Integer, String> TAGS = new HashMap<>();
    static byte[] picture;

    @Implementation
    @Override
    protected String extractMetadata(int key) {
      return TAGS.get(key);
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
      return picture;
    }
  }

  final Application app = RuntimeEnvironment.getApplication();
  /** Started intents: with {@link #pump()} those not for the AudioService, with {@link #drain()} all. */
  final List<Intent> started = new ArrayList<>();
  final Queue<Runnable> background = new ArrayDeque<>();
  final AtomicInteger statusHits = new AtomicInteger();
  volatile String statusPage;
  private final Class<A> screen;
  private boolean queued;
  private HttpServer server;
  AudioService audio;
  AudioCacheService cache;
  ActivityController<A> controller;
  A activity;

  ScreenTestSupport(Class<A> screen) {
    this.screen = screen;
  }

  /**
   * Android creates a bound service and hands its binder to the connection; Robolectric hands null
   * unless told. So the app's own service is created and its binder given for this bind intent.
   */
  static <T extends Service> T bind(Class<T> type, Intent intent) {
    Application app = RuntimeEnvironment.getApplication();
    T service = Robolectric.buildService(type, intent).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    return service;
  }

  static AudioService bindAudioService() {
    return bind(AudioService.class, new Intent(P + "audio.action.START", null, RuntimeEnvironment.getApplication(), AudioService.class));
  }

  static AudioCacheService bindCacheService() {
    return bind(AudioCacheService.class, new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
  }

  /** Tasks run at once; every source plays for the given time; storage is mounted, pictures and the cache cleared. */
  void setUpRunningTasks(int trackMillis) {
    DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    PictureRetriever.PICTURES.clear();
    AudioCacheService.registerCache("audio_cache.dat", null);
    audio = bindAudioService();
    cache = bindCacheService();
  }

  /**
   * Tasks are queued for {@link #drain()}; every source plays 65 s; localhost:8650 serves the status
   * page at /7.html (counted), the given body at the given path and "ID3" elsewhere.
   */
  void setUpQueuedTasks(String page, String pageBody, String status) throws Exception {
    queued = true;
    statusPage = status;
    for (int tries = 0; server == null; tries++) {
      try {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8650), 0);
      } catch (BindException e) {
        if (tries > 900) {
          throw e;
        }
        Thread.sleep(200);
      }
    }
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      if (path.equals("/7.html")) {
        statusHits.incrementAndGet();
      }
      byte[] body = (path.equals("/7.html") ? statusPage : path.equals(page) ? pageBody : "ID3").getBytes("UTF-8");
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    ShadowPausedAsyncTask.overrideExecutor(background::add);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    TaggedRetriever.TAGS.clear();
    TaggedRetriever.picture = null;
    audio = bindAudioService();
    cache = bindCacheService();
  }

  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  /** Builds the screen from its launcher intent up to resumed, without running what it posts. */
  void start(int autoPlayTrack) {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
    if (autoPlayTrack >= 0) {
      intent.putExtra("AutoPlayTrack", autoPlayTrack);
    }
    controller = Robolectric.buildActivity(screen, intent).setup();
    activity = controller.get();
  }

  void launch(int autoPlayTrack) {
    start(autoPlayTrack);
    settle();
  }

  void recreate() {
    controller.recreate();
    activity = controller.get();
    settle();
  }

  void settle() {
    if (queued) {
      drain();
    } else {
      pump();
    }
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Hands what the screen started to the AudioService, as the system would, and runs what is posted. */
  void pump() {
    idle();
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
      if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
        audio.onStartCommand(i, 0, 1);
      } else {
        started.add(i);
      }
    }
  }

  /** Runs posted work, background tasks, and the manager and player intents, until all is quiet. */
  void drain() {
    for (int round = 0; round < 100; round++) {
      idle();
      Runnable task = background.poll();
      Intent intent = task == null ? shadowOf(app).getNextStartedService() : null;
      if (task != null) {
        task.run();
      } else if (intent == null) {
        return;
      } else {
        started.add(intent);
        if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
          audio.onStartCommand(intent, 0, round);
        } else {
          manage(intent);
        }
      }
    }
  }

  /** Runs an intent for the screen's own playlist manager as its IntentService would; others are kept only. */
  void manage(Intent intent) {
  }

  /** The last started intent with this action, or null. */
  Intent last(String action) {
    for (int i = started.size() - 1; i >= 0; i--) {
      if (action.equals(started.get(i).getAction())) {
        return started.get(i);
      }
    }
    return null;
  }

  Intent lastSoundRequest() {
    Intent set = started.get(started.size() - 1);
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    return set;
  }

  RecyclerView list() {
    RecyclerView list = activity.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 1600);
    return list;
  }

  View row(int position) {
    return list().getLayoutManager().findViewByPosition(position);
  }

  void tap(int position) {
    row(position).performClick();
    settle();
  }

  void click(int id) {
    activity.findViewById(id).performClick();
    settle();
  }

  /** Picks an options-menu entry as the toolbar hands it to the screen. */
  boolean select(int id) {
    boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
    settle();
    return handled;
  }

  static String text(Object root, int id) {
    View v = (root instanceof Dialog) ? ((Dialog) root).findViewById(id) : ((Activity) root).findViewById(id);
    return ((TextView) v).getText().toString();
  }

  /** The view's text while it is shown, else null. */
  static String shown(Object root, int id) {
    View v = (root instanceof Dialog) ? ((Dialog) root).findViewById(id) : ((Activity) root).findViewById(id);
    return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
  }

  Dialog shownDialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  void ok(Dialog dialog) {
    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle();
  }

  /** Long-presses a row as a dialog; picks the context entry with the given title, or returns all titles when 0. */
  List<String> contextItem(int position, int titleRes) {
    assertTrue(row(position).performLongClick());
    android.app.AlertDialog menu = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ListAdapter items = menu.getListView().getAdapter();
    List<String> titles = new ArrayList<>();
    for (int k = 0; k < items.getCount(); k++) {
      titles.add(((MenuItem) items.getItem(k)).getTitle().toString());
      if (titleRes != 0 && titles.get(k).equals(app.getString(titleRes))) {
        shadowOf(menu).clickOnItem(k);
        pump();
        return titles;
      }
    }
    assertEquals(0, titleRes);
    menu.dismiss();
    return titles;
  }

  /** The context menu a row's long-press builds, from its adapter and this screen. */
  ContextMenu contextMenu(int position) {
    ContextMenu menu = new ContextMenuBuilder(activity);
    row(position).createContextMenu(menu);
    return menu;
  }

  List<Integer> contextGroups(int position) {
    ContextMenu menu = contextMenu(position);
    List<Integer> groups = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) {
      groups.add(menu.getItem(i).getGroupId());
    }
    return groups;
  }

  /** Selects the row's context entries of the given group, without running what they post. */
  void choose(int position, int group) {
    ContextMenu menu = contextMenu(position);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        assertTrue(activity.onContextItemSelected(menu.getItem(i)));
      }
    }
  }

  String prefs(String key) {
    return app.getSharedPreferences(P + "AudioActivity", Activity.MODE_PRIVATE).getString(key, null);
  }

  String sentText() {
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    return sent.getStringExtra(Intent.EXTRA_TEXT);
  }

  void setWriteSettings(int mode) {
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
  }

  static long offsetOf(String asset) throws Exception {
    try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(asset)) {
      return afd.getStartOffset();
    }
  }

  static byte[] png(int width, int height) {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    return png.toByteArray();
  }

  /** Up on the action bar starts the first screen on top of the task and finishes this one. */
  void assertUpGoesToAudio592398() {
    assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    Intent up = shadowOf(activity).getNextStartedActivity();
    assertEquals(P + "Audio592398", up.getComponent().getClassName());
    assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    assertTrue(activity.isFinishing());
  }
}
