package com.bramemex.rhomairamamp3;

/**
 * Fills the track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    private final Audio470854 activity;
    private final AudioItem item;
    
    TrackInfoLoadedCallback(Audio470854 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata metadata)
    {
        activity.removeDialog(3);
        activity.updateControlPanel();
        
        activity.trackInfoTitle = item.title;
        // Without metadata the fields become empty strings, so createTrackInfoText never gets
        // nulls from here.
        if( metadata != null )
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The text is built only after every field is set, and the dialog is shown last.
        activity.createTrackInfoText();
        activity.showingTrackInfo = true;
        activity.refreshControls();
        activity.showDialog(2);
    }
}
