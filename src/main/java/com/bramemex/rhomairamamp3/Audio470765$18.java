package com.bramemex.rhomairamamp3;

final class Audio470765$18 implements Runnable {
			        	private final Audio470765 owner;
						private final AudioItem item;
						
						Audio470765$18(Audio470765 audio, AudioItem audioitem) {
							owner = audio;
							item = audioitem;
						}

				        /**
				         * Same result as a metadata load with no metadata: only title and URL come
				         * from the item, and all other fields are empty.
				         */
				        public void run() {
				            owner.removeDialog(3);
				            owner.clearTopData();
				            // Here the waveform view is cleared before the fields are set.
				            owner.clearWaveformView();
				            owner.trackTitle = item.title;
				            owner.trackArtist = "";
				            owner.trackAlbum = "";
				            owner.trackYear = "";
				            owner.trackComment = "";
				            owner.trackUrl = item.url;
				            owner.showDetails();
				            owner.trackInfoAvailable = true;
				            owner.showDialog(2);
				            
				        }

}
