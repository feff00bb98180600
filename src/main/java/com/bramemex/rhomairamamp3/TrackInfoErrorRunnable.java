/*
 * Closes dialog 3 on the given Audio486503 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio486503 audio;
    TrackInfoErrorRunnable(final Audio486503 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        // dialog 3: loading
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
