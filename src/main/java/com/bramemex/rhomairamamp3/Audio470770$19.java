package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class Audio470770$19 implements Runnable {
	final Audio470770 owner;

	Audio470770$19(Audio470770 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
