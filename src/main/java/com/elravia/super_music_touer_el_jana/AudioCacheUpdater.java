/*
 * Marks one cache entry downloaded on one worker thread, for each start intent. It uses the map
 * registered under the intent's cache file name, else the file's contents if the file exists, else
 * a new empty map. It sets the key saved, DOWNLOADED and at the given path, then writes the whole
 * map back to that file. It broadcasts SAVED, CANCELLED or ERROR with the key, and on SAVED it
 * also passes on the path and the autoplay extras. The counter, last start id and stop flag work
 * as in AudioCacheSaver, whose notification and id it reuses.
 */
package com.elravia.super_music_touer_el_jana;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Marks one URL downloaded in a cache index other than the active one, in the foreground: the map
 * registered under that file name, else the file read from disk, is updated and saved.
 */
public class AudioCacheUpdater extends Service {
  private static final String P = "com.elravia.super_music_touer_el_jana.";
  private static final String ACTION_SET_DOWNLOADED = P + "AudioCacheUpdater.action.SET_DOWNLOADED";
  private static final String EXTRA_AUDIO_CACHE_FILENAME = P + "extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_KEY = P + "extra.KEY";
  private static final String EXTRA_PATH = P + "extra.PATH";
  private static final String EXTRA_AUTOPLAY = P + "extra.AUTOPLAY";
  private static final String EXTRA_AUTOPLAY_INTENT = P + "extra.AUTOPLAY_INTENT";
  private static final String EVENT_SAVED = P + "AudioCacheUpdater.broadcast.SAVED";
  private static final String EVENT_CANCELLED = P + "AudioCacheUpdater.broadcast.CANCELLED";
  private static final String EVENT_ERROR = P + "AudioCacheUpdater.broadcast.ERROR";

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private ExecutorService worker;
  /**
   * Changed only on the main thread: incremented in onStartCommand and decremented by finished()
   * through mainHandler.
   */
  private int pendingUpdates;
  private int lastStartId;
  /** Set when the service is stopped; updates not yet made are then cancelled. */
  private volatile boolean stopped;

  @Override
  public void onCreate() {
    super.onCreate();
    worker = Executors.newSingleThreadExecutor();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
    lastStartId = startId;
    pendingUpdates++;
    worker.execute(() -> {
      Intent result = new Intent(update(intent));
      result.addCategory(Intent.CATEGORY_DEFAULT);
      // The key is sent on every outcome, so a receiver can match the result to its request.
      result.putExtra(EXTRA_KEY, intent.getStringExtra(EXTRA_KEY));
      // The path and autoplay extras are passed on only after a successful write.
      if (EVENT_SAVED.equals(result.getAction())) {
        result.putExtra(EXTRA_PATH, intent.getStringExtra(EXTRA_PATH));
        result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The cast selects the putExtra(String, Parcelable) overload; the generic return of
        // getParcelableExtra would otherwise be ambiguous.
        result.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
      }
      LocalBroadcastManager.getInstance(this).sendBroadcast(result);
      mainHandler.post(this::finished);
    });
    return START_NOT_STICKY;
  }

  /** Marks the key downloaded at its path in the named file; answers the event to broadcast. */
  private String update(Intent intent) {
    // Cancellation is checked before the action, so a stopped service reports CANCELLED even for a
    // wrong action.
    if (stopped)
      return EVENT_CANCELLED;
    // Any other action gives ERROR and leaves the file untouched.
    if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
      return EVENT_ERROR;
    String name = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(EXTRA_KEY);
    try {
      AudioCacheMap map = AudioCacheService.getCache(name);
      if (map == null) {
        map = new AudioCacheMap(null);
        // With no registered map and no file, the empty map plus this one key is written, which
        // creates the file.
        if (getFileStreamPath(name).exists()) {
          try (InputStream in = new BufferedInputStream(openFileInput(name))) {
            // A read failure throws and ends in ERROR before anything is written.
            map = AudioCacheMap.readFrom(in);
          }
        }
      }
      map.setSaved(key, true);
      map.setStatus(key, CacheItem.Status.DOWNLOADED);
      map.setPath(key, intent.getStringExtra(EXTRA_PATH));
      // The whole map is rewritten, not just the changed entry. Any failure in the three setters
      // skips the write.
      try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
        map.writeTo(out);
      }
      return EVENT_SAVED;
    } catch (IOException | RuntimeException e) {
      return EVENT_ERROR;
    }
  }

  private void finished() {
    // The service stops only when no update is left in flight; see AudioCacheSaver.finished.
    if (--pendingUpdates == 0) {
      stopForeground(true);
      stopSelf(lastStartId);
    }
  }

  @Override
  public void onDestroy() {
    // Queued updates still run after shutdown, but the flag makes them return CANCELLED.
    stopped = true;
    worker.shutdown();
    super.onDestroy();
  }
}
