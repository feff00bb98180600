/*
 * Passes a MetadataTask2 result with the stored item to showTrackInfo; an error keeps the html in
 * lastHtml only for codes -3 and -1, and any other code is dropped without further action.
 */
package com.bramemex.rhomairamamp3;

final class TrackInfoFetchCallback implements MetadataTask2.ResultListener {
	TrackInfoFetchCallback(Audio470878 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio470878 owner;
	final AudioItem item;
	
	@Override
	public final void onResult(final StreamInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int httpResponseCode) {
		if ((httpResponseCode == -3) || (httpResponseCode == -1)) {
			owner.lastHtml = html;
		}
	}
}
