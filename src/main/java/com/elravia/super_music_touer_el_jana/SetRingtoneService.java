/*
 * Makes a track a system sound on the IntentService worker thread. onHandleIntent runs the steps
 * in order, each needing the previous result: openTrack picks a source stream, copy writes it into
 * the public directory chosen by getDirectoryName, addToMediaStore registers the file and returns
 * its content uri, and RingtoneManager makes that uri the default. Any exception from any step
 * ends the job with one ERROR local broadcast carrying a message; success sends RINGTONE_SET. Both
 * go through broadcast, which adds the default category.
 */
package com.elravia.super_music_touer_el_jana;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the matching
 * public directory, adds it to the MediaStore and sets it as the default, then broadcasts
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
  /**
   * P prefixes every action and extra name; the error-message extra uses it without the class
   * name.
   */
  private static final String P = "com.elravia.super_music_touer_el_jana.";
  static final String EXTRA_AUDIO_ITEM = P + "SetRingtoneService.AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER = P + "SetRingtoneService.AUDIO_FOLDER";
  static final String EXTRA_RINGTONE_TYPE = P + "SetRingtoneService.RINGTONE_TYPE";
  static final String BROADCAST_RINGTONE_SET = P + "SetRingtoneService.RINGTONE_SET";
  static final String BROADCAST_ERROR = P + "SetRingtoneService.ERROR";
  static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
  /** The cache file the screens use. */
  private static final String CACHE_FILENAME = "audio_cache.dat";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // Without the extra the type is TYPE_RINGTONE, so the sound becomes the ringtone.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    try {
      InputStream in = openTrack(item, folder);
      File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
      // The result of mkdirs is ignored; a directory that cannot be made shows up as the
      // IOException thrown when copy opens its output.
      directory.mkdirs();
      // The name comes from the uri alone, so setting the same track again overwrites the earlier
      // copy, and addToMediaStore then replaces its row.
      File target = new File(directory, getFileName(item));
      copy(in, target);
      Uri uri = addToMediaStore(item, target, type);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      broadcast(new Intent(BROADCAST_RINGTONE_SET));
    } catch (Exception e) {
      Intent error = new Intent(BROADCAST_ERROR);
      // An exception without a message falls back to toString, so the error extra is never null.
      error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
      broadcast(error);
    }
  }

  /**
   * Every type other than notification or alarm, unknown values included, goes to the ringtones
   * directory.
   */
  private static String getDirectoryName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        return Environment.DIRECTORY_NOTIFICATIONS;
      case RingtoneManager.TYPE_ALARM:
        return Environment.DIRECTORY_ALARMS;
      default:
        return Environment.DIRECTORY_RINGTONES;
    }
  }

  /** The last segment of the track's uri, e.g. "a.mp3" for "http://host/music/a.mp3?x=1". */
  private static String getFileName(AudioItem item) {
    String name = Uri.parse(item.uri).getLastPathSegment();
    return name != null && name.length() > 0 ? name : "sound";
  }

  /** The bundled asset (folder + "/" + uri), else the saved cached file, else a download. */
  private InputStream openTrack(AudioItem item, String folder) throws IOException {
    // A null or empty folder opens the uri by itself; folder "audio" with uri "a.mp3" opens
    // "audio/a.mp3".
    if (item.isAsset()) {
      return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
    }
    // If getCache returns null, the cache lookup is skipped and the track is downloaded.
    AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
    if (cache != null) {
      CacheItem cached = cache.getItem(item.uri);
      // An entry marked saved whose file has since been deleted also falls through to the
      // download.
      if (cached.saved && new File(cached.localPath).exists()) {
        return new FileInputStream(cached.localPath);
      }
    }
    URLConnection connection = new URL(item.uri).openConnection();
    // Only HTTP connections get a status check, and getResponseCode connects. Any code but 200,
    // other 2xx codes included, aborts with the code and uri in the message.
    if (connection instanceof HttpURLConnection) {
      int code = ((HttpURLConnection) connection).getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + code + " for " + item.uri);
      }
    }
    return connection.getInputStream();
  }

  /** Copies the stream to the file; a partly written file is deleted. */
  private static void copy(InputStream in, File target) throws IOException {
    // Both streams are resources, so the input is closed even when opening the output fails.
    try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
      byte[] buffer = new byte[8192];
      int n;
      while ((n = input.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
    } catch (IOException e) {
      // The catch runs after both streams are closed. It deletes the partial file so no truncated
      // sound is left, then rethrows to onHandleIntent's error broadcast.
      target.delete();
      throw e;
    }
  }

  /** Adds the copied file as a sound of the given type, replacing an older row for the same file. */
  private Uri addToMediaStore(AudioItem item, File file, int type) throws IOException {
    String path = file.getAbsolutePath();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, path);
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    // The MIME type comes from the path's extension, for example ".mp3"; an extension the map does
    // not know leaves MIME_TYPE unset.
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
    if (mimeType != null) {
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    }
    values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
    // Each of the three known types sets exactly one of these flags; any other type leaves all
    // three false, though the file sits in the ringtones directory.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
    // Removing any row for the same path before inserting keeps a single row per file when a track
    // is set twice.
    getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
    Uri uri = getContentResolver().insert(contentUri, values);
    // A null uri becomes an IOException, so the error broadcast is sent instead of setting a null
    // default.
    if (uri == null) {
      throw new IOException("MediaStore refused " + path);
    }
    return uri;
  }

  private void broadcast(Intent intent) {
    // Every category on an intent must appear in a receiver's filter, so only filters listing the
    // default category receive these broadcasts.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
