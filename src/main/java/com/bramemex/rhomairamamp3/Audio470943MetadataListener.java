package com.bramemex.rhomairamamp3;

/**
 * Forwards metadata results to the owner.
 */
final class Audio470943MetadataListener implements MetadataTask2.ResultListener {
    final Audio470943 owner;
    final AudioItem item;

    @Override
    public final void onResult(StreamInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String error, int resourceId) {
        // No status to show: the dialog shows the track alone, as for a known bad page.
        owner.showTrackInfo(item, StreamInfo.empty());
        // Only codes -3 and -1 keep the stream's url, so it is not asked again; a network
        // failure (-2) is dropped.
        if (resourceId==-3 || resourceId==-1)
            owner.lastBadHtml = error;
    }

    Audio470943MetadataListener(Audio470943 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }
}
