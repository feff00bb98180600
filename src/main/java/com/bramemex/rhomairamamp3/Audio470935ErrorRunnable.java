/*
 * Runs the failure path on the outer Audio470935: removes dialog 3, then shows a long toast saying
 * track info could not be fetched.
 */
package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class Audio470935ErrorRunnable implements Runnable {
    final Audio470935 outer;

            Audio470935ErrorRunnable(Audio470935 audio) {
                this.outer = audio;
            }

            @Override // java.lang.Runnable
            public void run() {
                this.outer.removeDialog(3);
                Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
