package com.bramemex.rhomairamamp3;

/** Receives the result of loading the track info for an item.
 */
final class Audio470824MetadataListener implements MetadataTask2.ResultListener {
    final Audio470824 activity;
    final AudioItem item;

	Audio470824MetadataListener(Audio470824 audio470824, AudioItem i) {
		activity = audio470824;
		item = i;
	}

	@Override
	public final void onResult(StreamInfo loadResult) {
		activity.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -1 and -3 keep the returned HTML on the activity. Other errors are
		// not kept, so the page is asked for again.
		if ((errorCode == -1) || (errorCode == -3)) {
			activity.lastBadHtml = html;
		}
		// Whatever the code, the lookup failed: a toast says so, and the stream's own details show.
		activity.handler.post(new Audio470824ErrorRunnable(activity));
		activity.showTrackInfo(item, StreamInfo.empty());
	}
}
