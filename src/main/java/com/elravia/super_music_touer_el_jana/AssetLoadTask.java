/*
 * Reads a bundled asset's tags and hands them to a callback. doInBackground points a
 * MediaMetadataRetriever at the asset, reads it with readTrackInfo, and onPostExecute passes the
 * result on, null included.
 */
package com.elravia.super_music_touer_el_jana;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset; the descriptor is closed afterwards. */
public class AssetLoadTask extends MetadataLoadTask<AssetFileDescriptor, TrackInfo> {
  private final TrackInfoCallback callback;

  public AssetLoadTask(TrackInfoCallback cb) {
    callback = cb;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... params) {
    AssetFileDescriptor afd = params[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The offset and length keep the read within this asset's slice of the file. A runtime
      // failure yields null.
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return readTrackInfo(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      // Releasing and closing run whether or not reading succeeded.
      release(retriever);
      try {
        afd.close();
      } catch (Exception e) {
        // already closed
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    callback.onTrackInfo(info);
  }
}
