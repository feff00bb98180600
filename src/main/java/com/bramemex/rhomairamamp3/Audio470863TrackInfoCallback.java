package com.bramemex.rhomairamamp3;

final class Audio470863TrackInfoCallback implements DialogCallback {
    final Audio470863 audio;
    final AudioItem item;

    Audio470863TrackInfoCallback(Audio470863 audio470863, AudioItem audioitem) {
        audio = audio470863;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // The lookup is over: its task and item are cleared.
        audio.pendingLoader = null;
        audio.pendingTrack = null;
        audio.trackTitle = item.title;
        if (trackinfo != null) {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // The dialog opens scrolled to the top. The flag is raised before dialog 2 opens.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
