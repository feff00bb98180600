package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class Audio470765ErrorRunnable implements Runnable {
						private final Audio470765 owner;

						Audio470765ErrorRunnable(Audio470765 audio) {
							owner = audio;
						}

				        /**
				         * On failure dialog 3 is removed and only a long toast is shown, without
				         * opening dialog 2.
				         */
				        public void run() {
				            owner.removeDialog(3);
				            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				            
				        }

}
