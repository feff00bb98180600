/*
 * Callback that fills Audio470777's track-info fields from a TrackInfo and the AudioItem, clears
 * the pending request, and removes dialog 3 before showing dialog 2. A null TrackInfo leaves
 * artist, album and year as empty strings rather than null.
 */
package com.bramemex.rhomairamamp3;

final class TrackInfoCallback implements DialogCallback
{
	final Audio470777 outer;
	final AudioItem item;

	TrackInfoCallback(final Audio470777 argOuter, final AudioItem argItem)
	{
		this.outer = argOuter;
		this.item = argItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
