package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class Audio470770ErrorRunnable implements Runnable {
	final Audio470770 owner;

	Audio470770ErrorRunnable(Audio470770 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
