/*
 * Reads an audio file's tags off the UI thread: doInBackground opens the uri with
 * MediaMetadataRetriever and builds a TrackInfo, and onPostExecute hands that result, or null on
 * failure, to the callback given at construction.
 */
package com.elravia.super_music_touer_el_jana;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file given by uri (http(s) or local). */
public class RemoteInfoTask extends MetadataLoadTask<String, TrackInfo> {
  private final TrackInfoCallback callback;

  public RemoteInfoTask(TrackInfoCallback cb) {
    callback = cb;
  }

  @Override
  protected TrackInfo doInBackground(String... params) {
    String uri = params[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Only http and https uris use the overload that takes a header map, which is empty here;
      // any other string is passed on as a path.
      if (uri.startsWith("http://") || uri.startsWith("https://")) {
        retriever.setDataSource(uri, new HashMap<String, String>());
      } else {
        retriever.setDataSource(uri);
      }
      return readTrackInfo(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      // Runs on every path, the null return included.
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
