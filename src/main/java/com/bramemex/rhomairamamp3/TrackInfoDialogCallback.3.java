/*
 * Fills the track-info fields of the given Audio486503 from an AudioItem and the TrackInfo result,
 * then replaces dialog 3 with dialog 2.
 */
package com.bramemex.rhomairamamp3;

final class TrackInfoDialogCallback implements DialogCallback {
    final Audio486503 audio;
    final AudioItem item;
    TrackInfoDialogCallback(final Audio486503 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // dialog 3: loading, dialog 2: track info
        audio.removeDialog(3);
        Audio486503.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings; the comment is always
        // emptied, and the title and path always come from the item.
        if ( null != info ) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoPath = item.path;
        Audio486503.access$5100(audio);
        audio.showTrackInfo = true;
        Audio486503.access$5500(audio);
        audio.showDialog(2);
    }
}
