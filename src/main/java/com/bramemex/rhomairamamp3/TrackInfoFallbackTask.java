/*
 * Shows track info built only from the item itself: after removing dialog 3 and refreshing the
 * controls, it takes the title and description from the item, blanks the other fields, rebuilds
 * the text and opens dialog 2.
 */
package com.bramemex.rhomairamamp3;

final class TrackInfoFallbackTask implements Runnable
{
    private final Audio470854 activity;
    private final AudioItem item;
    
    TrackInfoFallbackTask(Audio470854 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.updateControlPanel();
        activity.refreshControls();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.createTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
