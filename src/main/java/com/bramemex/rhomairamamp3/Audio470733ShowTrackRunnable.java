package com.bramemex.rhomairamamp3;

final class Audio470733ShowTrackRunnable implements Runnable {

	final Audio470733 audio;
	final AudioItem item;

	Audio470733ShowTrackRunnable(Audio470733 audio470733, AudioItem audioItem) {
		this.audio = audio470733;
		this.item = audioItem;
	}

	@Override
	public void run() {
		// Same display as the track-info callback, but with no track data. Here access$5500 runs
		// before the fields are filled.
		this.audio.removeDialog(3);
		Audio470733.access$5300(this.audio);
		Audio470733.access$5500(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// Cleared so that values from an earlier item are not shown.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio470733.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
