/*
 * Receives the loaded TrackInfo, or null when loading failed, and clears the owner's pending
 * loader and track. It then fills the owner's track fields from that info and the item, resets the
 * info scroll position to 0, and shows dialog 2.
 */
package com.bramemex.rhomairamamp3;

final class Audio470943TrackInfoCallback implements DialogCallback {
    final Audio470943 owner;
    final AudioItem item;

    Audio470943TrackInfoCallback(Audio470943 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Now we can dismiss the info-wait spinner.
        owner.removeDialog(3);
        owner.pendingLoader = null;
        owner.pendingTrack = null;
        owner.trackTitleInfo = item.title;
        // A null TrackInfo leaves the artist, album and year as empty strings rather than nulls.
        if (trackInfo != null) {
            // Got the info.
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            // Couldn't load the info.
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
