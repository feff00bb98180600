package com.bramemex.rhomairamamp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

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
	/** The player's state, noted by a screen when it hands the playlist to AudioService. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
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

	/**
	 * Reads and writes a playlist as JSON in a file of the app's private storage. A manager sets
	 * {@link #state} to CANCELLED from the main thread to cancel a load under way.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.IDLE;
		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");
		/** When the loaded file was last written, in ms. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing one throws FileNotFoundException, a broken one IOException. */
		public void load(Context context, String file) throws IOException {
			state = LoaderState.LOADING;
			try {
				InputStream in = context.openFileInput(file);
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						text.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				timestamp = context.getFileStreamPath(file).lastModified();
				playlist = fromJson(new JSONObject(text.toString("UTF-8")));
				end(LoaderState.LOADED);
			} catch (JSONException e) {
				end(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String file) throws IOException {
			state = LoaderState.SAVING;
			try {
				byte[] text = toJson(playlist).toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
				try {
					out.write(text);
				} finally {
					out.close();
				}
				end(LoaderState.SAVED);
			} catch (JSONException e) {
				end(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/** A cancel that came in meanwhile stays. */
		private void end(LoaderState result) {
			LoaderState current;
			do {
				current = state;
				if (current == LoaderState.CANCELLED) {
					return;
				}
			} while (!STATE.compareAndSet(this, current, result));
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("album", item.album).put("year", item.year)
						.put("artist", item.artist).put("type", item.type.name()));
			}
			return new JSONObject().put("id", playlist.id).put("title", playlist.title)
					.put("folder", playlist.folder).put("description", playlist.description)
					.put("author", playlist.author).put("category", playlist.category)
					.put("artwork", playlist.artwork).put("repeatMode", playlist.repeatMode.name())
					.put("shuffleMode", playlist.shuffleMode.name()).put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
						track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				item.artist = track.optString("artist", null);
				items.add(item);
			}
			Playlist playlist = new Playlist(items);
			playlist.id = json.optString("id", null);
			playlist.title = json.optString("title", null);
			playlist.folder = json.optString("folder", null);
			playlist.description = json.optString("description", null);
			playlist.author = json.optString("author", null);
			playlist.category = json.optString("category", null);
			playlist.artwork = json.optString("artwork", null);
			playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			return playlist;
		}
	}

	/**
	 * Builds a screen's playlist from its four arrays, on the manager's worker thread: each podcast
	 * entry is fetched over HTTP and its RSS items with an enclosure become url tracks; the other
	 * entries stay as they are. build() gives null when a feed could not be had.
	 */
	public static class PlaylistExpander {
		public String description;
		public String author;
		public String category;
		public String artwork;
		private final String id;
		private final String title;
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;
		private List<AudioItem> tracks;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			running = true;
			try {
				List<AudioItem> expanded = new ArrayList<AudioItem>();
				for (AudioItem entry : tracks(files, titles, descriptions, trackTypes)) {
					if (entry.type == AudioItem.TrackType.PODCAST) {
						expanded.addAll(fetchFeed(entry.uri));
					} else {
						expanded.add(entry);
					}
				}
				tracks = expanded;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} finally {
				running = false;
			}
			return this;
		}

		/** The expanded playlist; its folder is its title, the seed's asset folder. */
		public Playlist build() {
			if (tracks == null || cancelled) {
				return null;
			}
			Playlist playlist = new Playlist(tracks);
			playlist.id = id;
			playlist.title = title;
			playlist.folder = title;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.artwork = artwork;
			return playlist;
		}

		/** Stops the expansion; a feed being read is cut off. */
		public void cancel() {
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Not yet started. */
		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return running;
		}

		private List<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection = c;
			try {
				if (cancelled) {
					throw new IOException("cancelled");
				}
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(feedUrl + ": HTTP " + c.getResponseCode());
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(c.getInputStream(), null);
				List<AudioItem> items = new ArrayList<AudioItem>();
				AudioItem item = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (cancelled) {
						throw new IOException("cancelled");
					}
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(name)) {
						item = new AudioItem(null, "", "", AudioItem.TrackType.URL);
					} else if (item != null && event == XmlPullParser.START_TAG) {
						if ("title".equals(name)) {
							item.title = parser.nextText();
						} else if ("description".equals(name)) {
							item.description = parser.nextText();
						} else if ("enclosure".equals(name)) {
							item.uri = parser.getAttributeValue(null, "url");
						}
					} else if (item != null && event == XmlPullParser.END_TAG && "item".equals(name)) {
						if (item.uri != null) {
							items.add(item);
						}
						item = null;
					}
				}
				return items;
			} finally {
				c.disconnect();
				connection = null;
			}
		}
	}
}
