package com.bramemex.rhomairamamp3;

final class Audio470756ShowTrackRunnable implements Runnable {
    final Audio470756 audio;
    final AudioItem item;

    Audio470756ShowTrackRunnable(Audio470756 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo: artist, album, year and shoutcast are cleared so
        // nothing from an earlier track remains. Dialog 2 replaces dialog 3.
        this.audio.removeDialog(3);
        Audio470756.access$5300(this.audio);
        Audio470756.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio470756.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
