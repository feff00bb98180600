package com.bramemex.rhomairamamp3;

final class Audio470733$16 implements MetadataTask2.ResultListener {

	final Audio470733 this$0;
	final AudioItem val$item;

	Audio470733$16(Audio470733 audio470733, AudioItem audioItem) {
		this.this$0 = audio470733;
		this.val$item = audioItem;
	}

	@Override
	public void onResult(StreamInfo result) {
		 // Passes the result on together with the item captured at creation.
		 this.this$0.showTrackInfo(this.val$item, result);
	}

	@Override
	public void onError(String html, int code) {
		// Code -3 falls through to -1, so both keep the HTML. Other codes are ignored.
		switch (code) {
		default: {
			break;
		}
		case -3: {
		}
		case -1: {
			this.this$0.lastBadHtml = html;
			break;
		}
		}
		// Whatever the code, the lookup failed: a toast says so, and the stream's own details show.
		this.this$0.handler.post(new Audio470733$19(this.this$0));
		this.this$0.showTrackInfo(this.val$item, StreamInfo.empty());
	}
}
