package com.bramemex.rhomairamamp3;

/**
 * Same result as a null TrackInfo in Audio470943TrackInfoCallback: empty artist, album and year, then dialog 2.
 */
final class Audio470943ShowTrackRunnable implements Runnable {
    final Audio470943 owner;
    final AudioItem item;

    Audio470943ShowTrackRunnable(Audio470943 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfo();
        // Here updates stop before the fields are filled.
        owner.stopUpdatingTrackStatus();
        owner.trackInfoTitle = item.title;
        // Couldn't load the info.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.displayTrackInfo();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
