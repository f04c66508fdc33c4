/*
 * Exercises the playback service under Robolectric. setUp registers each test uri with
 * ShadowMediaPlayer and registers a receiver for the service's local broadcasts. Each test hands
 * the service a playlist, sends action intents through send, and moves the main looper's clock
 * with advance so that preparation and completion fire. Assertions read the service getters, the
 * playlist's own playerState, the last foreground notification, and the broadcast extras that got
 * collects and sent filters. The cases cover the notification, next and previous, completion per
 * repeat mode, pause, seek and stop, stored start positions, assets and errors, and a cold start
 * that loads the playlist through a manager.
 */
package com.elravia.super_music_touer_el_jana;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.elravia.super_music_touer_el_jana.AudioService.PlayerState;
import com.elravia.super_music_touer_el_jana.Playlist.RepeatMode;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Package prefix shared by the service's action, extra and broadcast names built below.
   */
  private static final String P = "com.elravia.super_music_touer_el_jana.";
  private static final String ONE = "http://localhost/one.mp3", TWO = "http://localhost/two.mp3";
  private static final String BAD = "http://localhost/bad.mp3";
  /**
   * Every registered uri takes 50 ms to prepare and lasts 1000 ms, so advance(PREPARE) reaches
   * Playing and a further advance(LENGTH) reaches completion.
   */
  private static final int PREPARE = 50, LENGTH = 1000;

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every broadcast the receiver gets, in arrival order; sent filters it by action.
   */
  private final List<Intent> got = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      got.add(intent);
    }
  };
  private ServiceController<AudioService> controller;
  private AudioService service;

  @Before
  public void setUp() throws Exception {
    // Robolectric does not reset the support library's singleton: drop receivers of earlier tests
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    // Media info must exist for a data source before the shadow player can prepare it, including
    // BAD, which one test makes fail.
    for (String uri : new String[] {ONE, TWO, BAD}) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARE));
    }
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(P + "broadcast." + name);
    }
    // The category is added so that broadcasts carrying CATEGORY_DEFAULT still match this filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    controller = Robolectric.buildService(AudioService.class).create();
    service = controller.get();
  }

  @After
  public void tearDown() {
    // The service is destroyed and the data sources are reset per test, so one test's shadow media
    // setup cannot leak into the next.
    controller.destroy();
    DataSource.reset();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  /** A playlist of the uris; each title is the file name without its extension. */
  private static Playlist playlist(String id, String... uris) {
    String[] titles = new String[uris.length];
    for (int i = 0; i < uris.length; i++) {
      titles[i] = uris[i].replaceAll(".*/|\\..*", "");
    }
    // Descriptions and types are arrays of nulls of the same length as the uris.
    return new Playlist.PlaylistBuilder(id, null).addTracks(uris, titles, new String[uris.length], new String[uris.length]).build();
  }

  private static Intent intent(String action) {
    return new Intent(P + "audio.action." + action, null, RuntimeEnvironment.getApplication(), AudioService.class);
  }

  private static Intent play(int index) {
    // A PLAY for a given track index, with player type 0.
    return intent("PLAY").putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0);
  }

  private void send(Intent intent) {
    // Delivers the intent as one onStartCommand and then idles the looper, so that work the
    // service posts runs before the caller asserts.
    controller.withIntent(intent).startCommand(0, 1);
    shadowOf(getMainLooper()).idle();
  }

  private void advance(int ms) {
    // Runs the main looper's scheduled work for that many milliseconds of simulated time, which is
    // when the shadow player's prepare, error and completion callbacks fire.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** The values of extra in the broadcasts of that kind, in order. */
  private List<Object> sent(String name, String extra) {
    List<Object> values = new ArrayList<>();
    for (Intent i : got) {
      if ((P + "broadcast." + name).equals(i.getAction())) {
        // A broadcast with no extras contributes null, so the list keeps one entry per matching
        // broadcast.
        values.add(i.getExtras() == null ? null : i.getExtras().get(P + "extra." + extra));
      }
    }
    return values;
  }

  @Test
  public void playsTheHandedPlaylistAndShowsItInTheNotification() {
    Playlist list = playlist("list", ONE, TWO);
    // This class name becomes the component of the notification's content intent, as the assertion
    // at the end checks.
    list.ownerClassName = P + "Audio592398";
    ((AudioService) ((ServiceBinder) service.onBind(null)).serviceReference.get()).setPlaylist(list);
    send(play(0));
    // Before the prepare delay has passed, the playlist already mirrors the Preparing state.
    assertEquals(PlayerState.Preparing, list.playerState);
    advance(PREPARE);
    assertEquals(PlayerState.Playing, service.getState());
    assertEquals(PlayerState.Playing, list.playerState);
    assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
    assertEquals(Arrays.asList("one"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    assertTrue(service.isStreaming());
    assertEquals(LENGTH, service.getDuration());

    // While playing, the first notification action is Pause. The content intent reopens the owner
    // screen with fromNotification set.
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(R.id.audio_playback_notification, shadowOf(service).getLastForegroundNotificationId());
    assertEquals("audio_playback", notification.getChannelId());
    assertEquals("Pause", notification.actions[0].title.toString());
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(P + "Audio592398", open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));
  }

  @Test
  public void nextAndPreviousMoveTheCursorAndPlay() {
    Playlist list = playlist("list", ONE, TWO);
    service.setPlaylist(list);
    send(play(0));
    advance(PREPARE);
    // NEXT moves the playlist's cursor to 1 at once and starts preparing that track, so the state
    // is Preparing until PREPARE passes.
    send(intent("NEXT"));
    assertEquals(1, list.getCurrentIndex());
    assertEquals(PlayerState.Preparing, service.getState());
    advance(PREPARE);
    assertEquals(TWO, service.getCurrentItem().uri);
    assertEquals("two", service.getNowPlayingText());
    send(intent("PREVIOUS"));
    advance(PREPARE);
    assertEquals(0, list.getCurrentIndex());
    assertEquals(PlayerState.Playing, service.getState());
    // Each track start announces its title, so one, next and previous give three texts.
    assertEquals(Arrays.asList("one", "two", "one"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
  }

  @Test
  public void completionMovesOnByTheRepeatMode() {
    Playlist list = playlist("list", ONE, TWO);
    service.setPlaylist(list);
    // Each row is the repeat mode, the start index, the expected index after completion, and the
    // expected state. At the end of the list with OFF, playback stops in place. ONE_TRACK replays
    // index 1. ALL_TRACKS wraps from 1 to 0.
    Object[][] cases = {
      {RepeatMode.OFF, 0, 1, PlayerState.Preparing},
      {RepeatMode.OFF, 1, 1, PlayerState.Stopped},
      {RepeatMode.ONE_TRACK, 1, 1, PlayerState.Preparing},
      {RepeatMode.ALL_TRACKS, 1, 0, PlayerState.Preparing},
    };
    for (Object[] c : cases) {
      service.setRepeatMode((RepeatMode) c[0]);
      send(play((Integer) c[1]));
      advance(PREPARE);
      assertEquals(PlayerState.Playing, service.getState());
      // LENGTH ms of playback completes the track, so the checks below see the state that
      // completion picked.
      advance(LENGTH);
      String name = c[0] + " from " + c[1];
      assertEquals(name, c[2], list.getCurrentIndex());
      assertEquals(name, c[3], service.getState());
      assertEquals(name, c[3], list.playerState);
    }
    // Four cases bring four TRACK_CHANGED broadcasts in total.
    assertEquals(4, sent("TRACK_CHANGED", "STATE").size());
  }

  @Test
  public void pauseResumesInPlaceAndStopReleasesEverything() {
    Playlist list = playlist("list", ONE, TWO);
    service.setPlaylist(list);
    send(play(1));
    // 50 ms of preparing plus 300 ms of playing, so the pause must land at position 300.
    advance(PREPARE + 300);
    send(intent("PAUSE"));
    assertEquals(PlayerState.Paused, list.playerState);
    assertEquals(300, service.getCurrentPosition());
    // While paused, the notification's first action switches to Play.
    assertEquals("Play", shadowOf(service).getLastForegroundNotification().actions[0].title.toString());
    send(intent("PLAY"));
    assertEquals(PlayerState.Playing, service.getState());
    // A PLAY while paused resumes without a second Preparing.
    assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), sent("STATE_CHANGED", "STATE"));
    service.seekTo(700);
    shadowOf(getMainLooper()).idle();
    assertEquals(700, service.getCurrentPosition());
    // The seek is broadcast with the new position as its only POSITION_CHANGED.
    assertEquals(Arrays.asList((Object) 700), sent("POSITION_CHANGED", "SEEK_POSITION"));

    send(intent("STOP"));
    assertEquals(PlayerState.Stopped, list.playerState);
    assertTrue(shadowOf(service).isForegroundStopped());
    assertTrue(shadowOf(service).isStoppedBySelf());
    // After STOP the service has no player position, reports -1 and holds no current item, and the
    // text falls back to the no_track string.
    assertEquals(-1, service.getCurrentPosition());
    assertNull(service.getCurrentItem());
    assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
  }

  @Test
  public void aStoredPositionStartsTheNextPlayUnlessResumingIsOff() {
    service.setPlaylist(playlist("list", ONE, TWO));
    // A seek with nothing playing is stored, and the next PLAY starts from it: 400 here.
    service.seekTo(400);
    send(play(1));
    advance(PREPARE);
    assertEquals(400, service.getCurrentPosition());
    send(intent("STOP"));
    service.seekTo(400);
    // With resuming off, the stored 400 is not used and playback starts at 0.
    service.setResumePlayback(false);
    send(play(1));
    advance(PREPARE);
    assertEquals(0, service.getCurrentPosition());
  }

  @Test
  public void assetsPlayFromThePlaylistFolderAndFailuresStopWithAnError() throws Exception {
    // Asset file descriptors are keyed as "fd@" plus their start offset, so the asset can get
    // media info like a uri.
    DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
    long offset = app.getAssets().openFd("tone_a.mp3").getStartOffset();
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("fd@" + offset), new ShadowMediaPlayer.MediaInfo(LENGTH, PREPARE));
    // BAD raises an error 100 ms into playback, which is why the wait below is PREPARE + 100.
    ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(BAD)).scheduleErrorAtOffset(100, 1, 0);
    Playlist list = playlist("list", "tone_a.mp3", BAD);
    service.setPlaylist(list);
    send(play(0));
    advance(PREPARE);
    assertEquals(PlayerState.Playing, service.getState());
    // A plain asset name is played from the app's assets, not streamed.
    assertFalse(service.isStreaming());

    send(intent("STOP"));
    // With a folder that does not hold the asset, PLAY fails at once: Stopped, with an error
    // naming tone_a.
    list.folder = "nope";
    send(play(0));
    assertEquals(PlayerState.Stopped, list.playerState);
    list.folder = null;
    send(play(1));
    advance(PREPARE + 100);
    assertEquals(PlayerState.Stopped, list.playerState);
    // The two failures in order: the missing asset first, then BAD's playback error.
    assertEquals(Arrays.asList((Object) "Unable to play tone_a", "Unable to play bad"), sent("ERROR", "ERROR_MESSAGE"));
  }

  @Test
  public void aColdStartLoadsThePlaylistThroughItsManagerOrGivesUp() throws Exception {
    String manager = P + "Audio592398.PlaylistManager.";
    Intent load = new Intent(manager + "action.LOAD").setClassName(app, P + "Audio592398_PlaylistManager");
    // A PLAY for a playlist id the service does not hold, carrying the manager's prefix, a title
    // to show meanwhile, and a PendingIntent that asks the manager to LOAD.
    Intent cold = play(1).putExtra(P + "extra.PLAYLIST_ID", "cold")
        .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", manager)
        .putExtra(P + "extra.TITLE", "two")
        .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
    send(cold);
    // Without the list the service still enters Preparing, shows the passed title, and fires the
    // load intent.
    assertEquals(PlayerState.Preparing, service.getState());
    assertEquals(Arrays.asList("two"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    assertEquals(manager + "action.LOAD", shadowOf(app).getNextStartedService().getAction());

    // A loaded playlist whose id differs from the awaited one must not be taken.
    AudioService.onPlaylistLoaded(playlist("other", ONE, TWO));
    final Playlist loaded = playlist("cold", ONE, TWO);
    // The matching list is handed over from another thread; idling the main looper afterwards lets
    // any work the call posted there run before the check.
    Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
    worker.start();
    worker.join();
    shadowOf(getMainLooper()).idle();
    assertSame(loaded, service.getPlaylist());
    advance(PREPARE);
    // Once loaded, the pending PLAY of index 1 goes ahead on the new list.
    assertEquals(PlayerState.Playing, loaded.playerState);
    assertEquals(TWO, service.getCurrentItem().uri);

    // putExtra replaces the id, so this PLAY awaits "gone" and drops the current playlist.
    send(cold.putExtra(P + "extra.PLAYLIST_ID", "gone"));
    assertNull(service.getPlaylist());
    // The manager's failure broadcast, sent under the prefix from the intent, makes the service
    // give up with the error_no_playlist message.
    Intent notLoaded = new Intent(manager + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded);
    shadowOf(getMainLooper()).idle();
    assertEquals(PlayerState.Stopped, service.getState());
    assertEquals(Arrays.asList((Object) app.getString(R.string.error_no_playlist)), sent("ERROR", "ERROR_MESSAGE"));
    // A list with the abandoned id arriving later is not taken.
    AudioService.onPlaylistLoaded(playlist("gone", ONE, TWO));
    shadowOf(getMainLooper()).idle();
    assertNull(service.getPlaylist());
  }
}
