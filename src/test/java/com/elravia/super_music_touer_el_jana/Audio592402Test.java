/*
 * Robolectric tests drive the Audio592402 screen through its track list, transport buttons, seek
 * bar, options menu and row context menus. Each test checks the result on the bound audio service,
 * the AudioActivity preference file, toasts, dialogs or the intents collected in started. The base
 * class ScreenTestSupport supplies activity, audio, app, controller and helpers such as launch,
 * tap, click, contextItem, pump and idle. launch(-1) opens the screen with nothing playing, while
 * launch(2) plays row 2 straight away.
 */
package com.elravia.super_music_touer_el_jana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The Audio592402 screen as the app starts it, with the real AudioService and AudioCacheService bound. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.PictureRetriever.class)
public class Audio592402Test extends ScreenTestSupport<Audio592402> {

  /**
   * Passes the screen class under test to the shared base.
   */
  public Audio592402Test() {
    super(Audio592402.class);
  }

  @Before
  public void setUp() {
    // 90000 ms is the track length every test here sees: it shows as the 1:30 total and becomes
    // the seek bar maximum.
    setUpRunningTasks(90000);
  }

  /**
   * Fails the test if the menu click is not handled, then pumps so the click's effects are visible
   * to the next assertion.
   */
  private void menu(int id) {
    assertTrue(shadowOf(activity).clickMenuItem(id));
    pump();
  }

  /**
   * Opens a row's track info. Android prepares a managed dialog on every show; Robolectric's
   * showDialog prepares it only when it builds it, so the built one is dropped first.
   */
  private Dialog trackInfo(int position) {
    // Dialog id 2 is the track info dialog, the same id rotationKeepsTheInfoDialogAndTheList asks
    // for after recreating.
    activity.removeDialog(2);
    contextItem(position, R.string.audio_context_menu_track_info);
    // Takes whichever dialog was shown last; callers check its fields to prove it is the info
    // dialog and not the progress one.
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    return info;
  }

  @Test
  public void startsWithTheTrackList() {
    launch(-1);
    // The list has three rows, and row 1 is the second bundled track.
    assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Middle Hum", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    // With nothing playing, the title falls back to the no_track string.
    assertEquals(app.getString(R.string.no_track), text(activity, R.id.track_title));
    assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
  }

  @Test
  public void tappingARowPlaysItWithTitleTimesAndSeekBar() {
    launch(-1);
    tap(1);
    assertTrue(audio.isPlaying());
    assertEquals(1, audio.getPlaylist().getCurrentIndex());
    assertEquals("Middle Hum", text(activity, R.id.track_title));
    // 90000 ms formats as 1:30, and the seek bar maximum uses the same milliseconds.
    assertEquals("1:30", text(activity, R.id.time_total));
    assertEquals(90000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    // After 2100 ms the current time reads 0:02, so only whole seconds are shown.
    idle(2100);
    assertEquals("0:02", text(activity, R.id.time_current));
  }

  @Test
  public void playPausePreviousAndNextButtons() {
    launch(-1);
    // Play swaps the play button for pause, and pause swaps it back.
    click(R.id.play);
    assertTrue(audio.isPlaying());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    click(R.id.pause);
    assertTrue(audio.isPaused());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    // From row 0, next moves the service to row 1 and keeps it playing; prev then returns to row
    // 0.
    click(R.id.next);
    assertEquals(1, audio.getPlaylist().getCurrentIndex());
    assertTrue(audio.isPlaying());
    click(R.id.prev);
    assertEquals(0, audio.getPlaylist().getCurrentIndex());
    assertEquals("Low Hum", text(activity, R.id.track_title));
  }

  @Test
  public void whileAnotherListPlaysNextAndPrevOnlyMoveThisListsCursor() {
    // The service is given a different list, built from the Audio592398 arrays, before the screen
    // opens.
    Playlist other = new Playlist.PlaylistBuilder("other", "other").addTracks(app, R.array.Audio592398_track_files, R.array.Audio592398_track_titles, R.array.Audio592398_track_descriptions, R.array.Audio592398_track_types).build();
    audio.setPlaylist(other);
    launch(-1);
    // While the service holds the other list, next only moves this screen's cursor: the service
    // stays stopped and the other list keeps index -1.
    click(R.id.next);
    click(R.id.next);
    assertTrue(audio.isStopped());
    assertEquals(-1, other.getCurrentIndex());
    assertEquals(app.getString(R.string.no_track), text(activity, R.id.track_title));
    // Play then loads this list and starts at the row the cursor reached, Middle Hum at index 1.
    click(R.id.play);
    assertEquals("Middle Hum", text(activity, R.id.track_title));
  }

  @Test
  public void draggingTheSeekBarSeeks() {
    launch(-1);
    click(R.id.play);
    SeekBar bar = activity.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as a drag would; 45000 ms should read 0:45.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45000, true);
    idle(0);
    assertEquals(45000, audio.getCurrentPosition());
    assertEquals("0:45", text(activity, R.id.time_current));
  }

  @Test
  public void menuStopsPlaybackAndGoToCurrentTrackToasts() {
    launch(-1);
    click(R.id.play);
    // Stopping from the menu brings back the play button, and go-to-current then has nothing to
    // show, so it toasts.
    menu(R.id.stop);
    assertTrue(audio.isStopped());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    menu(R.id.goto_current_track);
    assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shuffleFromButtonAndMenuIsKept() {
    launch(-1);
    // Each tap toggles shuffle, toasts the new state and writes the order's name to PLAYLIST_MODE.
    click(R.id.indicator_shuffle);
    assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
    assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio.getPlaylistOrder());
    click(R.id.indicator_shuffle);
    assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, audio.getPlaylistOrder());
    // The menu item sets shuffle on directly, whatever the current state.
    shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
    assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
  }

  @Test
  public void repeatStartsFromThePreferenceCyclesOnTapAndIsSetFromTheMenu() {
    // The stored REPEAT_MODE is seeded before launch, so the screen must read it at start.
    app.getSharedPreferences(P + "AudioActivity", Activity.MODE_PRIVATE).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
    launch(-1);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    String[] toasts = {app.getString(R.string.repeat_is_off), app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs)};
    Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS};
    // Starting from ALL_TRACKS, each tap steps OFF, ONE_TRACK, ALL_TRACKS and wraps. Each step
    // toasts, sets the service and stores the enum name.
    for (int k = 0; k < 3; k++) {
      click(R.id.indicator_repeat);
      assertEquals(toasts[k], ShadowToast.getTextOfLatestToast());
      assertEquals(modes[k], audio.getRepeatMode());
      assertEquals(modes[k].name(), prefs("REPEAT_MODE"));
    }
    // The menu sets a repeat mode directly instead of stepping through the cycle.
    menu(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
  }

  @Test
  public void menuShareTellsThePlayingTitleElseTheCurrentRowElseTheApp() {
    launch(-1);
    // With no row current, the shared text names the app.
    menu(R.id.share);
    assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sentText());
    // Once row 2 plays, its title is shared.
    tap(2);
    menu(R.id.share);
    assertEquals(app.getString(R.string.listening_to, "High Hum"), sentText());
    // After stop, row 2 stays the current row, so its title is still shared, now with the artist
    // in parentheses.
    audio.getPlaylist().getItem(2).artist = "Band";
    menu(R.id.stop);
    menu(R.id.share);
    assertEquals(app.getString(R.string.listening_to, "High Hum (Band)"), sentText());
  }

  @Test
  public void rowShareJoinsTitleAlbumArtistYearAndLink() {
    launch(-1);
    Playlist list = audio.getPlaylist();
    // Each row gets a different subset of tags. The expected texts list the present ones in album,
    // artist, year order inside parentheses, and only the row with an http uri gets the link after
    // them.
    AudioItem a = list.getItem(0), b = list.getItem(1), c = list.getItem(2);
    a.album = "Live";
    a.artist = "Band";
    a.year = "1999";
    b.artist = "Band";
    b.year = "1999";
    c.year = "1999";
    c.uri = "http://localhost/c.mp3";
    String[] expected = {"Low Hum (Live, Band, 1999)", "Middle Hum (Band, 1999)", "High Hum (1999) http://localhost/c.mp3"};
    for (int k = 0; k < 3; k++) {
      contextItem(k, R.string.audio_context_menu_share);
      assertEquals(app.getString(R.string.listening_to, expected[k]), sentText());
    }
  }

  @Test
  public void trackInfoShowsTagsAndThePictureWhenThereIsOne() throws Exception {
    // The picture shadow keys tags by "fd@" plus the asset's offset, which ties these tags to
    // tone_c.mp3, the file behind row 0.
    long offset = offsetOf("tone_c.mp3");
    ShadowMediaMetadataRetriever.addMetadata("fd@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
    ShadowMediaMetadataRetriever.addMetadata("fd@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
    PictureRetriever.PICTURES.put("fd@" + offset, png(4, 4));
    launch(-1);
    Dialog info = trackInfo(0);
    assertEquals("Low Hum", text(info, R.id.title_text));
    assertEquals("The Band", text(info, R.id.artist_text));
    assertEquals("2020", text(info, R.id.year_text));
    // No album tag was added, so the album line is hidden.
    assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    assertEquals("The evening tone again", text(info, R.id.description_text));
    ImageView picture = info.findViewById(R.id.track_info_image);
    assertEquals(View.VISIBLE, picture.getVisibility());
    assertNotNull(picture.getDrawable());
    info.dismiss();
    // Row 1 has no tags or picture, so the artist line and the image are hidden.
    info = trackInfo(1);
    assertEquals("Middle Hum", text(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    assertEquals(View.GONE, info.findViewById(R.id.track_info_image).getVisibility());
  }

  @Test
  public void cancellingTheProgressDialogAbortsTrackInfo() {
    launch(-1);
    // Background runnables are held in a list, so the info task cannot finish before the progress
    // dialog is cancelled.
    List<Runnable> held = new ArrayList<>();
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    contextItem(0, R.string.audio_context_menu_track_info);
    Dialog progress = ShadowDialog.getLatestDialog();
    assertNotNull(activity.trackInfoTask);
    progress.cancel();
    // The held task runs only after the cancel; the screen must then drop its result instead of
    // showing the dialog.
    held.forEach(Runnable::run);
    idle(0);
    assertNull(activity.trackInfoTask);
    assertNull(activity.pendingTrackInfoItem);
    assertFalse(activity.showingTrackInfo);
    // No info dialog followed, and the progress dialog is closed.
    assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
  }

  @Test
  public void anUnreadableTrackEndsWithAToast() {
    launch(-1);
    // Row 1 now points at a file that does not exist, so reading its tags fails.
    audio.getPlaylist().getItem(1).uri = "missing.mp3";
    contextItem(1, R.string.audio_context_menu_track_info);
    assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    // The progress dialog is still the latest dialog, so no info dialog replaced it.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    assertNull(activity.pendingTrackInfoItem);
    assertFalse(activity.showingTrackInfo);
  }

  @Test
  public void liveStreamInfoShowsTheStatusPageAndAFailingStreamIsNotAskedAgain() throws Exception {
    AtomicInteger hits = new AtomicInteger();
    // Port 0 lets the system choose a free port; the stream uri below is built from it.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", ex -> {
      byte[] body = "<html><body>4,1,8,50,3,128,Night, Song</body></html>".getBytes("UTF-8");
      // Only the first request gets 200, and every later one gets 404. Read against the assertions
      // below, fields 1 and 5 give the current listeners line (4, 3), field 3 the peak (8), field
      // 4 the max (50) and field 6 the bitrate (128). Everything after the sixth comma is the
      // title, comma included.
      ex.sendResponseHeaders(hits.incrementAndGet() == 1 ? 200 : 404, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    try {
      launch(-1);
      AudioItem live = audio.getPlaylist().getItem(2);
      // Row 2 becomes a stream served by this server; its status page is served at /7.html on the
      // same host.
      live.type = AudioItem.TrackType.STREAM;
      live.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
      Dialog info = trackInfo(2);
      String nl = System.getProperty("line.separator");
      // The title line joins the track title, a blank line and the stream title from the page.
      assertEquals("High Hum" + nl + nl + "Night, Song", text(info, R.id.title_text));
      assertEquals(app.getString(R.string.metadata_status_online) + nl + app.getString(R.string.metadata_current_listeners, 4, 3) + nl
          + app.getString(R.string.metadata_peak_listeners, 8) + nl + app.getString(R.string.metadata_max_listeners, 50) + nl
          + app.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
      // Loop pass 0 makes request 2, which gets 404 and hides the status text. The stream uri is
      // then kept in lastErrorHtml, so pass 1 sends no request and hits stays at 2.
      for (int k = 0; k < 2; k++) {
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        info = trackInfo(2);
        assertEquals("High Hum", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
      }
      assertEquals(2, hits.get());
      assertEquals(live.uri, activity.lastErrorHtml);
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      server.stop(0);
    }
  }

  @Test
  public void ringtoneGoesThroughWriteSettingsThenStoragePermission() {
    // With write settings refused, the ringtone entry first asks the user to grant them.
    setWriteSettings(AppOpsManager.MODE_ERRORED);
    launch(-1);
    contextItem(1, R.string.audio_context_menu_ringtone);
    // Confirming the explanation opens the system settings screen for this package, using request
    // code 50.
    ok(ShadowDialog.getLatestDialog());
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
    assertEquals(50, settings.requestCode);
    // Settings are allowed before the result arrives, so the screen goes on to ask for storage
    // permission with request code 1.
    setWriteSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Granting code 1 makes the screen start SetRingtoneService with type 1 and row 1's item,
    // tone_b.mp3.
    activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
    pump();
    assertEquals(1, lastSoundRequest().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    assertEquals("tone_b.mp3", ((AudioItem) lastSoundRequest().getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
  }

  @Test
  public void notificationSoundAfterTheRationaleAndAlarmSoundOnceGranted() {
    // The rationale flag makes the screen explain itself before asking for storage.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    launch(-1);
    contextItem(2, R.string.audio_context_menu_notification_sound);
    AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.file_save_permission_request), ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
    // Confirming the rationale requests the permission with code 2, the code used for notification
    // sounds.
    rationale.getButton(Dialog.BUTTON_POSITIVE).performClick();
    pump();
    assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
    pump();
    assertEquals(2, lastSoundRequest().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    // With storage already granted, the alarm entry starts the service at once with type 4 and row
    // 0's tone_c.mp3.
    contextItem(0, R.string.audio_context_menu_alarm_sound);
    assertEquals(4, lastSoundRequest().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    assertEquals("tone_c.mp3", ((AudioItem) lastSoundRequest().getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
  }

  @Test
  public void soundsAreRefusedWithoutStorageForLiveStreamsAndRingtonesWithoutAPhone() {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    launch(-1);
    // Storage that is not mounted is refused with a toast that names the sound kind.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    contextItem(0, R.string.audio_context_menu_alarm_sound);
    assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // A live stream is refused as a sound even when storage is mounted.
    audio.getPlaylist().getItem(2).type = AudioItem.TrackType.STREAM;
    contextItem(2, R.string.audio_context_menu_notification_sound);
    assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
    // Neither refusal started SetRingtoneService.
    assertTrue(started.stream().noneMatch(i -> i.getComponent().getClassName().equals(SetRingtoneService.class.getName())));
    // contextItem with id 0 returns the menu's entries. The ringtone entry is offered only while
    // the device has a phone type.
    assertTrue(contextItem(0, 0).contains(app.getString(R.string.audio_context_menu_ringtone)));
    shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertFalse(contextItem(0, 0).contains(app.getString(R.string.audio_context_menu_ringtone)));
  }

  @Test
  public void timeBlinksWhilePaused() {
    launch(-1);
    click(R.id.play);
    click(R.id.pause);
    View time = activity.findViewById(R.id.time_current);
    // While paused, the time flips every 500 ms: hidden at 500, shown again at 1000.
    idle(500);
    assertEquals(View.INVISIBLE, time.getVisibility());
    idle(500);
    assertEquals(View.VISIBLE, time.getVisibility());
    idle(500);
    // Playing again shows the time and stops the flipping, so it is still visible 1500 ms later.
    click(R.id.play);
    assertEquals(View.VISIBLE, time.getVisibility());
    idle(1500);
    assertEquals(View.VISIBLE, time.getVisibility());
  }

  @Test
  public void rotationKeepsTheInfoDialogAndTheList() {
    launch(-1);
    trackInfo(1);
    recreate();
    // The flag that an info dialog was open survives recreation.
    assertTrue(activity.showingTrackInfo);
    // Android rebuilds its managed dialog from the saved state; Robolectric keeps none, so it is asked for.
    activity.showDialog(2);
    assertEquals("Middle Hum", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void autoPlaysTheTrackFromTheLaunchExtra() {
    launch(2);
    assertTrue(audio.isPlaying());
    assertEquals(2, audio.getPlaylist().getCurrentIndex());
    assertEquals("High Hum", text(activity, R.id.track_title));
  }

  @Test
  public void upGoesToAudio592398() {
    launch(-1);
    assertUpGoesToAudio592398();
  }

  @Test
  public void boundCacheIsMergedAndSyncedWithTheDiskAndThePlayer() {
    // The index claims tone_b.mp3 is downloaded to a path that does not exist.
    AudioCacheMap index = new AudioCacheMap(null);
    index.setStatus("tone_b.mp3", CacheItem.Status.DOWNLOADED);
    index.setPath("tone_b.mp3", "/no/such/file.mp3");
    AudioCacheService.registerCache("audio_cache.dat", index);
    launch(-1);
    // Binding reconciles the index with the disk, so the missing file falls back to NONE.
    assertEquals(CacheItem.Status.NONE, index.getStatus("tone_b.mp3"));
    // The screen also starts a merge of its own cache file, with the flag that deletes it
    // afterwards.
    assertTrue(started.stream().anyMatch(i -> "Audio592402_cache.dat".equals(i.getStringExtra(P + "extra.FILENAME")) && i.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false)));
    tap(0);
    // Cycling the activity after playing row 0 makes it sync again, so the playing file tone_c.mp3
    // is marked PLAYING.
    controller.pause().stop().restart().start().resume();
    pump();
    assertEquals(CacheItem.Status.PLAYING, index.getStatus("tone_c.mp3"));
  }
}
