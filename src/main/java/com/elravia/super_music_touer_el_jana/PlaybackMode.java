package com.elravia.super_music_touer_el_jana;

/** How remote tracks are played; stored by name. */
public enum PlaybackMode {
  STREAM
}
