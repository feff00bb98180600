/*
 * Removes dialog 3 from the held Audio470863 activity, then shows a long toast saying the track
 * info could not be obtained.
 */
package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class Audio470863ErrorRunnable implements Runnable {
    final Audio470863 audio;

    Audio470863ErrorRunnable(Audio470863 audio470863) {
        audio = audio470863;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
