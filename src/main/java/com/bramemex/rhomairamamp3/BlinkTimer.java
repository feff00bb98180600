package com.bramemex.rhomairamamp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every half second while started (the elapsed time blinks
 * while paused).
 */
public class BlinkTimer {
  private static final long INTERVAL_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;

  public BlinkTimer(final Runnable runnable) {
    tick = new Runnable() {
      @Override
      public void run() {
        runnable.run();
        handler.postDelayed(this, INTERVAL_MS);
      }
    };
  }

  public void start() {
    handler.removeCallbacks(tick);
    handler.postDelayed(tick, INTERVAL_MS);
  }

  public void stop() {
    handler.removeCallbacks(tick);
  }
}
