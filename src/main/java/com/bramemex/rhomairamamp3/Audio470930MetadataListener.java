/*
 * Handles a metadata lookup for one audio item: a result goes straight to showTrackInfo, while an
 * error only records the html, and only for codes -3 and -1.
 */
package com.bramemex.rhomairamamp3;

final class Audio470930MetadataListener implements MetadataTask2.ResultListener
{

    Audio470930MetadataListener(Audio470930 audio470930, AudioItem audioitem)
    {
        outer = audio470930;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(StreamInfo loadresult)
    {
        outer.showTrackInfo(item, loadresult);
    }

    final Audio470930 outer;
    final AudioItem item;
}
