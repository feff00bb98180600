package com.bramemex.rhomairamamp3;

final class Audio470919MetadataListener implements MetadataTask2.ResultListener
{
  final Audio470919 audio;
  final AudioItem item;
  
  Audio470919MetadataListener(Audio470919 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the html in lastBadHtml; other errors are not kept.
    if ((code == -3) || (code == -1)) {
      this.audio.lastBadHtml = html;
    }
    // Whatever the code, the lookup failed: a toast says so, and the stream's own details show.
    this.audio.handler.post(new Audio470919ErrorRunnable(this.audio));
    this.audio.showTrackInfoDialog(this.item, StreamInfo.empty());
  }
  
  @Override
  public final void onResult(StreamInfo result)
  {
    // Hands the result on together with the item this listener was created for.
    this.audio.showTrackInfoDialog(this.item, result);
  }
}
