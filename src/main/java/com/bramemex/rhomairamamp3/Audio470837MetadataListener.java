package com.bramemex.rhomairamamp3;

      final class Audio470837MetadataListener implements MetadataTask2.ResultListener {
    final Audio470837 audio;
    final AudioItem item;

    Audio470837MetadataListener(Audio470837 audio470837, AudioItem audioItem) {
      this.audio = audio470837;
      this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo result) {
      this.audio.showTrackInfo(
          this.item, result);
    }

    @Override
    public final void onError(String url, int e) {
      // Only codes -1 and -3 record the failing url in lastBadHtml. Every code shows the info
      // without a stream status.
      switch (e) {
        case -1:
        case -3:
        this.audio.lastBadHtml = url;
          break;
      }
      this.audio.showTrackInfo(this.item, StreamInfo.empty());
    }
 }
