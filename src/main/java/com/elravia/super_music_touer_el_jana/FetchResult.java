package com.elravia.super_music_touer_el_jana;

/** A live stream's Shoutcast status, from its 7.html page. */
public class FetchResult {
  private static final FetchResult EMPTY = new FetchResult(0, 0, 0, 0, 0, 0, "");

  /** Non-zero means the stream is online. */
  public final int streamStatus;
  public final int currentListeners;
  public final int uniqueListeners;
  public final int peakListeners;
  public final int maxListeners;
  public final int bitrate;
  private final String songTitle;

  FetchResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String songTitle) {
    this.currentListeners = currentListeners;
    this.streamStatus = streamStatus;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle != null ? songTitle : "";
  }

  /** The current song's title; never null. */
  public String getSongTitle() {
    return songTitle;
  }

  /** The one "no status" result, recognised with ==. */
  public static FetchResult empty() {
    return EMPTY;
  }
}
