package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class Audio470733ErrorRunnable implements Runnable {

	final Audio470733 audio;

	Audio470733ErrorRunnable(Audio470733 audio470733) {
		this.audio = audio470733;
	}

	@Override
	public void run() {
		this.audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
