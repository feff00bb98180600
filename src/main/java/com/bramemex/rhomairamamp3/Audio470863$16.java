package com.bramemex.rhomairamamp3;

final class Audio470863$16 implements MetadataTask2.ResultListener {
    final Audio470863 this$0;
    final AudioItem val$item;

    Audio470863$16(Audio470863 audio470863, AudioItem audioitem) {
        this$0 = audio470863;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Whatever the code, the lookup failed: a toast says so, and the stream's own details show.
        this$0.handler.post(new Audio470863$19(this$0));
        this$0.showTrackInfoDialog(val$item, StreamInfo.empty());
        // Only error codes -3 and -1 record the message in errorHtml. Any other code is dropped.
        if (i != -3 && i != -1) {
            return;
        }
        this$0.errorHtml = s;
    }

    @Override
    public final void onResult(StreamInfo loadresult) {
        this$0.showTrackInfoDialog(val$item, loadresult);
    }
}
