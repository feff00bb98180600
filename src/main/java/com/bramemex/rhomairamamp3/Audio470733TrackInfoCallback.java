package com.bramemex.rhomairamamp3;

final class Audio470733TrackInfoCallback implements DialogCallback {

	final Audio470733 audio;
	final AudioItem item;

	Audio470733TrackInfoCallback(Audio470733 audio470733, AudioItem audioItem) {
		this.audio = audio470733;
		this.item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);
		Audio470733.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year empty. Title and description always come
		// from the item.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio470733.access$5100(this.audio);
		// Set before showDialog so that the flag is already true when the dialog appears.
		this.audio.showingTrackInfo = true;
		Audio470733.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
