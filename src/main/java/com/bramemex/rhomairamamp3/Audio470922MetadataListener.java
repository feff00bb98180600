/*
 * Receives the outcome of a page load for one audio item. A result goes, with that item, to a
 * static accessor on Audio470922; an error shows no dialog or toast here.
 */
package com.bramemex.rhomairamamp3;

final class Audio470922MetadataListener implements PageLoader.ResultListener
{
    final Audio470922 activity;

    final AudioItem item;

    Audio470922MetadataListener(Audio470922 audio470920, AudioItem audioitem)
    {
        activity = audio470920;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        Audio470922.access$3300(activity, item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -1 and -3 keep the page HTML; any other code is ignored.
        switch (errorCode)
        {
            case -1:
            case -3:
                // Replaces any HTML kept from an earlier failed load.
                activity.lastBadHtml = html;
                break;
        }
    }
}
