/*
 * Closes dialog 3 on the held activity and fills its track-info fields from the item alone. Title
 * and description come from the item, and artist, album, year and stream text are blanked. The
 * scroll is reset to the top, the showing flag is raised and dialog 2 is opened.
 */
package com.bramemex.rhomairamamp3;

final class Audio470863ShowTrackRunnable implements Runnable {
    final Audio470863 audio;
    final AudioItem item;

    Audio470863ShowTrackRunnable(Audio470863 audio470863, AudioItem audioitem) {
        audio = audio470863;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
