/*
 * Runnable that reports a failed track-info lookup on an Audio470930 with a long error toast.
 */
package com.bramemex.rhomairamamp3;

import android.widget.Toast;

final class Audio470930ErrorRunnable
    implements Runnable
{

    Audio470930ErrorRunnable(Audio470930 audio470930)
    {
        outer = audio470930;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is dismissed first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Set once in the constructor; run uses it as both the dialog owner and the toast context.
     */
    final Audio470930 outer;
}
