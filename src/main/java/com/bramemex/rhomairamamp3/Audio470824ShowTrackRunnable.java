package com.bramemex.rhomairamamp3;

/** Shows the track info dialog with only the item's own title and description.
 */
final class Audio470824ShowTrackRunnable implements Runnable {
    final Audio470824 activity;
    final AudioItem item;

	Audio470824ShowTrackRunnable(Audio470824 audio470824, AudioItem i) {
		activity = audio470824;
		item = i;
	}

	@Override
	public final void run() {
		activity.removeDialog(3); //fetching info
		
		// Every field is reset, so nothing from an earlier item stays in the dialog. Only the
		// title and description come from the item.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2); //track info
	}
}
