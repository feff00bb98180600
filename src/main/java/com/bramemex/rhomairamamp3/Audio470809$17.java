package com.bramemex.rhomairamamp3;

final class Audio470809$17 implements DialogCallback {
	final Audio470809 this$0;
	final AudioItem val$a;

	Audio470809$17(final Audio470809 audio, final AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	/**
	 * A null info still opens the track dialog, with artist, album and year blank; title and
	 * description come from the item.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this$0.removeDialog(3);
		this$0.pendingLoader = null;
		this$0.trackTitleInfo = val$a.title;
		if (info != null) {
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackYear = info.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrack = null;
		this$0.showDialog(2);
	}
}
