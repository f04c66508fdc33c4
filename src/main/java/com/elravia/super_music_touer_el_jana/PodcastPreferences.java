package com.elravia.super_music_touer_el_jana;

import android.content.Context;
import android.preference.PreferenceManager;

/** Podcast settings kept in the default SharedPreferences. */
public final class PodcastPreferences {
  static final String KEY_PLAYBACK_MODE = "playback_mode";

  private PodcastPreferences() {
  }

  /** The stored playback mode, STREAM by default. */
  public static PlaybackMode getPlaybackMode(Context context) {
    return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
  }
}
