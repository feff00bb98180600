package com.bramemex.rhomairamamp3;

final class Audio470756MetadataListener implements MetadataTask2.ResultListener {
    final Audio470756 audio;
    final AudioItem item;

    Audio470756MetadataListener(Audio470756 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo loadResult) {
        this.audio.showTrackInfoDialog(this.item, loadResult);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -1 and -3 fall through to store the html. Every other code returns without
        // changing lastBadHtml.
        switch (code) {
            default: {
                return;
            }
            case -1: 
            case -3: 
        }
        this.audio.lastBadHtml = html;
    }
}
