package com.bramemex.rhomairamamp3;

final class Audio470733MetadataListener implements MetadataTask2.ResultListener {

	final Audio470733 audio;
	final AudioItem item;

	Audio470733MetadataListener(Audio470733 audio470733, AudioItem audioItem) {
		this.audio = audio470733;
		this.item = audioItem;
	}

	@Override
	public void onResult(StreamInfo result) {
		 // Passes the result on together with the item captured at creation.
		 this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public void onError(String html, int code) {
		// Code -3 falls through to -1, so both keep the HTML. Other codes are ignored.
		switch (code) {
		default: {
			break;
		}
		case -3: {
		}
		case -1: {
			this.audio.lastBadHtml = html;
			break;
		}
		}
		// Whatever the code, the lookup failed: a toast says so, and the stream's own details show.
		this.audio.handler.post(new Audio470733ErrorRunnable(this.audio));
		this.audio.showTrackInfo(this.item, StreamInfo.empty());
	}
}
