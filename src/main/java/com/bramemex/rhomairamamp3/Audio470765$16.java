package com.bramemex.rhomairamamp3;

final class Audio470765$16 implements FetchMetadataTask.FetchCallback {
	private final Audio470765 owner;
	private final AudioItem item;

	Audio470765$16(Audio470765 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

    @Override
    public final void onStreamInfo(StreamInfo si) {
        Audio470765.access$3300(owner, item, si);
    }

    // Only the error codes -3 and -1 remember the URL
    @Override
    public final void onError(String url, int error) {
        if ( error == -3 || error == -1 ) {
            owner.streamErrorUrl = url;
        }
    }

}
