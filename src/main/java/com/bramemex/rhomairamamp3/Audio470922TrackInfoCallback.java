/*
 * Turns a track-info lookup result for one audio item into dialog 2: it closes dialog 3, then
 * fills the activity's fields from the item and the result before setting the showing flag and
 * opening the dialog.
 */
package com.bramemex.rhomairamamp3;

final class Audio470922TrackInfoCallback implements DialogCallback
{
    final Audio470922 activity;

    final AudioItem item;

    Audio470922TrackInfoCallback(Audio470922 audio470920, AudioItem audioitem)
    {
        activity = audio470920;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio470922.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // With a null result the dialog still opens, and artist, album and year are empty strings.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio470922.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio470922.access$5500(activity);
        activity.showDialog(2);
    }
}
