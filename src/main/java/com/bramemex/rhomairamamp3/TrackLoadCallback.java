package com.bramemex.rhomairamamp3;

final class TrackLoadCallback implements MetadataTask2.ResultListener
	{
		final Audio470777 outer;
		final AudioItem item;

		TrackLoadCallback(final Audio470777 argOuter, final AudioItem argItem)
		{
			this.outer = argOuter;
			this.item = argItem;
		}

		@Override
		public final void onResult(StreamInfo result)
		{
			outer.showTrackInfo(this.item, result);
		}

		@Override
		public final void onError(String path, int checkResult)
		{
			// Only check results -3 and -1 record the path. Every failure shows the info without a
			// stream status.
			if (checkResult == -3 || checkResult == -1)
				outer.lastBadHtml = path;
			outer.showTrackInfo(this.item, StreamInfo.empty());
		}
	}
