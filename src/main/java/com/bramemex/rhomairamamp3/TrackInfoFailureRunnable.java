/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
	final Audio486120 audio;
	
	TrackInfoFailureRunnable(Audio486120 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
