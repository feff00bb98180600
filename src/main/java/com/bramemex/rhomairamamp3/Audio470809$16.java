package com.bramemex.rhomairamamp3;

final class Audio470809$16 implements FetchMetadataTask.FetchCallback {
	final Audio470809 this$0;
	final AudioItem val$a;

	Audio470809$16(final Audio470809 audio, final AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onFetched(final StreamInfo info) {
		Audio470809.showTrackInfo(this$0, val$a, info);
	}

	@Override
	public final void onError(final String errorMessage, final int resultCode) {
		// Only result codes -3 and -1 keep the message; other errors are ignored.
		if (resultCode != -3 && resultCode != -1) {
			return;
		}
		this$0.lastErrorMessage = errorMessage;
	}
}
