package com.elravia.super_music_touer_el_jana;

/** Receives the tags of a file on the UI thread; info is null when none could be read. */
public interface TrackInfoCallback {
  void onTrackInfo(TrackInfo info);
}
