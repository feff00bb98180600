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
        // Clears the previous track's fields first so none of them carry over.
        Audio470863.clearTrackInfo(this$0);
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
        // Views are filled only after every field is set. The flag is raised before dialog 2
        // opens.
        Audio470863.applyTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio470863.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
