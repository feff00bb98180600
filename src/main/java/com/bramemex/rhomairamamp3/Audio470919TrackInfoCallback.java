/*
 * Receives the result of a track-info lookup for one audio item and shows it in dialog 2. It
 * closes dialog 3 and clears the pending task and item, then fills the activity's fields from the
 * item and from the track info when one is given.
 */
package com.bramemex.rhomairamamp3;

final class Audio470919TrackInfoCallback implements DialogCallback
{
  final Audio470919 audio;
  final AudioItem item;
  
  Audio470919TrackInfoCallback(Audio470919 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.gettingTrackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year left empty.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
