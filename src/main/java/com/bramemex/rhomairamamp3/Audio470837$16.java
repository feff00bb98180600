package com.bramemex.rhomairamamp3;

      final class Audio470837$16 implements MetadataTask2.ResultListener {
    final /* synthetic */ Audio470837 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio470837$16(Audio470837 audio470837, AudioItem audioItem) {
      this.this$0 = audio470837;
      this.val$item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo result) {
      this.this$0.showTrackInfo(
          this.val$item, result);
    }

    @Override
    public final void onError(String url, int e) {
      // Only codes -1 and -3 record the failing url in lastBadHtml. Every code shows the info
      // without a stream status.
      switch (e) {
        case -1:
        case -3:
        this.this$0.lastBadHtml = url;
          break;
      }
      this.this$0.showTrackInfo(this.val$item, StreamInfo.empty());
    }
 }
