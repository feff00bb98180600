package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class Audio470809ErrorRunnable implements Runnable {
	final Audio470809 audio;

	Audio470809ErrorRunnable(final Audio470809 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
