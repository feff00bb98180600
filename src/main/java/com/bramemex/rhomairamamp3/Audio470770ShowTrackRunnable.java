package com.bramemex.rhomairamamp3;

final class Audio470770ShowTrackRunnable implements Runnable {
	final Audio470770 owner;
	final AudioItem item;

	Audio470770ShowTrackRunnable(Audio470770 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.updateTrackInfoView();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.setTrackInfoProgress();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
