package com.bramemex.rhomairamamp3;

final class Audio470765MetadataListener implements MetadataTask2.ResultListener {
	private final Audio470765 owner;
	private final AudioItem item;

	Audio470765MetadataListener(Audio470765 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

    @Override
    public final void onResult(StreamInfo si) {
        owner.showTrackInfo(item, si);
    }

    // Only the error codes -3 and -1 remember the URL
    @Override
    public final void onError(String url, int error) {
        if ( error == -3 || error == -1 ) {
            owner.lastBadHtml = url;
        }
        // Whatever the code, the lookup failed: a toast says so, and the stream's own details show.
        owner.handler.post(new Audio470765ErrorRunnable(owner));
        owner.showTrackInfo(item, StreamInfo.empty());
    }

}
