package com.elravia.super_music_touer_el_jana;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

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

  /**
   * The track's embedded picture, or null when it has none or cannot be read. An asset is read by
   * the folder rule ("folder/uri", or the uri alone), a remote track with empty headers.
   */
  static Bitmap readPicture(Context context, String folder, AudioItem item) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      if (item.isAsset()) {
        String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
        AssetFileDescriptor afd = context.getAssets().openFd(path);
        try {
          retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
          afd.close();
        }
      } else if (item.isRemote()) {
        retriever.setDataSource(item.uri, new HashMap<String, String>());
      } else {
        retriever.setDataSource(item.uri);
      }
      byte[] picture = retriever.getEmbeddedPicture();
      return (picture != null) ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
    } catch (Exception e) {
      return null;
    } finally {
      release(retriever);
    }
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
