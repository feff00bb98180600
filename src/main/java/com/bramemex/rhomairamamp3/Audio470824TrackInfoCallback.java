/*
 * Fills the activity's track-info fields from the item and, when present, the fetched TrackInfo,
 * then opens the track info dialog. The fetching dialog is removed and the pending task and item
 * are cleared first, so a later request starts fresh.
 */
package com.bramemex.rhomairamamp3;

/** Shows the track info dialog once the track details are available.
 */
final class Audio470824TrackInfoCallback implements DialogCallback {
    final Audio470824 activity;
    final AudioItem item;

	Audio470824TrackInfoCallback(Audio470824 audio470824, AudioItem i) {
		activity = audio470824;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3); //fetching info
		activity.currentTask = null;
		activity.pendingItem = null;
		
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.showDialog(2); //track info
	}
}
