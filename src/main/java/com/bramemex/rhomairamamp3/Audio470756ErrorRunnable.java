package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class Audio470756ErrorRunnable implements Runnable {
    final Audio470756 audio;

    Audio470756ErrorRunnable(Audio470756 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
