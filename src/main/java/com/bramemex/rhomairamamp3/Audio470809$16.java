package com.bramemex.rhomairamamp3;

final class Audio470809$16 implements MetadataTask2.ResultListener {
	final Audio470809 this$0;
	final AudioItem val$a;

	Audio470809$16(final Audio470809 audio, final AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onResult(final StreamInfo info) {
		this$0.showTrackInfo(val$a, info);
	}

	@Override
	public final void onError(final String errorMessage, final int resultCode) {
		// The info shows without a stream status; only result codes -3 and -1 keep the message.
		this$0.showTrackInfo(val$a, StreamInfo.empty());
		if (resultCode != -3 && resultCode != -1) {
			return;
		}
		this$0.lastBadHtml = errorMessage;
	}
}
