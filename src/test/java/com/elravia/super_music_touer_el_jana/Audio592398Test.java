/*
 * Drives the first screen through its UI, with the real player and cache services bound by the
 * ScreenTestSupport base, and checks both the views and the player's state. The tests cover the
 * track list, the transport buttons and seek bar, the stop, shuffle, repeat and share actions, and
 * the track-info dialog for tagged, streamed, unreadable and cancelled cases. They also cover the
 * ringtone permission chain, the paused-time blink, rotation, the launch extra and syncing the
 * bound cache. The PictureRetriever shadow is installed for every test, so embedded pictures can
 * be supplied per data source.
 */
package com.elravia.super_music_touer_el_jana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The first screen as the app starts it, with the real AudioService and AudioCacheService bound. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.PictureRetriever.class)
public class Audio592398Test extends ScreenTestSupport<Audio592398> {

  public Audio592398Test() {
    super(Audio592398.class);
  }

  @Before
  public void setUp() {
    // Runs before every test; 60000 is the duration the later checks expect: a "1:00" total and a
    // seek bar max of 60000.
    setUpRunningTasks(60000);
  }

  @Test
  public void startsWithTheTrackList() {
    // Unlike launch(2) in autoPlaysTheTrackFromTheLaunchExtra, -1 leaves nothing playing, as the
    // no_track title shows.
    launch(-1);
    assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Noon Tone", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    assertEquals(app.getString(R.string.no_track), text(activity, R.id.track_title));
  }

  @Test
  public void tappingARowPlaysItWithTitleTimesAndSeekBar() {
    launch(-1);
    tap(1);
    assertTrue(audio.isPlaying());
    assertEquals(1, audio.getPlaylist().getCurrentIndex());
    assertEquals("Noon Tone", text(activity, R.id.track_title));
    // 60000 ms is 60 s, 1 minute and 0 seconds, so the formatter gives "1:00".
    assertEquals("1:00", text(activity, R.id.time_total));
    assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    // After 2100 ms the formatter truncates to 2 s: "0:02".
    idle(2100);
    assertEquals("0:02", text(activity, R.id.time_current));
  }

  @Test
  public void playPausePreviousAndNextButtons() {
    launch(-1);
    // Play while nothing is loaded starts index 0; playing swaps the play button for pause, and
    // pausing swaps it back.
    click(R.id.play);
    assertTrue(audio.isPlaying());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    click(R.id.pause);
    assertTrue(audio.isPaused());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    click(R.id.next);
    assertEquals(1, audio.getPlaylist().getCurrentIndex());
    assertTrue(audio.isPlaying());
    // Next from index 0 plays index 1, and previous returns to 0, "Morning Tone".
    click(R.id.prev);
    assertEquals(0, audio.getPlaylist().getCurrentIndex());
    assertEquals("Morning Tone", text(activity, R.id.track_title));
  }

  @Test
  public void draggingTheSeekBarSeeks() {
    launch(-1);
    click(R.id.play);
    SeekBar bar = activity.findViewById(R.id.seekbar);
    // The listener is called directly with fromUser true, as a drag would; 30000 ms seeks the
    // player and shows "0:30".
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
    idle();
    assertEquals(30000, audio.getCurrentPosition());
    assertEquals("0:30", text(activity, R.id.time_current));
  }

  @Test
  public void menuStopsPlayback() {
    launch(-1);
    click(R.id.play);
    assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
    pump();
    assertTrue(audio.isStopped());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void menuGoToCurrentTrackToasts() {
    launch(-1);
    assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
    // No track has been played, so the action toasts instead of scrolling.
    assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shuffleFromButtonAndMenuIsKept() {
    launch(-1);
    click(R.id.indicator_shuffle);
    assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    // The order is stored by enum name under PLAYLIST_MODE; a second tap turns shuffle off, and
    // the menu item sets it on directly.
    assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
    assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio.getPlaylistOrder());
    click(R.id.indicator_shuffle);
    assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
    shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
    assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
  }

  @Test
  public void repeatButtonCyclesOffOneAllAndMenuSetsIt() {
    launch(-1);
    // Each tap advances OFF, ONE_TRACK, ALL_TRACKS, OFF, so three taps from the start return to
    // OFF; the toast, the player mode and the stored name are checked at each step.
    String[] toasts = {app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs), app.getString(R.string.repeat_is_off)};
    Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
    for (int k = 0; k < 3; k++) {
      click(R.id.indicator_repeat);
      assertEquals(toasts[k], ShadowToast.getTextOfLatestToast());
      assertEquals(modes[k], audio.getRepeatMode());
      assertEquals(modes[k].name(), prefs("REPEAT_MODE"));
    }
    // The menu sets ALL_TRACKS directly rather than stepping the cycle.
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
  }

  @Test
  public void menuShareTellsWhatIsPlayingElseTheApp() {
    launch(-1);
    shadowOf(activity).clickMenuItem(R.id.share);
    // With nothing played the shared text names the app; after tap(2) it names the playing track.
    assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sentText());
    tap(2);
    shadowOf(activity).clickMenuItem(R.id.share);
    assertEquals(app.getString(R.string.listening_to, "Evening Tone"), sentText());
  }

  @Test
  public void rowShareTextJoinsTitleAlbumArtistGenreAndLink() {
    launch(-1);
    Playlist list = audio.getPlaylist();
    AudioItem a = list.getItem(0), b = list.getItem(1), c = list.getItem(2);
    a.album = "Al";
    a.artist = "Ar";
    a.genre = "Ge";
    b.artist = "Ar";
    b.genre = "Ge";
    c.genre = "Ge";
    c.uri = "http://localhost/e.mp3";
    // Album, artist and genre appear in that order, comma-joined in parentheses, and are left out
    // when unset; only the http uri adds a link, so the local rows get none.
    String[] expected = {"Morning Tone (Al, Ar, Ge)", "Noon Tone (Ar, Ge)", "Evening Tone (Ge) http://localhost/e.mp3"};
    for (int k = 0; k < 3; k++) {
      contextItem(k, R.string.audio_context_menu_share);
      assertEquals(app.getString(R.string.listening_to, expected[k]), sentText());
    }
  }

  /**
   * Fails unless the latest dialog is showing.
   */
  private Dialog openTrackInfo(int position) {
    contextItem(position, R.string.audio_context_menu_track_info);
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    return info;
  }

  @Test
  public void trackInfoShowsTagsAndThePictureWhenThereIsOne() throws Exception {
    // Tags and a picture are registered only for the source key of tone_a.mp3, so row 0 shows them
    // and row 1 hides the image.
    String tagged = "fd@" + offsetOf("tone_a.mp3");
    ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
    ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Light");
    ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
    PictureRetriever.PICTURES.put(tagged, png(4, 4));
    launch(-1);
    Dialog info = openTrackInfo(0);
    assertEquals("Morning Tone", text(info, R.id.title_text));
    assertEquals("The Band", text(info, R.id.artist_text));
    assertEquals("First Light", text(info, R.id.album_text));
    assertEquals("2021", text(info, R.id.year_text));
    ImageView picture = info.findViewById(R.id.track_info_image);
    assertEquals(View.VISIBLE, picture.getVisibility());
    assertNotNull(picture.getDrawable());
    info.dismiss();
    assertEquals(View.GONE, openTrackInfo(1).findViewById(R.id.track_info_image).getVisibility());
  }

  @Test
  public void streamInfoShowsTheServerStatusAndABadPageIsNotAskedAgain() throws Exception {
    // Single-element arrays let the server lambda count hits and have its status code changed.
    int[] hits = {0};
    int[] code = {200};
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      hits[0]++;
      byte[] body = "<html><body>7,1,9,100,5,128,Live, Song</body></html>".getBytes("UTF-8");
      exchange.sendResponseHeaders(code[0], body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      launch(-1);
      AudioItem stream = audio.getPlaylist().getItem(2);
      stream.type = AudioItem.TrackType.STREAM;
      stream.uri = "http://localhost:" + server.getAddress().getPort() + "/live";
      Dialog info = openTrackInfo(2);
      // The text after the leading fields, "Live, Song", keeps its own comma and is shown under
      // the title after a blank line.
      assertEquals("Evening Tone\n\nLive, Song", text(info, R.id.title_text));
      assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
      info.dismiss();
      // Trace of hits: the first open with 200 makes hit 1, the open after the 404 makes hit 2,
      // and the third open asks nothing, so a failed page is not requested again.
      code[0] = 404;
      openTrackInfo(2).dismiss();
      openTrackInfo(2);
      assertEquals(2, hits[0]);
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      server.stop(0);
    }
  }

  @Test
  public void unreadableTrackShowsItsTitleAndNoPendingTrackToasts() {
    launch(-1);
    // Row 1 now points at a file that does not exist; the dialog falls back to the title alone and
    // hides the artist.
    audio.getPlaylist().getItem(1).uri = "missing.mp3";
    Dialog info = openTrackInfo(1);
    assertEquals("Noon Tone", text(info, R.id.title_text));
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    // Asking for dialog 3 when no track is pending toasts unable_to_get_track_info instead of
    // showing it.
    activity.showDialog(3);
    idle();
    assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void cancellingTheProgressDialogAbortsTrackInfo() {
    launch(-1);
    List<Runnable> held = new ArrayList<>();
    // The executor holds the background work, so cancel comes before it runs; running it
    // afterwards checks that the late result is dropped, clears the task and shows no new dialog.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    contextItem(0, R.string.audio_context_menu_track_info);
    Dialog progress = ShadowDialog.getLatestDialog();
    assertNotNull(activity.mTrackInfoTask);
    progress.cancel();
    idle();
    held.forEach(Runnable::run);
    idle();
    assertNull(activity.mTrackInfoTask);
    assertFalse(activity.mShowingTrackInfo);
    assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
  }

  @Test
  public void ringtoneGoesThroughWriteSettingsThenStoragePermission() {
    // Write-settings access is denied first; confirming the explanation dialog must open the
    // system settings screen for this package with request code 50.
    setWriteSettings(AppOpsManager.MODE_ERRORED);
    launch(-1);
    contextItem(1, R.string.audio_context_menu_ringtone);
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    idle();
    org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    // The package uri is P without its trailing dot.
    assertEquals("package:" + P.substring(0, P.length() - 1), settings.intent.getDataString());
    assertEquals(50, settings.requestCode);
    setWriteSettings(AppOpsManager.MODE_ALLOWED);
    // Once access is allowed and the result returns, storage permission is asked with code 1;
    // granting it starts SetRingtoneService with type 1, RingtoneManager.TYPE_RINGTONE, for row
    // 1's item.
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
    pump();
    Intent set = lastSoundRequest();
    assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    assertEquals("tone_b.mp3", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
  }

  @Test
  public void aLiveStreamIsRefusedAsASound() {
    shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    launch(-1);
    audio.getPlaylist().getItem(2).type = AudioItem.TrackType.STREAM;
    // Cleared so that only requests made by the alarm-sound action count; a STREAM item must toast
    // and start nothing.
    started.clear();
    contextItem(2, R.string.audio_context_menu_alarm_sound);
    assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    assertTrue(started.isEmpty());
  }

  @Test
  public void timeBlinksWhilePaused() {
    launch(-1);
    click(R.id.play);
    click(R.id.pause);
    View time = activity.findViewById(R.id.time_current);
    // While paused the time label toggles every 500 ms, invisible then visible; after play resumes
    // it stays visible 1500 ms later.
    idle(500);
    assertEquals(View.INVISIBLE, time.getVisibility());
    idle(500);
    assertEquals(View.VISIBLE, time.getVisibility());
    idle(500);
    click(R.id.play);
    idle(1500);
    assertEquals(View.VISIBLE, time.getVisibility());
  }

  @Test
  public void rotationBringsTheInfoDialogBack() {
    launch(-1);
    openTrackInfo(1);
    // Recreating the activity must rebuild the track-info dialog with row 1's title and keep
    // mShowingTrackInfo set.
    recreate();
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Noon Tone", text(info, R.id.title_text));
    assertTrue(activity.mShowingTrackInfo);
  }

  @Test
  public void autoPlaysTheTrackFromTheLaunchExtra() {
    launch(2);
    assertTrue(audio.isPlaying());
    assertEquals(2, audio.getPlaylist().getCurrentIndex());
    assertEquals("Evening Tone", text(activity, R.id.track_title));
  }

  @Test
  public void boundCacheIsSyncedWithTheDisk() {
    // A DOWNLOADED entry pointing at a missing file must be reset to NONE once the screen binds
    // the cache, and a started request must merge and delete the screen's own
    // "Audio592398_cache.dat".
    AudioCacheMap index = new AudioCacheMap(null);
    index.setStatus("tone_b.mp3", CacheItem.Status.DOWNLOADED);
    index.setPath("tone_b.mp3", "/no/such/file.mp3");
    AudioCacheService.registerCache("audio_cache.dat", index);
    launch(-1);
    assertEquals(CacheItem.Status.NONE, index.getStatus("tone_b.mp3"));
    boolean merged = false;
    for (Intent i : started) {
      // |= lets any one matching started intent satisfy the check.
      merged |= "Audio592398_cache.dat".equals(i.getStringExtra(P + "extra.FILENAME")) && i.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false);
    }
    assertTrue(merged);
  }
}
