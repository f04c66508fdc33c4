/*
 * Drives SetRingtoneService through Robolectric for four cases: a bundled asset, a download from a
 * local HTTP server, a file already saved in the audio cache, and an unreadable track. Each test
 * builds the service's Intent in set, which runs onHandleIntent on the test thread, drains the
 * main looper so local broadcasts reach the receiver, and requires exactly one broadcast.
 * assertSet then checks the copied file, the last MediaStore insert and the default sound URI for
 * the type. listen runs before each test because it installs the MediaStore provider and the
 * receiver that collects broadcasts.
 */
package com.elravia.super_music_touer_el_jana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  /**
   * Fixed bytes that are served over HTTP and written to the cache file; the copied file is
   * compared against them byte for byte.
   */
  private static final byte[] SOUND = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Filled by the receiver from listen; each test gets a fresh instance, so more than one entry in
   * set means the service broadcast twice.
   */
  private final List<Intent> broadcasts = new ArrayList<>();

  /**
   * The MediaStore as an app targeting API 28 sees it: rows are added by file path. (Robolectric's
   * own fake models scoped storage, which refuses a path.)
   */
  public static class LegacyMediaProvider extends ContentProvider {
    /**
     * Counts inserts so that each one returns a new id: the first insert on a uri gives uri/1 and
     * the second gives uri/2.
     */
    private int rows;

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return ContentUris.withAppendedId(uri, ++rows);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      return null;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  @Before
  public void listen() {
    // Registered under MediaStore.AUTHORITY so that the service's inserts, which carry a file
    // path, reach LegacyMediaProvider.
    Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
    IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
    filter.addAction(SetRingtoneService.BROADCAST_ERROR);
    // An Intent broadcast with only an action still matches, because the filter's categories need
    // only include the Intent's categories.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  /** Starts the service with the screens' Intent and returns its one broadcast. */
  private Intent set(AudioItem item, String folder, int type) {
    Intent intent = new Intent(context, SetRingtoneService.class);
    intent.putExtra("com.elravia.super_music_touer_el_jana.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.elravia.super_music_touer_el_jana.SetRingtoneService.AUDIO_FOLDER", folder);
    intent.putExtra("com.elravia.super_music_touer_el_jana.SetRingtoneService.RINGTONE_TYPE", type);
    // onHandleIntent is called directly on the built service, so the work finishes on the test
    // thread before the looper is idled.
    Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    // LocalBroadcastManager delivers on the main looper; without idling, broadcasts would stay
    // empty and the size check would fail.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, broadcasts.size());
    return broadcasts.get(0);
  }

  /** The file is in the type's directory, holds the bytes, and is the default sound of that type. */
  private void assertSet(Intent broadcast, String directory, String name, byte[] bytes, int type, String flag)
      throws Exception {
    assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcast.getAction());
    File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
    assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
    // Only the last insert is checked, so earlier inserts on the same resolver do not affect the
    // result.
    ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
    assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
    assertTrue(values.getAsBoolean(flag));
    String uri = RingtoneManager.getActualDefaultRingtoneUri(context, type).toString();
    // The default URI must be a child of the insert's target URI, such as the row URI that
    // LegacyMediaProvider builds by appending its counter.
    assertTrue(uri, uri.startsWith(inserts.get(inserts.size() - 1).getUri() + "/"));
  }

  @Test
  public void ringtoneIsCopiedFromTheAsset() throws Exception {
    AudioItem item = new AudioItem("Tone A", "tone_a.mp3", "", AudioItem.TrackType.ASSET);
    byte[] asset;
    try (InputStream in = context.getAssets().open("tone_a.mp3")) {
      // available() is taken as the whole asset length; the read must return that many bytes, or
      // the comparison would use a partial copy.
      asset = new byte[in.available()];
      assertEquals(asset.length, in.read(asset));
    }
    // The folder is empty, and the expected file name tone_a.mp3 is the asset's own name.
    assertSet(set(item, "", RingtoneManager.TYPE_RINGTONE), Environment.DIRECTORY_RINGTONES, "tone_a.mp3",
        asset, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
  }

  @Test
  public void notificationIsDownloaded() throws Exception {
    // Port 0 lets the system pick a free port, which is read back to build the URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/music/ping.mp3", exchange -> {
      exchange.sendResponseHeaders(200, SOUND.length);
      exchange.getResponseBody().write(SOUND);
      exchange.close();
    });
    server.start();
    try {
      String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/ping.mp3";
      AudioItem item = new AudioItem("Ping", uri, "", AudioItem.TrackType.REMOTE);
      assertSet(set(item, "", RingtoneManager.TYPE_NOTIFICATION), Environment.DIRECTORY_NOTIFICATIONS, "ping.mp3",
          SOUND, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void alarmIsCopiedFromTheSavedCacheFile() throws Exception {
    // Nothing serves port 1 on loopback here, so the test can pass only if the service takes the
    // bytes from the cached file instead of downloading them.
    String uri = "http://127.0.0.1:1/wake.mp3";
    File cached = new File(context.getFilesDir(), "0a1b.mp3");
    Files.write(cached.toPath(), SOUND);
    AudioCacheMap cache = new AudioCacheMap(null);
    cache.setSaved(uri, true);
    cache.setPath(uri, cached.getAbsolutePath());
    // Registers the map under this name so that the service finds the saved entry; the finally
    // block registers null so that later tests see no cache.
    AudioCacheService.registerCache("audio_cache.dat", cache);
    try {
      AudioItem item = new AudioItem("Wake", uri, "", AudioItem.TrackType.REMOTE);
      assertSet(set(item, "", RingtoneManager.TYPE_ALARM), Environment.DIRECTORY_ALARMS, "wake.mp3",
          SOUND, RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
    } finally {
      AudioCacheService.registerCache("audio_cache.dat", null);
    }
  }

  @Test
  public void unreadableTrackBroadcastsAnErrorAndSetsNothing() {
    // No asset named missing.mp3 exists, so the service cannot read the track.
    AudioItem item = new AudioItem("Gone", "missing.mp3", "", AudioItem.TrackType.ASSET);
    Intent broadcast = set(item, "nowhere", RingtoneManager.TYPE_RINGTONE);
    assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcast.getAction());
    assertTrue(broadcast.getStringExtra("com.elravia.super_music_touer_el_jana.extra.ERROR_MESSAGE").length() > 0);
    // A null default ringtone shows that nothing was set after the failure.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
  }
}
