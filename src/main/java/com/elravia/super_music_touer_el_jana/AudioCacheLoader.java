/*
 * Each start intent is handled in turn on the IntentService worker. The outcome goes back as one
 * local broadcast carrying the same file name and merge flag, so the receiver can tell which load
 * ended. onDestroy sets a flag that a load checks once parsing is done.
 */
package com.elravia.super_music_touer_el_jana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file from the app's files and registers the map with AudioCacheService
 * under the file's name, then reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {
  private static final String P = "com.elravia.super_music_touer_el_jana.";
  private static final String EXTRA_FILENAME = P + "extra.FILENAME";
  private static final String EXTRA_MERGE_AND_DELETE = P + "extra.MERGE_AND_DELETE";
  private static final String EVENT_LOADED = P + "AudioCacheLoader.broadcast.LOADED";
  private static final String EVENT_FILE_NOT_FOUND = P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  private static final String EVENT_CANCELLED = P + "AudioCacheLoader.broadcast.CANCELLED";
  private static final String EVENT_ERROR = P + "AudioCacheLoader.broadcast.ERROR";

  /** Set when the service is stopped; a load still running then registers nothing. */
  private volatile boolean stopped;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onDestroy() {
    stopped = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String name = intent.getStringExtra(EXTRA_FILENAME);
    String event;
    // getFileStreamPath and openFileInput both resolve the name in the app's private files
    // directory, so the existence check and the read concern the same file.
    File file = getFileStreamPath(name);
    if (!file.exists()) {
      event = EVENT_FILE_NOT_FOUND;
    } else {
      // try-with-resources closes the stream on every path. A truncated file (EOFException) or an
      // unknown status name (IllegalArgumentException from valueOf) both end in ERROR.
      try (InputStream in = new BufferedInputStream(openFileInput(name))) {
        AudioCacheMap map = AudioCacheMap.readFrom(in);
        // The check comes only after the whole file is parsed, so a map read while the service was
        // being destroyed is dropped, not registered.
        if (stopped) {
          event = EVENT_CANCELLED;
        } else {
          AudioCacheService.registerCache(name, map);
          event = EVENT_LOADED;
        }
      } catch (IOException | RuntimeException e) {
        event = EVENT_ERROR;
      }
    }
    Intent result = new Intent(event);
    // A receiver's filter must list the default category to match this broadcast.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(EXTRA_FILENAME, name);
    // The merge flag is passed through unchanged, defaulting to false when absent. This class does
    // no merging itself.
    result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
