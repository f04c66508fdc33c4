package com.elravia.super_music_touer_el_jana;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/** Whether the audio cache can be used and whether a network is there to fill it. */
final class NetworkChecker {
  private static Context appContext;

  /** Records the application context; until then every check answers true. */
  static void init(Context context) {
    appContext = context.getApplicationContext();
  }

  /** Caching is usable: the cache directory exists or can be created. */
  static boolean isAllowed() {
    if (appContext == null)
      return true;
    File dir = new File(AudioCacheMap.emptyCache.getDirectory());
    return dir.isDirectory() || dir.mkdirs();
  }

  /** The same storage test, for deciding whether a cached file may be kept. */
  static boolean isCacheAvailable() {
    return isAllowed();
  }

  /** An active network is connected. */
  static boolean isNetworkAvailable() {
    if (appContext == null)
      return true;
    ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }
}
