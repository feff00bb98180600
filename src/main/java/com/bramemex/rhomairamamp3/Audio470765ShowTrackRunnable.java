package com.bramemex.rhomairamamp3;

final class Audio470765ShowTrackRunnable implements Runnable {
			        	private final Audio470765 owner;
						private final AudioItem item;
						
						Audio470765ShowTrackRunnable(Audio470765 audio, AudioItem audioitem) {
							owner = audio;
							item = audioitem;
						}

				        /**
				         * Same result as a metadata load with no metadata: only title and description
				         * come from the item, and all other fields are empty.
				         */
				        public void run() {
				            owner.removeDialog(3);
				            owner.trackTitleInfo = item.title;
				            owner.trackArtist = "";
				            owner.trackAlbum = "";
				            owner.trackYear = "";
				            owner.trackShoutcast = "";
				            owner.trackDescription = item.description;
				            owner.trackInfoScrollY = 0;
				            owner.showingTrackInfo = true;
				            owner.showDialog(2);
				            
				        }

}
