/*
 * Removes dialog 3 from the held activity, then shows a long toast that the track info is
 * unavailable.
 */
package com.bramemex.rhomairamamp3;

import android.widget.Toast;

      final class Audio470837ErrorRunnable implements Runnable {
    /**
     * Serves as both dialog owner and toast context.
     */
    final Audio470837 audio;

    Audio470837ErrorRunnable(Audio470837 audio470837) {
      this.audio = audio470837;
    }

    @Override
    public final void run() {
      this.audio.removeDialog(3);
      // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
