package com.bramemex.rhomairamamp3;

/**
 * Fills the owner's track info fields and shows dialog 2.
 */
final class Audio470943$17 implements DialogCallback {
    final Audio470943 owner;
    final AudioItem item;

    Audio470943$17(Audio470943 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Now we can dismiss the info-wait spinner.
        owner.removeDialog(3);
        owner.dismissTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year empty.
        if (trackInfo != null) {
            // Got the info.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // Couldn't load the info.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.displayTrackInfo();
        owner.showingTrackInfo = true;
        // Track status updates stop before dialog 2 opens.
        owner.stopUpdatingTrackStatus();
        owner.showDialog(2);
    }
}
