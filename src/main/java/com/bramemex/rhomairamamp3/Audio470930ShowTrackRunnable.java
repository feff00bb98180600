/*
 * Opens dialog 2 for one audio item showing just its title and description: dialog 3 is closed
 * first, and artist, album, year and shoutcast are cleared.
 */
package com.bramemex.rhomairamamp3;

final class Audio470930ShowTrackRunnable
    implements Runnable
{

    Audio470930ShowTrackRunnable(Audio470930 audio470930, AudioItem audioitem)
    {
        outer = audio470930;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio470930.access$5300(outer);
        Audio470930.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // access$5100 is called once the text fields hold the new item's values, before the flag
        // and showDialog.
        Audio470930.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio470930 outer;
    final AudioItem item;
}
