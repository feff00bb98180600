/*
 * Fills the activity's track-info fields for one audio item and opens dialog 2: title and
 * description come from the item, while artist, album, year and shoutcast are emptied and the
 * scroll position goes back to zero.
 */
package com.bramemex.rhomairamamp3;

final class Audio470919ShowTrackRunnable
  implements Runnable
{
  final Audio470919 audio;
  final AudioItem item;
  
  Audio470919ShowTrackRunnable(Audio470919 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
