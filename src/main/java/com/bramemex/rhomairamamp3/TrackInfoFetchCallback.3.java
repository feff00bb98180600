/*
 * Receives MetadataTask2 results for one AudioItem and passes the stream info on, together with
 * the item, through access$3300.
 */
package com.bramemex.rhomairamamp3;

final class TrackInfoFetchCallback implements MetadataTask2.ResultListener {
    final Audio486503 audio;
    final AudioItem item;
    TrackInfoFetchCallback(final Audio486503 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Audio486503.access$3300(audio, item, streamInfo);
    }
    @Override
    public final void onStreamUrl(String streamUrl, int actionType) {
        // Only action types -3 and -1 store the URL in lastStreamUrl; any other type discards it.
        switch ( actionType ) {
            case -3:
            case -1:
                audio.lastStreamUrl = streamUrl;
                break;
        }
    }
}
