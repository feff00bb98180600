package com.bramemex.rhomairamamp3;

final class Audio470809TrackInfoCallback implements DialogCallback {
	final Audio470809 audio;
	final AudioItem item;

	Audio470809TrackInfoCallback(final Audio470809 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * A null info still opens the track dialog, with artist, album and year blank; title and
	 * description come from the item.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.pendingLoader = null;
		audio.trackTitleInfo = item.title;
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrack = null;
		audio.showDialog(2);
	}
}
