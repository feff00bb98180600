/*
 * Receives fetched track info and copies it, together with the item's title and description, into
 * an Audio486120. It clears the pending fetch state, resets the scroll position and shows dialog 2
 * after removing dialog 3.
 */
package com.bramemex.rhomairamamp3;

final class TrackInfoDialogCallback implements DialogCallback
{
	final Audio486120 audio;
	final AudioItem item;
	
	TrackInfoDialogCallback(Audio486120 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		
		// The fetch has finished, so its task and item no longer count as pending.
		audio.pendingTask = null;
		audio.pendingTrackItem = null;
		audio.trackTitleInfo = item.title;
	    // A null result leaves the artist, album and year empty instead of keeping stale values.
	    if (trackInfo != null)
	    {
			audio.trackInfoArtist = trackInfo.artist;	
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
	    }
	    else
	    {
			audio.trackInfoArtist = "";	
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";	    	
	    }
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;		
		// New text starts at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}	
}
