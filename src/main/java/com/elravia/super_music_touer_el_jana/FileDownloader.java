/*
 * A started service that queues download requests on a single worker thread and reports each one
 * through local broadcasts. onStartCommand either wraps a request in a Job, adds it to jobs and
 * submits it to the worker, or, for CANCEL, flags the matching jobs. On the worker, download
 * checks the cancel flag, skips an existing file unless overwriting, then streams the body to a
 * .part file with throttled progress and renames it. Each Job then posts finished to the main
 * thread, which removes the job and stops the service once none are left.
 */
package com.elravia.super_music_touer_el_jana;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL to a file over HTTP, one request at a time on a worker thread. The data goes to
 * TO_PATH + ".part", which is renamed when complete. Each step is sent as a local broadcast.
 */
public class FileDownloader extends Service {
  private static final String P = "com.elravia.super_music_touer_el_jana.";
  private static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
  private static final String EVENT_DOWNLOADING = P + "FileDownloader.broadcast.DOWNLOADING";
  private static final String EVENT_PROGRESS = P + "FileDownloader.broadcast.PROGRESS";
  private static final String EVENT_DOWNLOADED = P + "FileDownloader.broadcast.DOWNLOADED";
  private static final String EVENT_CANCELLED = P + "FileDownloader.broadcast.CANCELLED";
  private static final String EVENT_ERROR = P + "FileDownloader.broadcast.ERROR";
  private static final String EXTRA_FROM_URI = P + "extra.FROM_URI";
  private static final String EXTRA_TO_PATH = P + "extra.TO_PATH";
  private static final String EXTRA_ACCEPT_HEADER = P + "extra.ACCEPT_HEADER";
  private static final String EXTRA_AUDIO_CACHE_FILENAME = P + "extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_TIMESTAMP = P + "extra.TIMESTAMP";
  private static final String EXTRA_OVERWRITE = P + "extra.OVERWRITE";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = P + "extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_PROGRESS_BYTES = P + "extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = P + "extra.TOTAL_BYTES";
  private static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

  /** The least time between two PROGRESS broadcasts of one download. */
  private static final long PROGRESS_INTERVAL_MS = 500;

  /** One requested download; cancelled is set from the main thread. */
  private final class Job implements Runnable {
    final Intent request;
    volatile boolean cancelled;

    Job(Intent request) {
      this.request = request;
    }

    /**
     * A job matches when its URL and cache file name both equal the cancel's (two nulls count as
     * equal) and its timestamp is not later than the cancel's. A cancel without a timestamp reads
     * as Long.MAX_VALUE and matches any job; a request without one reads as 0. For example, a job
     * stamped 100 is not matched by a cancel stamped 90.
     */
    boolean matches(Intent cancel) {
      return equal(request.getStringExtra(EXTRA_FROM_URI), cancel.getStringExtra(EXTRA_FROM_URI))
          && equal(request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME), cancel.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME))
          && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancel.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE);
    }

    @Override
    public void run() {
      try {
        download(this);
      } finally {
        // Because this runs in finally, the job is removed even if download throws. Posting to the
        // main handler keeps list removal and stopSelf on the main thread.
        mainHandler.post(() -> finished(this));
      }
    }
  }

  private final CopyOnWriteArrayList<Job> jobs = new CopyOnWriteArrayList<>();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private ExecutorService worker;
  private LocalBroadcastManager broadcastManager;
  private int lastStartId;

  private static boolean equal(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    worker = Executors.newSingleThreadExecutor();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /** CANCEL flags the matching running or queued downloads; any other intent queues a download. */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // stopSelf(lastStartId) in finished stops the service only if no newer start request has
    // arrived since.
    lastStartId = startId;
    if (ACTION_CANCEL.equals(intent.getAction())) {
      for (Job job : jobs) {
        if (job.matches(intent))
          job.cancelled = true;
      }
      // A cancel that arrives when nothing is queued stops the service at once.
      if (jobs.isEmpty())
        stopSelf(startId);
    } else {
      Job job = new Job(intent);
      jobs.add(job);
      worker.execute(job);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Running downloads stop at their next read. Jobs still queued run after shutdown, see the
    // flag and broadcast CANCELLED.
    for (Job job : jobs)
      job.cancelled = true;
    worker.shutdown();
    super.onDestroy();
  }

  private void finished(Job job) {
    jobs.remove(job);
    if (jobs.isEmpty())
      stopSelf(lastStartId);
  }

  /** A broadcast of the given event that echoes the request's cache file name and URL. */
  private Intent event(String action, Intent request) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
    intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
    return intent;
  }

  private void sendError(Intent request, String message) {
    broadcastManager.sendBroadcast(event(EVENT_ERROR, request).putExtra(EXTRA_ERROR_MESSAGE, message));
  }

  private void download(Job job) {
    Intent request = job.request;
    // A job cancelled while it waited in the queue broadcasts CANCELLED without opening a
    // connection.
    if (job.cancelled) {
      broadcastManager.sendBroadcast(event(EVENT_CANCELLED, request));
      return;
    }
    String toPath = request.getStringExtra(EXTRA_TO_PATH);
    File target = new File(toPath);
    broadcastManager.sendBroadcast(event(EVENT_DOWNLOADING, request).putExtra(EXTRA_TO_PATH, toPath));
    Intent downloaded = new Intent(EVENT_DOWNLOADED);
    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
    // DOWNLOADED carries every extra of the request, so receivers also get TO_PATH and the
    // timestamp.
    downloaded.putExtras(request);
    // An existing target is reported as DOWNLOADED with no network access unless OVERWRITE is set.
    if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.isFile()) {
      broadcastManager.sendBroadcast(downloaded);
      return;
    }
    File part = new File(toPath + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
      String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
      if (accept != null)
        connection.setRequestProperty("Accept", accept);
      int code = connection.getResponseCode();
      // Any status outside 200–299 ends the job with an ERROR giving the code and message, for
      // example "HTTP 404 Not Found".
      if (code < 200 || code >= 300) {
        sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
        return;
      }
      String contentType = connection.getContentType();
      ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      if (contentType != null && refused != null) {
        // Parameters are dropped and the type is lowercased: "Audio/MPEG; charset=x" becomes
        // "audio/mpeg", which must match a refused entry exactly.
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        if (refused.contains(mimeType)) {
          sendError(request, "Unacceptable content type " + mimeType);
          return;
        }
      }
      // getContentLength returns -1 when the length is unknown, so TOTAL_BYTES can be -1.
      long total = connection.getContentLength();
      long done = 0;
      long lastReport = 0;
      byte[] buffer = new byte[16384];
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        for (int count; (count = in.read(buffer)) != -1; ) {
          // The flag is checked after each read and before writing, so a cancel leaves a partial
          // .part file that is removed below.
          if (job.cancelled)
            break;
          out.write(buffer, 0, count);
          done += count;
          long now = System.currentTimeMillis();
          // lastReport starts at 0, so the first chunk is always reported; after that, reports
          // come at most once every 500 ms.
          if (now - lastReport >= PROGRESS_INTERVAL_MS) {
            lastReport = now;
            broadcastManager.sendBroadcast(event(EVENT_PROGRESS, request).putExtra(EXTRA_TO_PATH, toPath)
                .putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
          }
        }
      }
      // This runs after try-with-resources has closed both streams, so the partial file can be
      // deleted.
      if (job.cancelled) {
        part.delete();
        broadcastManager.sendBroadcast(event(EVENT_CANCELLED, request));
        return;
      }
      // The old target is deleted first so the rename does not meet an existing file. If the
      // rename then fails, the old file is already gone.
      target.delete();
      if (!part.renameTo(target))
        throw new IOException("Unable to rename " + part + " to " + target);
      broadcastManager.sendBroadcast(downloaded);
    } catch (IOException | RuntimeException e) {
      // Every failure, including the rename, deletes the partial file and broadcasts ERROR with
      // the exception text.
      part.delete();
      sendError(request, e.toString());
    } finally {
      if (connection != null)
        connection.disconnect();
    }
  }
}
