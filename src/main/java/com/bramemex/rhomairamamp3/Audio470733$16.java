package com.bramemex.rhomairamamp3;

final class Audio470733$16 implements MetadataTask2.ResultListener {

	final Audio470733 this$0;
	final AudioItem val$item;

	Audio470733$16(Audio470733 audio470733, AudioItem audioItem) {
		this.this$0 = audio470733;
		this.val$item = audioItem;
	}

	@Override
	public void onLoaded(LoadResult result) {
		 // Passes the result on together with the item captured at creation.
		 Audio470733.access$3300(this.this$0, this.val$item, result);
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
	}
}
