package com.elravia.super_music_touer_el_jana;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio592413 as the launcher starts it, with its real playlist manager, player and cache services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Audio592413Test.TaggedRetriever.class)
public class Audio592413Test {
  private static final String P = "com.elravia.super_music_touer_el_jana.";
  private static final String PM = P + "Audio592413.PlaylistManager.action.";
  private static final String HOST = "http://localhost:8650/";
  private static final String RSS = "<rss><channel><title>Feed</title>"
      + "<item><title>Ep 1</title><description>First</description><enclosure url=\"" + HOST + "ep1.mp3\"/></item>"
      + "<item><title>Ep 2</title><enclosure url=\"" + HOST + "ep2.mp3\"/></item></channel></rss>";

  /** The platform retriever reads tags natively; this one hands out the test's tags and picture. */
  @Implements(MediaMetadataRetriever.class)
  public static class TaggedRetriever extends ShadowMediaMetadataRetriever {
    static String album;
    static byte[] picture;

    @Implementation
    @Override
    protected String extractMetadata(int key) {
      return key == MediaMetadataRetriever.METADATA_KEY_ALBUM ? album : null;
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
      return picture;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final Queue<Runnable> background = new ArrayDeque<>();
  private final List<Intent> started = new ArrayList<>();
  private final AtomicInteger statusHits = new AtomicInteger();
  private volatile String statusPage = "<html><body>4,1,8,32,6,128,Test tone, live</body></html>";
  private HttpServer server;
  private AudioService audio;
  private AudioCacheService cache;
  private ActivityController<Audio592413> controller;
  private Audio592413 activity;

  @Before
  public void setUp() throws Exception {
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
      byte[] body = (path.equals("/7.html") ? statusPage : path.equals("/podcast.rss") ? RSS : "ID3").getBytes("UTF-8");
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    ShadowPausedAsyncTask.overrideExecutor(background::add);
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    TaggedRetriever.album = null;
    TaggedRetriever.picture = null;
    audio = Robolectric.buildService(AudioService.class).create().get();
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(P + "audio.action.START", null, app, AudioService.class),
        new ComponentName(app, AudioService.class), audio.onBind(null));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
        new ComponentName(app, AudioCacheService.class), cache.onBind(null));
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private void launch(int autoPlayTrack) {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, Audio592413.class);
    if (autoPlayTrack >= 0) {
      intent.putExtra("AutoPlayTrack", autoPlayTrack);
    }
    controller = Robolectric.buildActivity(Audio592413.class, intent).setup();
    activity = controller.get();
    drain();
  }

  /** Runs posted work, background tasks, and the manager and player intents, until all is quiet. */
  private void drain() {
    for (int round = 0; round < 100; round++) {
      shadowOf(getMainLooper()).idle();
      Runnable task = background.poll();
      Intent intent = task == null ? shadowOf(app).getNextStartedService() : null;
      if (task != null) {
        task.run();
      } else if (intent == null) {
        return;
      } else {
        started.add(intent);
        String name = intent.getComponent().getClassName();
        if (name.equals(Audio592413_PlaylistManager.class.getName())) {
          Robolectric.buildService(Audio592413_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioService.class.getName())) {
          audio.onStartCommand(intent, 0, round);
        }
      }
    }
  }

  private Intent last(String action) {
    for (int i = started.size() - 1; i >= 0; i--) {
      if (action.equals(started.get(i).getAction())) {
        return started.get(i);
      }
    }
    return null;
  }

  private RecyclerView list() {
    RecyclerView list = activity.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 1600);
    return list;
  }

  private View row(int position) {
    return list().getLayoutManager().findViewByPosition(position);
  }

  private void tap(int position) {
    row(position).performClick();
    drain();
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    drain();
  }

  private boolean menu(int id) {
    boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
    drain();
    return handled;
  }

  /** Long-presses a row: the groups of the menu its adapter and this screen build. */
  private List<Integer> contextGroups(int position) {
    ContextMenu menu = new ContextMenuBuilder(activity);
    row(position).createContextMenu(menu);
    List<Integer> groups = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) {
      groups.add(menu.getItem(i).getGroupId());
    }
    return groups;
  }

  private void pick(int position, int group) {
    ContextMenu menu = new ContextMenuBuilder(activity);
    row(position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        assertTrue(activity.onContextItemSelected(menu.getItem(i)));
      }
    }
    drain();
  }

  private static String text(Object root, int id) {
    View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((Dialog) root).findViewById(id);
    return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
  }

  private Dialog shownDialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  private void ok(Dialog dialog) {
    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    drain();
  }

  private String sentText() {
    Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void firstStartExpandsTheFeedShowsAndSavesTheList() {
    launch(-1);
    assertNotNull(last(PM + "LOAD"));
    assertNotNull(last(PM + "EXPAND"));
    assertEquals(5, list().getAdapter().getItemCount());
    assertEquals("Show Intro", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
    assertEquals("Ep 2", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
    assertEquals(HOST + "ep1.mp3", ((AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(3)).uri);
    assertTrue(app.getFileStreamPath("Audio592413_playlist.json").exists());
  }

  @Test
  public void restartedAppLoadsTheSavedListWithoutExpanding() {
    launch(-1);
    controller.pause().stop().destroy();
    drain();
    started.clear();
    launch(-1);
    assertNotNull(last(PM + "LOAD"));
    assertNull(last(PM + "EXPAND"));
    assertEquals(5, list().getAdapter().getItemCount());
  }

  @Test
  public void refreshShowsTheSpinnerUntilExpanded() {
    launch(-1);
    MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    started.clear();
    activity.onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    drain();
    assertNotNull(last(PM + "EXPAND"));
    assertFalse(refresh.isActionViewExpanded());
  }

  @Test
  public void tapOnARowPlaysItAndUpdatesTitleTimesAndSeekBar() {
    launch(-1);
    tap(0);
    assertEquals(0, last(P + "audio.action.PLAY").getIntExtra(P + "extra.TRACK_INDEX", -1));
    assertTrue(audio.isPlaying());
    assertEquals("Show Intro", text(activity, R.id.track_title));
    assertEquals("1:05", text(activity, R.id.time_total));
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals("0:02", text(activity, R.id.time_current));
    SeekBar bar = activity.findViewById(R.id.seekbar);
    assertEquals(65000, bar.getMax());
    assertTrue(bar.getProgress() >= 2000);
  }

  @Test
  public void remoteTrackAndLiveStreamPlayStreaming() {
    launch(-1);
    tap(1);
    assertEquals(HOST + "tone.mp3", audio.getCurrentItem().uri);
    assertTrue(audio.isPlaying() && audio.isStreaming());
    tap(2);
    assertEquals(HOST + "stream", audio.getCurrentItem().uri);
    assertTrue(audio.isPlaying() && audio.isStreaming());
  }

  @Test
  public void buttonsMoveTheCursorUntilTheServiceHoldsThisList() {
    launch(-1);
    audio.setPlaylist(new Playlist.PlaylistBuilder("other", "other").build());
    click(R.id.next);
    click(R.id.next);
    click(R.id.next);
    click(R.id.prev);
    assertNull(last(P + "audio.action.NEXT"));
    click(R.id.play);
    assertEquals(1, last(P + "audio.action.PLAY").getIntExtra(P + "extra.TRACK_INDEX", -1));
    assertEquals(HOST + "tone.mp3", audio.getCurrentItem().uri);
    click(R.id.pause);
    assertTrue(audio.isPaused());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    click(R.id.next);
    assertEquals(2, audio.getPlaylist().getCurrentIndex());
    click(R.id.prev);
    assertEquals(1, audio.getPlaylist().getCurrentIndex());
    assertTrue(audio.isPlaying());
  }

  @Test
  public void dragOnTheSeekBarSeeks() {
    launch(-1);
    tap(0);
    SeekBar bar = activity.findViewById(R.id.seekbar);
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
    drain();
    assertTrue(audio.getCurrentPosition() >= 30000);
    assertEquals("0:30", text(activity, R.id.time_current));
  }

  @Test
  public void menuStopsAndHasNoCurrentTrackToGoTo() {
    launch(-1);
    tap(0);
    assertTrue(menu(R.id.stop));
    assertNotNull(last(P + "audio.action.STOP"));
    assertTrue(audio.isStopped());
    assertEquals("", text(activity, R.id.track_title));
    menu(R.id.goto_current_track);
    assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
    launch(-1);
    SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
    click(R.id.indicator_shuffle);
    assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    menu(R.id.shuffle_mode_off);
    assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    click(R.id.indicator_repeat);
    click(R.id.indicator_repeat);
    assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    menu(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    controller.pause().stop().destroy();
    launch(-1);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
  }

  @Test
  public void shareFromTheMenuAndFromARow() {
    launch(-1);
    menu(R.id.share);
    assertEquals(activity.getString(R.string.listening_to, AppNames.getName(activity, AppNames.getNameIndex(activity))),
        sentText());
    tap(1);
    menu(R.id.share);
    assertEquals(activity.getString(R.string.listening_to, "Remote Episode") + " " + HOST + "tone.mp3", sentText());
    pick(0, 4);
    assertEquals(activity.getString(R.string.listening_to, "Show Intro"), sentText());
  }

  @Test
  public void trackInfoShowsTagsAndPictureAndHidesAStalePicture() throws Exception {
    TaggedRetriever.album = "Test Album";
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    TaggedRetriever.picture = png.toByteArray();
    launch(-1);
    assertEquals(Arrays.asList(6, 1, 2, 3, 4), contextGroups(0));
    pick(0, 6);
    Dialog info = shownDialog();
    assertEquals("Show Intro", text(info, R.id.title_text));
    assertEquals("Test Album", text(info, R.id.album_text));
    assertEquals("Bundled with the app", text(info, R.id.description_text));
    ImageView picture = info.findViewById(R.id.track_info_image);
    assertEquals(View.VISIBLE, picture.getVisibility());
    assertNotNull(picture.getDrawable());
    ok(info);
    TaggedRetriever.picture = null;
    pick(1, 6);
    assertEquals("Remote Episode", activity.trackInfoTitle);
    assertEquals(View.GONE, picture.getVisibility());
  }

  @Test
  public void cancellingTheProgressDialogDropsTheInfo() {
    launch(-1);
    ContextMenu menu = new ContextMenuBuilder(activity);
    row(1).createContextMenu(menu);
    activity.onContextItemSelected(menu.getItem(0));
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    assertFalse(background.isEmpty());
    progress.cancel();
    drain();
    assertFalse(progress.isShowing());
    assertTrue(ShadowDialog.getLatestDialog() == progress);
    assertNull(activity.pendingTrackItem);
  }

  @Test
  public void progressDialogWithNothingToLookUpClosesWithAToast() {
    launch(-1);
    activity.showDialog(3);
    drain();
    assertNull(shadowOf(activity).getDialogById(3));
    assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void liveStreamInfoShowsTheStatusPage() {
    launch(-1);
    pick(2, 6);
    Dialog info = shownDialog();
    String nl = System.getProperty("line.separator");
    assertEquals("Live Show" + nl + nl + "Test tone, live", text(info, R.id.title_text));
    assertEquals(activity.getString(R.string.metadata_status_online) + nl
        + activity.getString(R.string.metadata_current_listeners, 4, 6) + nl
        + activity.getString(R.string.metadata_peak_listeners, 8) + nl
        + activity.getString(R.string.metadata_max_listeners, 32) + nl
        + activity.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
  }

  @Test
  public void aStreamWithABadStatusPageIsNotAskedAgain() {
    statusPage = "<html><body>not a status page</body></html>";
    launch(-1);
    pick(2, 6);
    Dialog info = shownDialog();
    assertEquals("Live Show", text(info, R.id.title_text));
    assertNull(text(info, R.id.shoutcast_text));
    ok(info);
    pick(2, 6);
    assertEquals("Live Show", text(shownDialog(), R.id.title_text));
    assertEquals(1, statusHits.get());
  }

  @Test
  public void setAsRingtoneGoesThroughWriteSettingsAndStoragePermission() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AppOpsManager ops = app.getSystemService(AppOpsManager.class);
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        AppOpsManager.MODE_ERRORED);
    launch(-1);
    pick(0, 1);
    ok(shownDialog());
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(1, request.requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    drain();
    Intent set = started.get(started.size() - 1);
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    assertEquals("tone_b.mp3", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
  }

  @Test
  public void liveStreamsAndPhonelessRingtonesAreRefused() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    launch(-1);
    pick(2, 2);
    assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
        ShadowToast.getTextOfLatestToast());
    shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertEquals(Arrays.asList(6, 2, 3, 4), contextGroups(0));
    for (Intent i : started) {
      assertFalse(SetRingtoneService.class.getName().equals(i.getComponent().getClassName()));
    }
  }

  @Test
  public void pausedTimeBlinksUntilPlayingAgain() {
    launch(-1);
    tap(0);
    click(R.id.pause);
    View time = activity.findViewById(R.id.time_current);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    assertEquals(View.INVISIBLE, time.getVisibility());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.VISIBLE, time.getVisibility());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    click(R.id.play);
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(View.VISIBLE, time.getVisibility());
  }

  @Test
  public void rotationKeepsTheTrackInfoAndTheList() {
    launch(-1);
    pick(0, 6);
    shownDialog();
    controller.recreate();
    activity = controller.get();
    drain();
    assertEquals("Show Intro", text(shownDialog(), R.id.title_text));
    assertEquals(5, list().getAdapter().getItemCount());
  }

  @Test
  public void autoPlayTrackExtraPlaysThatTrack() {
    launch(1);
    assertEquals(1, last(P + "audio.action.PLAY").getIntExtra(P + "extra.TRACK_INDEX", -1));
    assertEquals(HOST + "tone.mp3", audio.getCurrentItem().uri);
    assertTrue(audio.isPlaying());
  }

  @Test
  public void autoPlayTrackDoesNotInterruptThisListPlaying() {
    launch(-1);
    tap(0);
    controller.pause().stop().destroy();
    drain();
    started.clear();
    launch(1);
    assertNull(last(P + "audio.action.PLAY"));
    assertEquals("tone_b.mp3", audio.getCurrentItem().uri);
    assertTrue(audio.isPlaying());
  }

  @Test
  public void boundCacheIsSyncedWithTheDiskAndThePlayer() {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, Audio592413.class);
    controller = Robolectric.buildActivity(Audio592413.class, intent).setup();
    activity = controller.get();
    cache.setSaved(HOST + "tone.mp3", true);
    drain();
    assertFalse(cache.isInCache(HOST + "tone.mp3"));
    tap(0);
    controller.pause().stop().restart().resume();
    drain();
    assertEquals(CacheItem.Status.PLAYING, cache.getCacheItem("tone_b.mp3").status);
  }

  @Test
  public void upGoesToTheParentScreen() {
    launch(-1);
    assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    Intent up = shadowOf(activity).getNextStartedActivity();
    assertEquals(P + "Audio592398", up.getComponent().getClassName());
    assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    assertTrue(activity.isFinishing());
  }
}
