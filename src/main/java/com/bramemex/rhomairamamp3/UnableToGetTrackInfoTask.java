/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable
{
    private final Audio470854 activity;
    
    UnableToGetTrackInfoTask(Audio470854 activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
