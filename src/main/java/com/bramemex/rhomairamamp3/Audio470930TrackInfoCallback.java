/*
 * Takes the track-info result for one audio item and shows it in dialog 2: dialog 3 is closed, the
 * item's title and description and the result's artist, album and year go into the activity's
 * fields, and the dialog opens.
 */
package com.bramemex.rhomairamamp3;

final class Audio470930TrackInfoCallback implements DialogCallback
{

    Audio470930TrackInfoCallback(Audio470930 audio470930, AudioItem audioitem)
    {
        outer = audio470930;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio470930.access$5300(outer);
        outer.trackInfoTitle = item.title;
        
        // A null result leaves artist, album and year as empty strings, and the dialog is still
        // shown.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio470930.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio470930.access$5500(outer);
        outer.showDialog(2);
    }

    final Audio470930 outer;
    final AudioItem item;
}
