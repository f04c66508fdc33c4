package com.elravia.super_music_touer_el_jana;

/** The tags read from an audio file for the track-info dialog. */
public class TrackInfo {
  public String artist;
  public String album;
  public String year;
}
