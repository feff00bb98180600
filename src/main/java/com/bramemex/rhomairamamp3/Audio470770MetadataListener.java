package com.bramemex.rhomairamamp3;

final class Audio470770MetadataListener implements MetadataTask2.ResultListener {
	final Audio470770 owner;
	final AudioItem item;

	Audio470770MetadataListener(Audio470770 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	/**
	 * The info is then shown without a stream status. For any other code lastBadHtml keeps its
	 * earlier value.
	 */
	@Override
	public final void onError(String html, int code) {
		// only these two error codes keep the returned text
		switch (code) {
		case -3:
		case -1: {
			owner.lastBadHtml = html;
			break;
		}
		}
		owner.showTrackInfo(item, StreamInfo.empty());
	}
}
