package com.bramemex.rhomairamamp3;

final class Audio470733$18 implements Runnable {

	final Audio470733 this$0;
	final AudioItem val$item;

	Audio470733$18(Audio470733 audio470733, AudioItem audioItem) {
		this.this$0 = audio470733;
		this.val$item = audioItem;
	}

	@Override
	public void run() {
		// Same display as the track-info callback, but with no track data. Here access$5500 runs
		// before the fields are filled.
		this.this$0.removeDialog(3);
		Audio470733.access$5300(this.this$0);
		Audio470733.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// Cleared so that values from an earlier item are not shown.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio470733.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
