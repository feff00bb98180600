package com.bramemex.rhomairamamp3;

final class Audio470809ShowTrackRunnable implements Runnable {
	final Audio470809 audio;
	final AudioItem item;

	Audio470809ShowTrackRunnable(final Audio470809 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio470809.resetTrackInfo(audio);
		Audio470809.refreshTrackInfoState(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackUrl = item.url;
		Audio470809.updateTrackInfoViews(audio);
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
