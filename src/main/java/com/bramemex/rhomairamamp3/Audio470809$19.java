package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class Audio470809$19 implements Runnable {
	final Audio470809 this$0;

	Audio470809$19(final Audio470809 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
