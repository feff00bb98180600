/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	ShowTrackInfoErrorRunnable(Audio470878 owner) {
		this.owner = owner;
	}

	final Audio470878 owner;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
