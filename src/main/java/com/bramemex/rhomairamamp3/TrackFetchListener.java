/*
 * Forwards one track's metadata fetch to the activity: a result shows the track info, and error
 * codes -3 and -1 keep the returned html on the activity.
 */
package com.bramemex.rhomairamamp3;

final class TrackFetchListener implements MetadataTask2.ResultListener
{
    final AudioItem item;
    final Audio470854 activity;
    
    TrackFetchListener(Audio470854 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamInfo streamInfo)
    {
        activity.showTrackInfo(item, streamInfo);
    }
    
    @Override
    public final void onError(final String html, final int errorCode)
    {
        // Any other error code is ignored.
        switch(errorCode)
        {
            case -3:
            case -1:
                activity.infoLastBadHtml = html;
                break;
        }
    }
}
