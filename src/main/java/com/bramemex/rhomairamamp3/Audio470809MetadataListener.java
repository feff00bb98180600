package com.bramemex.rhomairamamp3;

final class Audio470809MetadataListener implements MetadataTask2.ResultListener {
	final Audio470809 audio;
	final AudioItem item;

	Audio470809MetadataListener(final Audio470809 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String errorMessage, final int resultCode) {
		// The info shows without a stream status; only result codes -3 and -1 keep the message.
		audio.showTrackInfo(item, StreamInfo.empty());
		if (resultCode != -3 && resultCode != -1) {
			return;
		}
		audio.lastBadHtml = errorMessage;
	}
}
