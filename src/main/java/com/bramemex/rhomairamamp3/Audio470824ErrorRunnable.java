package com.bramemex.rhomairamamp3;

import android.widget.Toast;

/** Dismisses the fetching dialog and reports that the track info is unavailable.
 */
final class Audio470824ErrorRunnable implements Runnable {
    final Audio470824 activity;

	Audio470824ErrorRunnable(Audio470824 audio470824) {
		activity = audio470824;
	}

	@Override
	public final void run() {
		// No info dialog follows. The user only sees the long toast.
		activity.removeDialog(3); //fetching info
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
