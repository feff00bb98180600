/*
 * Fills the track-info fields of an Audio486120 from an AudioItem alone: it keeps the title and
 * description and blanks the artist, album, year and Shoutcast fields. It then removes dialog 3
 * and shows dialog 2.
 */
package com.bramemex.rhomairamamp3;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio486120 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio486120 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run()
    {
		audio.removeDialog(3);

		// The reset and the panel refresh run before the new values are set; updateTrackInfoText
		// runs after them.
		Audio486120.resetTrackInfo(audio);
		Audio486120.refreshTrackInfoPanel(audio);	
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";	
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";	    
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;		
		Audio486120.updateTrackInfoText(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
    }
}
