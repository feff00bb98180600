package com.bramemex.rhomairamamp3;

final class Audio470863MetadataListener implements MetadataTask2.ResultListener {
    final Audio470863 audio;
    final AudioItem item;

    Audio470863MetadataListener(Audio470863 audio470863, AudioItem audioitem) {
        audio = audio470863;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Whatever the code, the lookup failed: a toast says so, and the stream's own details show.
        audio.handler.post(new Audio470863ErrorRunnable(audio));
        audio.showTrackInfoDialog(item, StreamInfo.empty());
        // Only error codes -3 and -1 record the message in errorHtml. Any other code is dropped.
        if (i != -3 && i != -1) {
            return;
        }
        audio.errorHtml = s;
    }

    @Override
    public final void onResult(StreamInfo loadresult) {
        audio.showTrackInfoDialog(item, loadresult);
    }
}
