/*
 * Fills the owner's track-info fields once metadata arrives, then opens dialog 2 after removing
 * dialog 3 and stopping the fetch; null metadata blanks artist, album and year, and the Shoutcast
 * field is always blank, while title and description come from the item.
 */
package com.bramemex.rhomairamamp3;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	TrackInfoDialogCallback(Audio470878 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio470878 owner;
	final AudioItem item;
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.cancelFetchingTrackInfo();	
		owner.trackInfoTitle = item.title;			
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";	
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.logTrackInfo();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoHelp();
		owner.showDialog(2);
	}
}
