package com.elravia.super_music_touer_el_jana;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache index: one CacheItem per track URL. Safe to share between threads: changes are
 * made under the map's lock and replace the entry with an updated copy, so readers never see a
 * half-changed item.
 */
public class AudioCacheMap {
  /** Told when an entry's file has been deleted, or could not be. */
  interface EntryCallback {
    void onEntryDeleted(String url, String filePath, boolean success);
  }

  /** A shared map that holds nothing; never given a listener. */
  static final AudioCacheMap emptyCache = new AudioCacheMap(null);

  private static Context appContext;

  private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
  AudioCacheApi.StatusListener statusListener;
  EntryCallback entryCallback;

  AudioCacheMap(EntryCallback cb) {
    entryCallback = cb;
  }

  /** Records the application context, which locates the cache directory. */
  static void init(Context context) {
    appContext = context.getApplicationContext();
  }

  private static CacheItem copy(CacheItem item) {
    CacheItem result = CacheItem.empty();
    if (item != null) {
      result.saved = item.saved;
      result.localPath = item.localPath;
      result.status = item.status;
      result.progress = item.progress;
    }
    return result;
  }

  /** Sets the status, adding the entry if missing, and always tells the status listener. */
  void setStatus(String url, CacheItem.Status status) {
    synchronized (this) {
      CacheItem item = copy(items.get(url));
      item.status = status;
      items.put(url, item);
    }
    AudioCacheApi.StatusListener listener = statusListener;
    if (listener != null)
      listener.onStatusChanged(url, status);
  }

  synchronized void setProgress(String url, int progress) {
    CacheItem item = copy(items.get(url));
    item.progress = progress;
    items.put(url, item);
  }

  synchronized void setSaved(String url, boolean saved) {
    CacheItem item = copy(items.get(url));
    item.saved = saved;
    items.put(url, item);
  }

  synchronized void setPath(String url, String path) {
    CacheItem item = copy(items.get(url));
    item.localPath = path;
    items.put(url, item);
  }

  /** A copy of the entry, or a blank item when the URL is not tracked. */
  CacheItem getItem(String url) {
    return copy(url == null ? null : items.get(url));
  }

  CacheItem.Status getStatus(String url) {
    return getItem(url).status;
  }

  boolean isTracked(String url) {
    return url != null && items.containsKey(url);
  }

  /** The saved flag only; the disk is not checked. */
  boolean isInCache(String url) {
    return getItem(url).saved;
  }

  /**
   * A tracked URL gives its path; an absolute path gives itself; any other name is taken inside
   * the cache directory; null or "" gives "".
   */
  String getLocalPath(String key) {
    if (key == null || key.length() == 0)
      return "";
    CacheItem item = items.get(key);
    if (item != null)
      return item.localPath;
    if (new File(key).isAbsolute())
      return key;
    return new File(getDirectory(), key).getPath();
  }

  /** The app's external music folder (else its files folder), then "audio_cache". */
  String getDirectory() {
    File base = null;
    if (appContext != null) {
      base = appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
      if (base == null)
        base = appContext.getFilesDir();
    }
    return new File(base, "audio_cache").getPath();
  }

  /** A file in the cache directory named by a hex hash of the URL, plus the URL's extension. */
  String createPath(String url) {
    String name;
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8)))
        hex.append(String.format("%02x", b));
      name = hex.toString();
    } catch (NoSuchAlgorithmException e) {
      name = Integer.toHexString(url.hashCode());
    }
    String segment = Uri.parse(url).getLastPathSegment();
    int dot = segment == null ? -1 : segment.lastIndexOf('.');
    if (dot >= 0)
      name += segment.substring(dot);
    return new File(getDirectory(), name).getPath();
  }

  /** Adds other's missing entries; where both track a URL, a saved or DOWNLOADED entry wins. */
  synchronized void mergeFrom(AudioCacheMap other) {
    for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
      CacheItem mine = items.get(entry.getKey());
      if (mine == null || !isComplete(mine) && isComplete(entry.getValue()))
        items.put(entry.getKey(), copy(entry.getValue()));
    }
  }

  private static boolean isComplete(CacheItem item) {
    return item.saved || item.status == CacheItem.Status.DOWNLOADED;
  }

  /** Writes the entries: their count, then url, saved, path, status name and progress of each. */
  void writeTo(OutputStream stream) throws IOException {
    DataOutputStream out = new DataOutputStream(stream);
    Map<String, CacheItem> snapshot = new HashMap<>(items);
    out.writeInt(snapshot.size());
    for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeBoolean(item.saved);
      out.writeUTF(item.localPath);
      out.writeUTF(item.status.name());
      out.writeInt(item.progress);
    }
    out.flush();
  }

  /** Reads a map written by writeTo. */
  static AudioCacheMap readFrom(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(stream);
    AudioCacheMap map = new AudioCacheMap(null);
    for (int count = in.readInt(); count > 0; count--) {
      String url = in.readUTF();
      CacheItem item = CacheItem.empty();
      item.saved = in.readBoolean();
      item.localPath = in.readUTF();
      item.status = CacheItem.Status.valueOf(in.readUTF());
      item.progress = in.readInt();
      map.items.put(url, item);
    }
    return map;
  }
}
