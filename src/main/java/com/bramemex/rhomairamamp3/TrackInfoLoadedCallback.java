package com.bramemex.rhomairamamp3;

/**
 * Fills the track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadedCallback implements DialogCallback
{
    private final Audio470854 activity;
    private final AudioItem item;
    
    TrackInfoLoadedCallback(Audio470854 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo metadata)
    {
        activity.removeDialog(3);
        activity.pendingTask = null;
        
        activity.infoTitle = item.title;
        // Without metadata the fields become empty strings, so dialog 2 never gets
        // nulls from here.
        if( metadata != null )
        {
            activity.infoArtist = metadata.artist;
            activity.infoAlbum = metadata.album;
            activity.infoYear = metadata.year;
        }
        else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoCategory = "";
        activity.infoDescription = item.description;
        // The lookup is over once every field is set, and the dialog is shown last.
        activity.pendingItem = null;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
