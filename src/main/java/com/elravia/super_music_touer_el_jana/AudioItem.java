package com.elravia.super_music_touer_el_jana;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a local file, a remote file or a live stream.
 * Parcelable, so it can travel in a Bundle or an Intent extra.
 */
public class AudioItem implements Parcelable {
  /** The kinds of entry a track list names. */
  public enum TrackType {
    ASSET, FILE, REMOTE, STREAM, PLAYLIST, PODCAST;

    /** True for a live stream, which has no tags, is never cached and cannot be a ringtone. */
    public boolean isLiveStream() {
      return this == STREAM;
    }

    /**
     * Returns the type a track-types entry names: a constant name or one of its aliases, in any
     * case. An empty or unknown name gives REMOTE for an http(s) uri, otherwise ASSET.
     */
    public static TrackType fromString(String s, String uri) {
      String name = s == null ? "" : s.trim().toLowerCase(Locale.US);
      switch (name) {
        case "live": case "shoutcast": case "icecast": return STREAM;
        case "url": case "http": return REMOTE;
        case "m3u": case "pls": return PLAYLIST;
        case "rss": case "feed": return PODCAST;
        default:
          for (TrackType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
              return type;
            }
          }
          return isHttp(uri) ? REMOTE : ASSET;
      }
    }
  }

  /** The item that matches no track. */
  private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

  public String title, uri, description, album, artist, year, genre;
  /** Never null. */
  public TrackType type;

  public AudioItem(String title, String uri, String description, TrackType type) {
    this.title = title;
    this.uri = uri;
    this.description = description;
    this.type = type;
  }

  /** True for a file bundled in the app's assets. */
  public boolean isAsset() {
    return type == TrackType.ASSET;
  }

  /** True when the uri is an http or https link. */
  public boolean isRemote() {
    return isHttp(uri);
  }

  /** True for a remote file that may be downloaded to the cache (live streams never are). */
  public boolean isCacheable() {
    return isRemote() && !type.isLiveStream();
  }

  /** True when o names the same track, i.e. the same non-empty uri. */
  public boolean isSameTrack(AudioItem o) {
    return o != null && uri != null && uri.length() > 0 && uri.equals(o.uri);
  }

  /** Null-safe {@link #isSameTrack}. */
  public static boolean areSameTrack(AudioItem a, AudioItem b) {
    return a == b || (a != null && a.isSameTrack(b));
  }

  /** Returns the shared empty item, which matches no track. */
  public static AudioItem empty() {
    return EMPTY;
  }

  private static boolean isHttp(String uri) {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(title);
    out.writeString(uri);
    out.writeString(description);
    out.writeString(type.name());
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
    out.writeString(genre);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
          TrackType.valueOf(in.readString()));
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      item.genre = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
