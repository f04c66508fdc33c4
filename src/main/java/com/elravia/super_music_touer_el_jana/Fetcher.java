/*
 * Fetches a live stream's status page on a background thread and hands the parsed result to a
 * callback on the main thread. doInBackground builds the status-page URL from the stream uri,
 * reads the body and passes it to parse, which splits it into seven comma-separated fields. Any
 * failure sets errorCode and returns null. onPostExecute then delivers either the result, or the
 * uri with errorCode followed by the shared empty result. streamUri and errorCode are written in
 * doInBackground and read later in onPostExecute.
 */
package com.elravia.super_music_touer_el_jana;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast status page (7.html). On failure the callback gets the queried
 * uri with -3 (HTTP status not 200), -1 (not a 7-field status page) or -2 (I/O or network
 * failure), then FetchResult.empty().
 */
public class Fetcher extends MetadataLoadTask<String, FetchResult> {
  static final int ERROR_BAD_HTML = -1;
  static final int ERROR_IO = -2;
  static final int ERROR_HTTP_STATUS = -3;
  private static final int TIMEOUT_MS = 10000;

  /** Receives the status, or the failure followed by the empty result. */
  public interface FetchCallback {
    void onPlaylistResult(FetchResult result);

    void onPathResult(String path, int status);
  }

  private final FetchCallback callback;
  private String streamUri;
  private int errorCode;

  public Fetcher(FetchCallback cb) {
    callback = cb;
  }

  @Override
  protected FetchResult doInBackground(String... params) {
    streamUri = params[0];
    HttpURLConnection connection = null;
    try {
      Uri stream = Uri.parse(streamUri);
      URL url = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        errorCode = ERROR_HTTP_STATUS;
        return null;
      }
      FetchResult result = parse(readText(connection.getInputStream()));
      if (result == null) {
        errorCode = ERROR_BAD_HTML;
      }
      return result;
    } catch (IOException | RuntimeException e) {
      errorCode = ERROR_IO;
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(FetchResult result) {
    if (result != null) {
      callback.onPlaylistResult(result);
    } else {
      // The error code is reported before the empty result, so the callback knows the cause when
      // the empty result arrives.
      callback.onPathResult(streamUri, errorCode);
      callback.onPlaylistResult(FetchResult.empty());
    }
  }

  private static String readText(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
      return out.toString("UTF-8");
    } finally {
      in.close();
    }
  }

  /**
   * The body holds currentListeners, streamStatus, peakListeners, maxListeners, uniqueListeners,
   * bitrate and the song title (the rest, commas included); null if it does not.
   */
  private static FetchResult parse(String html) {
    String lower = html.toLowerCase(Locale.US);
    int start = lower.indexOf("<body>");
    // The search for the closing tag starts after the opening one. The lowercased copy is used
    // only to find the tags; the substring is cut from the original html so the title keeps its
    // case.
    int end = lower.indexOf("</body>", start + 1);
    if (start < 0 || end < 0) {
      return null;
    }
    // The limit of 7 keeps commas inside the title: "3,1,10,100,2,128,Song, Part 2" gives
    // fields[6] = "Song, Part 2". A body with fewer than seven fields returns null.
    String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
    if (fields.length != 7) {
      return null;
    }
    try {
      return new FetchResult(toInt(fields[0]), toInt(fields[1]), toInt(fields[2]), toInt(fields[3]),
          toInt(fields[4]), toInt(fields[5]), fields[6]);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static int toInt(String field) {
    // Surrounding spaces are allowed; a non-numeric field throws NumberFormatException, which
    // parse turns into null.
    return Integer.parseInt(field.trim());
  }
}
