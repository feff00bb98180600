/*
 * Forwards the results of a FetchMetadataTask to an Audio486120: stream info goes to showTrackInfo
 * along with the stored item, and some raw responses are kept in lastFetchedHtml.
 */
package com.bramemex.rhomairamamp3;

final class TrackInfoFetchCallback implements FetchMetadataTask.FetchCallback
{
	final Audio486120 audio;
	final AudioItem item;
	
	TrackInfoFetchCallback(Audio486120 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo trackInfo)
	{
		// The item captured at construction pairs the result with the track that asked for it.
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onResponse(String html, int responseCode) 
	{
		// Keep the returned text for response codes -3 and -1
		if ((responseCode == -3) || (responseCode == -1))
		{
			audio.lastFetchedHtml = html;
		}
	}		
}
