/*
 * Closes the owner's dialog 3, then shows a long toast saying the track info could not be got.
 */
package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class Audio470943ErrorRunnable implements Runnable {
    final Audio470943 owner;

    Audio470943ErrorRunnable(Audio470943 audio)
    {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
