package com.elravia.super_music_touer_el_jana;

/** What the audio cache offers its clients. */
public interface AudioCacheApi {
  /** Told of every status set on a cache entry. */
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status newStatus);
  }
}
