/*
 * Shows track info for an item using only its title and path, leaving artist, album, year and
 * comment blank, then replaces dialog 3 with dialog 2.
 */
package com.bramemex.rhomairamamp3;

final class TrackInfoRunnable implements Runnable {
    final Audio486503 audio;
    final AudioItem item;
    TrackInfoRunnable(final Audio486503 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        // dialog 3: loading, dialog 2: track info
        audio.removeDialog(3);
        // Unlike in TrackInfoDialogCallback, access$5500 runs here before the fields are set.
        Audio486503.access$5300(audio);
        Audio486503.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoComment = "";
        audio.trackInfoPath = item.path;
        Audio486503.access$5100(audio);
        audio.showTrackInfo = true;
        audio.showDialog(2);
    }
}
