/*
 * Fills the info fields from the item and the fetched TrackInfo, then opens the track info dialog.
 * Audio470837ShowTrackRunnable calls access$5500 before filling the fields; this path calls it
 * after setting trackInfoPending.
 */
package com.bramemex.rhomairamamp3;

      final class Audio470837TrackInfoCallback implements DialogCallback {
    final Audio470837 audio;
    final AudioItem item;

    Audio470837TrackInfoCallback(Audio470837 audio470837, AudioItem audioItem) {
      this.audio = audio470837;
      this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      Audio470837.access$5300(this.audio);
      this.audio.infoTitle = this.item.title;
      if (trackInfo != null) {
        this.audio.infoArtist = trackInfo.artist;
        this.audio.infoAlbum = trackInfo.album;
        this.audio.infoYear = trackInfo.year;
      } else {
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
      }
      this.audio.infoComment = "";
      this.audio.infoUrl = this.item.url;
      Audio470837.access$5100(this.audio);
      this.audio.trackInfoPending = true;
      Audio470837.access$5500(this.audio);
      this.audio.showDialog(2);
    }
 }
