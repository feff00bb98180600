package com.bramemex.rhomairamamp3;

/**
 * Forwards metadata results to the owner.
 */
final class Audio470943$16 implements MetadataTask2.ResultListener {
    final Audio470943 owner;
    final AudioItem item;

    @Override
    public final void onResult(LoadResult result) {
        owner.onTrackInfoResult(item, result);
    }

    @Override
    public final void onError(String error, int resourceId) {
        // Only resource IDs -3 and -1 keep the error text; other errors are dropped.
        if (resourceId==-3 || resourceId==-1)
            owner.lastBadHtml = error;
    }

    Audio470943$16(Audio470943 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }
}
