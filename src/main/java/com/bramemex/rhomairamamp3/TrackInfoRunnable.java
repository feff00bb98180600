/*
 * Opens dialog 2 using only the item's title and description, blanking artist, album, year and
 * Shoutcast, after removing dialog 3, cancelling any fetch and resetting the help state before the
 * fields are filled.
 */
package com.bramemex.rhomairamamp3;

final class TrackInfoRunnable implements Runnable {
	TrackInfoRunnable(Audio470878 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	final Audio470878 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelFetchingTrackInfo();	
		owner.resetTrackInfoHelp();
		owner.trackInfoTitle = item.title;			
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.logTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
