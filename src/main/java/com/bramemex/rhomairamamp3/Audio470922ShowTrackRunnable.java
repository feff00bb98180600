/*
 * Opens dialog 2 for one audio item with only its title and description, after closing dialog 3;
 * artist, album, year and shoutcast are set empty.
 */
package com.bramemex.rhomairamamp3;

final class Audio470922ShowTrackRunnable implements Runnable
{
    final Audio470922 activity;

    final AudioItem item;

    Audio470922ShowTrackRunnable(Audio470922 audio470920, AudioItem audioitem)
    {
        activity = audio470920;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio470922.access$5300(activity);
        Audio470922.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // access$5100 runs after the text fields are set and before the flag and the dialog.
        Audio470922.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
