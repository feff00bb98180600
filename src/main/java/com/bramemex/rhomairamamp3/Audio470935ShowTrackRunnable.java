/*
 * Shows the track-info dialog for an item without fetched metadata. It removes dialog 3, starts
 * the track and adjusts the buttons before any field changes. It then takes the title and
 * description from the item, blanks the remaining track-info fields and opens dialog 2.
 */
package com.bramemex.rhomairamamp3;

final class Audio470935ShowTrackRunnable implements Runnable {
    final Audio470935 outer;
            private final AudioItem item;

            Audio470935ShowTrackRunnable(Audio470935 audio, AudioItem audioItem) {
                this.outer = audio;
                this.item = audioItem;
            }

            @Override // java.lang.Runnable
            public void run() {
                this.outer.removeDialog(3);
                this.outer.onMetadataFetchedStartTrack();
                this.outer.adjustButtonsForTrackInfo();
                this.outer.trackInfoTitle = this.item.title;
                // Blank strings replace any artist, album, year or shoutcast text left over from
                // an earlier track.
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
                this.outer.trackInfoShoutcast = "";
                this.outer.trackInfoDescription = this.item.description;
                this.outer.adjustTestHttpText();
                this.outer.showingTrackInfo = true;
                this.outer.showDialog(2);
            }
        }
