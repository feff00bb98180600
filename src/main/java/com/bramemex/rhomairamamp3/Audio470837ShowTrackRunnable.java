/*
 * Opens the track info dialog for an item using only its own title and url, leaving artist, album,
 * year and comment empty.
 */
package com.bramemex.rhomairamamp3;

    final class Audio470837ShowTrackRunnable implements Runnable {
    final Audio470837 audio;
    final AudioItem item;

    Audio470837ShowTrackRunnable(Audio470837 audio470837, AudioItem audioItem) {
      this.audio = audio470837;
      this.item = audioItem;
    }

    @Override
    public final void run() {
      this.audio.removeDialog(3);
      Audio470837.access$5300(this.audio);
      Audio470837.access$5500(this.audio);
      this.audio.infoTitle = this.item.title;
      // Fields this path has no data for get empty strings rather than null.
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
      this.audio.infoComment = "";
      this.audio.infoUrl = this.item.url;
      Audio470837.access$5100(this.audio);
      this.audio.trackInfoPending = true;
      this.audio.showDialog(2);
    }
 }
