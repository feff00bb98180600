package com.bramemex.rhomairamamp3;

final class Audio470863$18 implements Runnable {
    final Audio470863 this$0;
    final AudioItem val$item;

    Audio470863$18(Audio470863 audio470863, AudioItem audioitem) {
        this$0 = audio470863;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackTitle = val$item.title;
        // No metadata is available on this path, so artist, album and year are always empty.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
