package com.bramemex.rhomairamamp3;

final class Audio470733$17 implements DialogCallback {

	final Audio470733 this$0;
	final AudioItem val$item;

	Audio470733$17(Audio470733 audio470733, AudioItem audioItem) {
		this.this$0 = audio470733;
		this.val$item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audio470733.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result leaves artist, album and year empty. Title and description always come
		// from the item.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio470733.access$5100(this.this$0);
		// Set before showDialog so that the flag is already true when the dialog appears.
		this.this$0.showingTrackInfo = true;
		Audio470733.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
