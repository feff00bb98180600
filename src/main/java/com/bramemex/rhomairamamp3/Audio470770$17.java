package com.bramemex.rhomairamamp3;

final class Audio470770$17 implements TrackInfoCallback {
	final Audio470770 owner;
	final AudioItem item;

	Audio470770$17(Audio470770 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoProgress();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoView();
		owner.showDialog(2);
	}
}
