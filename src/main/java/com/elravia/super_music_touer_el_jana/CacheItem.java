package com.elravia.super_music_touer_el_jana;

/** One track of the audio cache: its download status, local file and stored playback position. */
public class CacheItem {
  /** The states a cached track goes through; broadcast by name. */
  public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  /** True when the downloaded file is kept in the cache. */
  boolean saved;
  /** The absolute path of the local file, or "". */
  String localPath = "";
  Status status = Status.NONE;
  /** The stored playback position in ms. */
  int progress;

  /** A new blank item: NONE, not saved, no local path. */
  static CacheItem empty() {
    return new CacheItem();
  }
}
