/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio470777 outer;

	TrackInfoErrorTask(final Audio470777 argOuter)
	{
		this.outer = argOuter;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
