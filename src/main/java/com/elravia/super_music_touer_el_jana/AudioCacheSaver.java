/*
 * Runs as a foreground service that, for each start intent, writes the AudioCacheMap that
 * AudioCacheService.getCache returns for the intent's file name into a private app file of that
 * name, on one worker thread. After each write it sends a local broadcast whose action gives the
 * outcome and whose extra carries the file name. Starts are counted on the main thread, and the
 * worker posts back after each broadcast. When the count reaches zero, the service drops its
 * notification and stops.
 */
package com.elravia.super_music_touer_el_jana;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the cache map registered under a file name to that file in the app's files, in the
 * foreground, then reports SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends Service {
  private static final String P = "com.elravia.super_music_touer_el_jana.";
  private static final String EXTRA_FILENAME = P + "extra.FILENAME";
  private static final String EVENT_SAVED = P + "AudioCacheSaver.broadcast.SAVED";
  private static final String EVENT_CANCELLED = P + "AudioCacheSaver.broadcast.CANCELLED";
  private static final String EVENT_ERROR = P + "AudioCacheSaver.broadcast.ERROR";

  /**
   * finished runs through this handler, so pendingSaves is read and changed only on the main
   * thread, the same thread as onStartCommand.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private ExecutorService worker;
  private int pendingSaves;
  /**
   * stopSelf(startId) does nothing if a newer start has arrived, so a save queued after this one
   * keeps the service alive.
   */
  private int lastStartId;
  /** Set when the service is stopped; saves not yet written are then cancelled. */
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
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Each start repeats the call with the same id, which replaces one notification rather than
    // adding another.
    startForeground(R.id.audio_download_notification, notification(this));
    lastStartId = startId;
    pendingSaves++;
    final String name = intent.getStringExtra(EXTRA_FILENAME);
    worker.execute(() -> {
      String event = save(name);
      Intent result = new Intent(event);
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra(EXTRA_FILENAME, name);
      LocalBroadcastManager.getInstance(this).sendBroadcast(result);
      // The counter is decremented only after the broadcast, so the service never stops before
      // reporting.
      mainHandler.post(this::finished);
    });
    return START_NOT_STICKY;
  }

  private String save(String name) {
    AudioCacheMap map = AudioCacheService.getCache(name);
    // The flag is checked after the lookup, so even a found map reports CANCELLED once the service
    // is stopped.
    if (stopped)
      return EVENT_CANCELLED;
    if (map == null)
      return EVENT_ERROR;
    // MODE_PRIVATE replaces the file's contents. Catching RuntimeException as well keeps the
    // broadcast and finished() running when writeTo throws.
    try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
      map.writeTo(out);
      return EVENT_SAVED;
    } catch (IOException | RuntimeException e) {
      return EVENT_ERROR;
    }
  }

  /** The foreground notification shown while a cache file is written; the updater shows it too. */
  static Notification notification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.saving_audio_cache))
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .build();
  }

  private void finished() {
    // For example, two starts make the count 2; the first result leaves 1, and the second reaches
    // 0 and stops.
    if (--pendingSaves == 0) {
      stopForeground(true);
      stopSelf(lastStartId);
    }
  }

  @Override
  public void onDestroy() {
    // shutdown still runs queued tasks, and they then see the flag and report CANCELLED without
    // writing.
    stopped = true;
    worker.shutdown();
    super.onDestroy();
  }
}
