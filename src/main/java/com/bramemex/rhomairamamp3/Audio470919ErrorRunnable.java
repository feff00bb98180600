/*
 * Runnable that reports a failed track-info lookup: it closes dialog 3 on the Audio470919 it
 * holds, then shows a long toast.
 */
package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class Audio470919ErrorRunnable
  implements Runnable
{
  final Audio470919 audio;
  
  Audio470919ErrorRunnable(Audio470919 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    // Removes dialog 3 before the toast appears.
    this.audio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
