package com.bramemex.rhomairamamp3;

final class Audio470756TrackInfoCallback implements DialogCallback {
    final Audio470756 audio;
    final AudioItem item;

    Audio470756TrackInfoCallback(Audio470756 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio470756.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo clears artist, album and year rather than leaving values from an
        // earlier track. The title and description always come from the item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio470756.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio470756.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
