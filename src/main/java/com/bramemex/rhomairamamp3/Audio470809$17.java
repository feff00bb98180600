package com.bramemex.rhomairamamp3;

final class Audio470809$17 implements DialogCallback {
	final Audio470809 this$0;
	final AudioItem val$a;

	Audio470809$17(final Audio470809 audio, final AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	/**
	 * A null info still opens the track dialog, with artist, album and genre blank; title and URL
	 * come from the item.
	 */
	@Override
	public final void onResult(final TrackInfo info) {
		this$0.removeDialog(3);
		Audio470809.resetTrackInfo(this$0);
		this$0.trackTitle = val$a.title;
		if (info != null) {
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackGenre = info.genre;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackUrl = val$a.url;
		Audio470809.updateTrackInfoViews(this$0);
		this$0.trackInfoReady = true;
		Audio470809.refreshTrackInfoState(this$0);
		this$0.showDialog(2);
	}
}
