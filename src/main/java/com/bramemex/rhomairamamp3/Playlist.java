package com.bramemex.rhomairamamp3;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The track list that a screen, AudioService and a playlist manager share, with its cursor.
 * <p>
 * The items keep the order of the screen's arrays; the current index is a position in that list,
 * -1 when no track is chosen. Under {@link ShuffleMode#SHUFFLE} the cursor moves through a shuffle
 * order instead (made by {@link #shuffle()}, or on first use), which starts with the track that was
 * current when it was made.
 * <ul>
 * <li>{@link #next(TrackAdvance)} moves to the following track in play order. Past the last one
 * {@link RepeatMode#ALL_TRACKS} wraps to the first; OFF and ONE_TRACK give -1, so that playback
 * ends there, and the next call starts again at the first. At the end of a track
 * ({@link TrackAdvance#END_OF_TRACK}) {@link RepeatMode#ONE_TRACK} stays on the same track; a
 * manual next moves on under every mode.</li>
 * <li>{@link #previous()} moves to the track before in play order. Before the first one
 * ALL_TRACKS wraps to the last; the other modes stay on the first.</li>
 * </ul>
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the cursor moves on: a user's request, or the end of the track that played. */
	public enum TrackAdvance { MANUAL, END_OF_TRACK }

	/** How a playlist is loaded and expanded. */
	public enum LoadMode { AUTOMATIC }

	/** The owner screen's class name: the same id is the same screen's playlist. */
	public String id;
	/** The playlist's name: its asset folder, from which an expanded playlist takes its folder. */
	public String title;
	/** The asset sub-folder of the playlist's asset tracks. */
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public String description;
	public String author;
	public String category;
	public String artwork;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	private List<Integer> order;

	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	public int size() {
		return items.size();
	}

	/** The item at the index, or null when the index is out of the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public void next(TrackAdvance reason) {
		if (reason != TrackAdvance.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size() && repeatMode == RepeatMode.ALL_TRACKS) {
			position = 0;
		}
		currentIndex = position < items.size() ? indexAt(position) : -1;
	}

	public void previous() {
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = items.isEmpty() ? -1 : indexAt(position);
	}

	/** Makes a new shuffle order that starts with the current track. */
	public void shuffle() {
		List<Integer> shuffled = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				shuffled.add(i);
			}
		}
		Collections.shuffle(shuffled);
		if (isValidIndex(currentIndex)) {
			shuffled.add(0, currentIndex);
		}
		order = shuffled;
	}

	/** The same screen's playlist (the same id), even once it has been expanded or reloaded. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same instance. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** The same tracks, played in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int position = 0; position < size(); position++) {
			if (!items.get(indexAt(position)).matches(other.items.get(other.indexAt(position)))) {
				return false;
			}
		}
		return true;
	}

	/** True when one of the entries is a podcast feed, which a PlaylistExpander expands. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by the screens before they merge their playlist with the service's. Playlists share
	 * no state between instances, so there is nothing to bring in line.
	 */
	public static void checkConsistency() {
	}

	private int indexAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder().get(position) : position;
	}

	private int positionOf(int index) {
		return index < 0 || shuffleMode != ShuffleMode.SHUFFLE ? index : shuffleOrder().indexOf(index);
	}

	private List<Integer> shuffleOrder() {
		if (order == null || order.size() != items.size()) {
			shuffle();
		}
		return order;
	}

	/** The tracks of the four parallel arrays, one item a file entry. */
	static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		for (int i = 0; i < files.length; i++) {
			tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
					AudioItem.TrackType.of(entry(types, i))));
		}
		return tracks;
	}

	private static String entry(String[] array, int i) {
		return array != null && i < array.length ? array[i] : "";
	}

	/**
	 * The screen's seed: a screen fills it from its arrays when its playlist is not expandable, or
	 * leaves it empty for its playlist manager to expand.
	 */
	public static class PlaylistBuilder {
		/** The asset folder, "AudioN/playlist_898883_657132_N"; also the playlist's title. */
		public String path;
		public LoadMode loadMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		/** The owner screen's class name. */
		public String id;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			items.addAll(tracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes)));
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id;
			playlist.title = path;
			playlist.folder = path;
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			return playlist;
		}
	}
}
