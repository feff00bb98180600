package com.bramemex.rhomairamamp3;

final class Audio470809$18 implements Runnable {
	final Audio470809 this$0;
	final AudioItem val$a;

	Audio470809$18(final Audio470809 audio, final AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio470809.resetTrackInfo(this$0);
		Audio470809.refreshTrackInfoState(this$0);
		this$0.trackTitle = val$a.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackUrl = val$a.url;
		Audio470809.updateTrackInfoViews(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
