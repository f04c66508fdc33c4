/*
 * Drives the Audio592413 screen end to end under Robolectric and checks what each action leaves
 * behind: the list, the player state, dialogs, toasts, saved preferences and the intents started
 * along the way. setUp serves a two-item podcast feed and a stream status page. manage runs the
 * playlist manager's intents in a real service on the test thread, so loading and expanding the
 * feed finish inside the call. Every test first brings the screen up with launch or start and then
 * works through fields it inherits from ScreenTestSupport, such as started, audio, cache and
 * controller.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio592413 as the launcher starts it, with its real playlist manager, player and cache services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.TaggedRetriever.class)
public class Audio592413Test extends ScreenTestSupport<Audio592413> {
  /**
   * Prefix of the playlist manager's action names; tests add LOAD or EXPAND to it and pass the
   * result to last when checking which of those requests were sent.
   */
  private static final String PM = P + "Audio592413.PlaylistManager.action.";
  /**
   * Base URL that the feed's enclosures and the remote rows point at, so expected URIs are built
   * from it, e.g. HOST + "ep1.mp3".
   */
  private static final String HOST = "http://localhost:8650/";
  /**
   * Only Ep 1 has a description. After expansion the two items follow three other rows, so the
   * list has five: Ep 1's URI is at index 3 and Ep 2 is the last row, at index 4.
   */
  private static final String RSS = "<rss><channel><title>Feed</title>"
      + "<item><title>Ep 1</title><description>First</description><enclosure url=\"" + HOST + "ep1.mp3\"/></item>"
      + "<item><title>Ep 2</title><enclosure url=\"" + HOST + "ep2.mp3\"/></item></channel></rss>";

  public Audio592413Test() {
    super(Audio592413.class);
  }

  @Before
  public void setUp() throws Exception {
    // The status page body is one comma-separated line whose last field, "Test tone, live", itself
    // contains a comma. liveStreamInfoShowsTheStatusPage expects it back as 4 and 6 listeners,
    // peak 8, max 32 and bitrate 128.
    setUpQueuedTasks("/podcast.rss", RSS, "<html><body>4,1,8,32,6,128,Test tone, live</body></html>");
  }

  @Override
  void manage(Intent intent) {
    // Only the playlist manager is run; any other intent passes through untouched. A fresh service
    // is built from the intent each time and onHandleIntent is called directly, so its result is
    // in place before the test continues.
    if (intent.getComponent().getClassName().equals(Audio592413_PlaylistManager.class.getName())) {
      Robolectric.buildService(Audio592413_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }
  }

  /**
   * Chooses entry group for the row at position and then drains pending work. Group numbers are
   * those contextGroups reports: in these tests 6 opens track info, 1 starts the ringtone path, 2
   * the notification sound and 4 sharing.
   */
  private void pick(int position, int group) {
    choose(position, group);
    drain();
  }

  /**
   * With no saved list, launch sends LOAD and then EXPAND, and the expanded five-row list is
   * written to Audio592413_playlist.json in the app's file storage.
   */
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
    // The first screen is destroyed and started is cleared, so the second launch is judged on its
    // own: it loads the saved file, sends no EXPAND and still gets five rows.
    controller.pause().stop().destroy();
    drain();
    started.clear();
    launch(-1);
    assertNotNull(last(PM + "LOAD"));
    assertNull(last(PM + "EXPAND"));
    assertEquals(5, list().getAdapter().getItemCount());
    // The expanded list, saved and loaded again, still names its screen: the notification opens it.
    tap(0);
    // The notification's content intent is unwrapped to the intent it was built from, which has to
    // name this screen's class.
    Intent open = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
    assertEquals(Audio592413.class.getName(), open.getComponent().getClassName());
  }

  @Test
  public void refreshShowsTheSpinnerUntilExpanded() {
    launch(-1);
    MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    started.clear();
    // The refresh item's action view is already expanded right after selection, before drain runs
    // EXPAND, and collapsed once it has finished, so the spinner covers exactly the feed
    // expansion.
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
    assertEquals("Show Intro", shown(activity, R.id.track_title));
    // 1:05 is 65000 ms, which the seek bar's max must match. Idling 2100 ms moves the clock so the
    // current time reads 0:02, and progress is at least 2000.
    assertEquals("1:05", shown(activity, R.id.time_total));
    idle(2100);
    assertEquals("0:02", shown(activity, R.id.time_current));
    SeekBar bar = activity.findViewById(R.id.seekbar);
    assertEquals(65000, bar.getMax());
    assertTrue(bar.getProgress() >= 2000);
  }

  @Test
  public void remoteTrackAndLiveStreamPlayStreaming() {
    launch(-1);
    // Rows 1 and 2 point at HOST, so both play in streaming mode: a remote file and then a live
    // stream.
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
    // While the player holds another playlist, next and prev move only this screen's cursor and
    // send no NEXT. Three nexts and one prev leave the cursor on index 1, which play then starts.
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
    // Once the service holds this list, the buttons act on the player itself, moving its index
    // from 1 to 2 and back while it keeps playing.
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
    // A user drag to 30000 ms must seek the player, and after draining the current time reads
    // 0:30.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
    drain();
    assertTrue(audio.getCurrentPosition() >= 30000);
    assertEquals("0:30", shown(activity, R.id.time_current));
  }

  @Test
  public void menuStopsAndHasNoCurrentTrackToGoTo() {
    launch(-1);
    tap(0);
    // After STOP the title is empty and there is no current track, so goto_current_track can only
    // show the no_current_track toast.
    assertTrue(select(R.id.stop));
    assertNotNull(last(P + "audio.action.STOP"));
    assertTrue(audio.isStopped());
    assertEquals("", shown(activity, R.id.track_title));
    select(R.id.goto_current_track);
    assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
    launch(-1);
    // Modes are stored as enum names in the AudioActivity preferences. Two taps on the repeat
    // indicator reach ALL_TRACKS, and the menu's single-repeat choice must survive destroy and
    // relaunch, both in the player and in REPEAT_MODE.
    SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
    click(R.id.indicator_shuffle);
    assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    select(R.id.shuffle_mode_off);
    assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    click(R.id.indicator_repeat);
    click(R.id.indicator_repeat);
    assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    select(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    controller.pause().stop().destroy();
    launch(-1);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
  }

  @Test
  public void shareFromTheMenuAndFromARow() {
    launch(-1);
    // With nothing playing, the shared text names the app. For the remote row the URL follows the
    // title; a local row shared from its context menu gives the title alone.
    select(R.id.share);
    assertEquals(activity.getString(R.string.listening_to, AppNames.getName(activity, AppNames.getNameIndex(activity))),
        sentText());
    tap(1);
    select(R.id.share);
    assertEquals(activity.getString(R.string.listening_to, "Remote Episode") + " " + HOST + "tone.mp3", sentText());
    pick(0, 4);
    assertEquals(activity.getString(R.string.listening_to, "Show Intro"), sentText());
  }

  @Test
  public void trackInfoShowsTagsAndPictureAndHidesAStalePicture() throws Exception {
    // TaggedRetriever is the shadow installed through @Config; its TAGS and picture are what the
    // screen reads as a track's metadata. Row 0's menu lists group 6 first.
    TaggedRetriever.TAGS.put(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
    TaggedRetriever.picture = png(4, 3);
    launch(-1);
    assertEquals(Arrays.asList(6, 1, 2, 3, 4), contextGroups(0));
    pick(0, 6);
    Dialog info = shownDialog();
    assertEquals("Show Intro", shown(info, R.id.title_text));
    assertEquals("Test Album", shown(info, R.id.album_text));
    assertEquals("Bundled with the app", shown(info, R.id.description_text));
    ImageView picture = info.findViewById(R.id.track_info_image);
    assertEquals(View.VISIBLE, picture.getVisibility());
    assertNotNull(picture.getDrawable());
    ok(info);
    TaggedRetriever.picture = null;
    // The second lookup has no picture, so the ImageView that showed the first picture must now be
    // GONE and must not keep the stale one.
    pick(1, 6);
    assertEquals("Remote Episode", activity.trackInfoTitle);
    assertEquals(View.GONE, picture.getVisibility());
  }

  @Test
  public void cancellingTheProgressDialogDropsTheInfo() {
    launch(-1);
    // The first item of row 1's context menu opens a ProgressDialog while the lookup waits in
    // background. Cancelling it must leave the progress dialog as the latest dialog, with no info
    // dialog shown after draining, and pendingTrackItem cleared.
    activity.onContextItemSelected(contextMenu(1).getItem(0));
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
    // Dialog 3 is shown with no pending track, so it removes itself and toasts
    // unable_to_get_track_info.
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
    // The title is the stream name and the page's title separated by a blank line. The status text
    // lists online, listeners, peak, max and bitrate, one per line.
    assertEquals("Live Show" + nl + nl + "Test tone, live", shown(info, R.id.title_text));
    assertEquals(activity.getString(R.string.metadata_status_online) + nl
        + activity.getString(R.string.metadata_current_listeners, 4, 6) + nl
        + activity.getString(R.string.metadata_peak_listeners, 8) + nl
        + activity.getString(R.string.metadata_max_listeners, 32) + nl
        + activity.getString(R.string.metadata_bitrate, 128), shown(info, R.id.shoutcast_text));
  }

  @Test
  public void aStreamWithABadStatusPageIsNotAskedAgain() {
    // A page that does not parse leaves only the name and no status text. A second lookup of the
    // same stream must not fetch the page again, so statusHits stays at 1.
    statusPage = "<html><body>not a status page</body></html>";
    launch(-1);
    pick(2, 6);
    Dialog info = shownDialog();
    assertEquals("Live Show", shown(info, R.id.title_text));
    assertNull(shown(info, R.id.shoutcast_text));
    ok(info);
    pick(2, 6);
    assertEquals("Live Show", shown(shownDialog(), R.id.title_text));
    assertEquals(1, statusHits.get());
  }

  @Test
  public void setAsRingtoneGoesThroughWriteSettingsAndStoragePermission() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Write settings start out errored, so confirming the ringtone dialog opens
    // ACTION_MANAGE_WRITE_SETTINGS. Coming back with it allowed, the screen asks for storage
    // permission with code 1. Once that is granted, a request goes out with type 1 and row 0's
    // item, whose uri is tone_b.mp3.
    setWriteSettings(AppOpsManager.MODE_ERRORED);
    launch(-1);
    pick(0, 1);
    ok(shownDialog());
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    setWriteSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(1, request.requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    drain();
    Intent set = lastSoundRequest();
    assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    assertEquals("tone_b.mp3", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
  }

  @Test
  public void liveStreamsAndPhonelessRingtonesAreRefused() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    launch(-1);
    // Group 2 on the live stream is refused with a toast naming a notification sound. With no
    // phone radio, group 1 drops out of row 0's menu, and no ringtone service is ever started.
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
    // While paused, the current time alternates visibility: invisible by 600 ms, visible again by
    // 1100 ms.
    idle(600);
    assertEquals(View.INVISIBLE, time.getVisibility());
    idle(500);
    assertEquals(View.VISIBLE, time.getVisibility());
    // a stopped screen stops blinking, and blinks again once it is back
    controller.pause().stop();
    // A stopped screen stays visible. After restart it alternates again, and pressing play leaves
    // it visible.
    idle(600);
    assertEquals(View.VISIBLE, time.getVisibility());
    controller.restart().resume();
    drain();
    idle(600);
    int shown = time.getVisibility();
    idle(500);
    assertTrue(shown != time.getVisibility());
    click(R.id.play);
    idle(1000);
    assertEquals(View.VISIBLE, time.getVisibility());
  }

  @Test
  public void rotationKeepsTheTrackInfoAndTheList() {
    launch(-1);
    pick(0, 6);
    shownDialog();
    // After recreation the info dialog is shown again for the same track, and the list keeps its
    // five rows.
    recreate();
    assertEquals("Show Intro", shown(shownDialog(), R.id.title_text));
    assertEquals(5, list().getAdapter().getItemCount());
  }

  @Test
  public void autoPlayTrackExtraPlaysThatTrack() {
    // With auto-play track 1 the screen sends PLAY with index 1 without any tap.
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
    // When this list is already playing from before, the auto-play track is ignored: no PLAY is
    // sent and row 0's tone_b.mp3 keeps playing.
    launch(1);
    assertNull(last(P + "audio.action.PLAY"));
    assertEquals("tone_b.mp3", audio.getCurrentItem().uri);
    assertTrue(audio.isPlaying());
  }

  @Test
  public void boundCacheIsSyncedWithTheDiskAndThePlayer() {
    start(-1);
    // A saved mark for a URL with no file behind it must not count as cached once drained. After
    // row 0 plays and the screen cycles, the cache shows tone_b.mp3 as PLAYING.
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
    assertUpGoesToAudio592398();
  }
}
