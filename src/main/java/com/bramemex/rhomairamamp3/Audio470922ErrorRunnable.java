/*
 * Closes dialog 3 and shows a long toast, with the activity as its context, saying the track info
 * could not be obtained.
 */
package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class Audio470922ErrorRunnable implements Runnable
{
    final Audio470922 activity;

    Audio470922ErrorRunnable(Audio470922 audio470920)
    {
        activity = audio470920;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
