package com.elravia.super_music_touer_el_jana;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A background task that reads a track's information; a cancelled task delivers nothing. */
public abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

  /** Artist, album and year (else the first 4 characters of the date), or null when none is set. */
  static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
    TrackInfo info = new TrackInfo();
    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    if (info.year == null) {
      String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
      if (date != null && date.length() >= 4) {
        info.year = date.substring(0, 4);
      }
    }
    if (info.artist == null && info.album == null && info.year == null) {
      return null;
    }
    return info;
  }

  /** Releases the retriever, ignoring a failure to do so. */
  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (Exception e) {
      // nothing more to free
    }
  }
}
