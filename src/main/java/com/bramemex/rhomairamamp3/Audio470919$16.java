package com.bramemex.rhomairamamp3;

final class Audio470919$16 implements MetadataTask2.ResultListener
{
  final Audio470919 audio;
  final AudioItem item;
  
  Audio470919$16(Audio470919 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the html in lastBadHtml; other errors are dropped.
    if ((code == -3) || (code == -1)) {
      this.audio.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onResult(LoadResult result)
  {
    // Hands the result on together with the item this listener was created for.
    Audio470919.access$3300(this.audio, this.item, result);
  }
}
