package com.elravia.super_music_touer_el_jana;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every half second on the main thread, e.g. to blink the paused time. */
public class PeriodicBlinker {
  private static final long INTERVAL_MS = 500;

  private final Runnable tick;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable loop = new Runnable() {
    @Override
    public void run() {
      tick.run();
      handler.postDelayed(this, INTERVAL_MS);
    }
  };

  public PeriodicBlinker(Runnable tick) {
    this.tick = tick;
  }

  /** Starts ticking; a running blinker starts over. */
  public void start() {
    handler.removeCallbacks(loop);
    handler.postDelayed(loop, INTERVAL_MS);
  }

  /** Stops ticking; safe when idle. */
  public void stop() {
    handler.removeCallbacks(loop);
  }
}
