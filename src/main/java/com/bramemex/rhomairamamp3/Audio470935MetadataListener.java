package com.bramemex.rhomairamamp3;

/**
 * Receives results of a metadata task for one item and passes them to the owning Audio470935.
 */
final class Audio470935MetadataListener implements MetadataTask2.ResultListener {
    final Audio470935 outer;
            private final AudioItem item;

            Audio470935MetadataListener(Audio470935 audio, AudioItem audioItem) {
                this.outer = audio;
                this.item = audioItem;
            }

            @Override // com.bramemex.rhomairamamp3.MetadataTask2.ResultListener
            public void onError(String badHtmlArg, int responseCode) {
                // No status to show: the dialog shows the track alone, as for a known bad page.
                this.outer.showTrackInfo(this.item, StreamInfo.empty());
                // Only codes -3 and -1 keep the stream's url on the outer object, so it is not
                // asked again. -2 (a network failure) and any other code are ignored.
                switch (responseCode) {
                    case -3:
                    case -1:
                        this.outer.lastBadHtml = badHtmlArg;
                        return;
                    case -2:
                    default:
                        return;
                }
            }

            @Override // com.bramemex.rhomairamamp3.MetadataTask2.ResultListener
            public void onResult(StreamInfo result) {
                // The item captured at construction is passed along, so the result is matched to
                // the track it was requested for.
                this.outer.showTrackInfo(this.item, result);
            }
        }
