/*
 * Fills the outer object's track-info fields from fetched TrackInfo and shows dialog 2 after
 * removing dialog 3. The title and description always come from the item. Artist, album and year
 * come from trackInfo, or are blank when it is null.
 */
package com.bramemex.rhomairamamp3;

final class Audio470935TrackInfoCallback implements DialogCallback {
    final Audio470935 outer;
            private final AudioItem item;

            Audio470935TrackInfoCallback(Audio470935 audio, AudioItem audioItem) {
                this.outer = audio;
                this.item = audioItem;
            }

            @Override // com.bramemex.rhomairamamp3.DialogCallback
            public void onTrackInfo(TrackInfo trackInfo) {
                this.outer.removeDialog(3);
                this.outer.onMetadataFetchedStartTrack();
                this.outer.trackInfoTitle = this.item.title;
                // A null trackInfo still shows the dialog, with the artist, album and year left
                // blank.
                if (trackInfo != null) {
                    this.outer.trackInfoArtist = trackInfo.artist;
                    this.outer.trackInfoAlbum = trackInfo.album;
                    this.outer.trackInfoYear = trackInfo.year;
                } else {
                    this.outer.trackInfoArtist = "";
                    this.outer.trackInfoAlbum = "";
                    this.outer.trackInfoYear = "";
                }
                this.outer.trackInfoShoutcast = "";
                this.outer.trackInfoDescription = this.item.description;
                // All fields are set before adjustTestHttpText and showDialog, so both see the new
                // values. Unlike Audio470935ShowTrackRunnable, the buttons are adjusted after the
                // fields are set.
                this.outer.adjustTestHttpText();
                this.outer.showingTrackInfo = true;
                this.outer.adjustButtonsForTrackInfo();
                this.outer.showDialog(2);
            }
        }
