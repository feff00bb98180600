package com.bramemex.rhomairamamp3;

final class Audio470863$17 implements DialogCallback {
    final Audio470863 this$0;
    final AudioItem val$item;

    Audio470863$17(Audio470863 audio470863, AudioItem audioitem) {
        this$0 = audio470863;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        // The lookup is over: its task and item are cleared.
        this$0.pendingLoader = null;
        this$0.pendingTrack = null;
        this$0.trackTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        // The dialog opens scrolled to the top. The flag is raised before dialog 2 opens.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
