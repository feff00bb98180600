package com.bramemex.rhomairamamp3;

/**
 * After loading the track's metadata, the information is saved in
 * member variables and the track info dialog is shown.
 */
final class Audio470765TrackInfoCallback implements TrackInfoCallback {
	private final Audio470765 owner;
	private final AudioItem item;

	Audio470765TrackInfoCallback(Audio470765 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

    @Override
    public final void onTrackInfoLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed before the owner's track fields are filled in for dialog 2.
        owner.removeDialog(3);
        
        owner.clearTopData();
        owner.trackTitle = item.title;
        // Without metadata, artist, album and year become empty so values from an earlier track
        // are not shown.
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // The comment is always cleared, whether or not metadata arrived.
        owner.trackComment = "";
        owner.trackUrl = item.url;
        owner.showDetails();
        // Set before showDialog(2) so the dialog finds the track info marked available.
        owner.trackInfoAvailable = true;
        owner.clearWaveformView();
        owner.showDialog(2);
    }

}
