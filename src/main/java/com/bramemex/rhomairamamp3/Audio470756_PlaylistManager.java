/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome through local broadcasts and a status name kept in private shared preferences. Callers
 * send action intents (a load intent comes from createLoadIntent), and onHandleIntent dispatches
 * on the action. A load stores its result in the static currentPlaylist; an expand reads that as
 * its seed and replaces it with the expanded playlist; a save writes whatever is current. Cancel
 * requests are acted on in onStartCommand on the main thread through volatile flags that the
 * worker thread checks after each long step. Other components read progress through the static
 * getStatus helpers without binding to the service.
 */
package com.bramemex.rhomairamamp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the playlist file in the background and expands it.
 * Can save the current playlist as well.
 */
public class Audio470756_PlaylistManager extends IntentService {
	/**
	 * Shared by the action and broadcast names, and returned by getPackagePrefix so receivers can
	 * build matching filters.
	 */
	private static final String PREFIX =
			"com.bramemex.rhomairamamp3.Audio470756.PlaylistManager.";
	private static final String SHARED_PREFERENCES_NAME =
			"com.bramemex.rhomairamamp3.Audio470756.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD =
			PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
			PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
			PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
		PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED =
			PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			PREFIX + "broadcast.ERROR";
	
	// The extras use a prefix without the "Audio470756" part
	private static final String EXTRA_PREFIX =
			"com.bramemex.rhomairamamp3.PlaylistManager.";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static so it outlives each service instance and is reachable from the static getters;
	 * written by load and expand, read by expand and save.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last setStatus value, used to fill EXTRA_STATUS in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Audio470756_PlaylistManager() {
		super("Audio470756_PlaylistManager");
	}
	
	public static String getPackagePrefix() {
		return PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus rtrnStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
			SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			rtrnStatus = PlaylistStatus.valueOf(
				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return rtrnStatus;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
	 * the one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio470756_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread, so a cancel reaches work already underway in onHandleIntent. Once
	 * set, cancelled stays true for this instance, so later load or expand requests it handles end
	 * as cancelled. The cancel intent is still queued by super, but onHandleIntent has no branch
	 * for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader still working is cancelled unless the status is SAVING, so a save in progress
		// is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				Playlist loadedPlaylist = null;
				// A null or empty filename ends the request at once with ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename,
						maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loadPlaylist returns, so a cancel that arrives during the load
				// discards its result. A cancelled loader leaves the status at LOADING, and this
				// branch replaces it. The expander checked here can be left over from an earlier
				// expand.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// AudioService is told first, then currentPlaylist is replaced, and the broadcast
				// carries both the filename and the playlist id.
				if (loadedPlaylist != null) {
					Intent broadcastIntent = null;
					if (loadedPlaylist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						AudioService.onPlaylistLoaded(loadedPlaylist);
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The status sent here was set by loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status is whatever loadPlaylist set (STALE, NOT_FOUND, ERROR_LOADING).
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expanding needs a seed, so a load or setCurrentPlaylist must come first;
				// otherwise the request fails with ERROR_EXPANDING.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = unexpandedPlaylist.id;
				boolean saveExpandedPlaylist = false;
				String filename = null;
				// Each resource id defaults to 0 when its extra is missing, and 0 then goes
				// straight to getStringArray, so callers must supply all four.
				int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null or empty filename turns saving off.
				saveExpandedPlaylist = filename != null && !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				else {
					Resources resources = getResources();
					if (resources != null) {
						// The new expander is kept in the field so a cancel can reach it. It
						// copies the seed's metadata before expanding the four string arrays into
						// tracks.
						expander = new Playlist.PlaylistExpander(
							unexpandedPlaylist.id, unexpandedPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions =
								resources.getStringArray(descriptionsResId);
							String[] trackTypes =
								resources.getStringArray(trackTypesResId);
							expander.description = unexpandedPlaylist.description;
							expander.author = unexpandedPlaylist.author;
							expander.category = unexpandedPlaylist.category;
							expander.artwork = unexpandedPlaylist.artwork;
							expandedPlaylist = expander.
								expand(files, titles, descriptions, trackTypes).
								build();
						}
					}
				}
				// Checked after building so a cancel during expand or build discards the
				// result.
				if (cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					// The EXPANDED status is set, and AudioService is told, before currentPlaylist
					// is replaced and the broadcast is sent.
					setStatus(PlaylistStatus.EXPANDED);
					// The seed's modes carry over. currentPlaylist still refers to the seed.
					expandedPlaylist.repeatMode = unexpandedPlaylist.repeatMode;
					expandedPlaylist.shuffleMode = unexpandedPlaylist.shuffleMode;
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving happens only after the expanded broadcast, so the status moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveExpandedPlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and a null currentPlaylist or an empty filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Loads the specified file as a Playlist.
	 *
	 * @return the playlist, or null if it could not be loaded or is
	 *         older than maxAgeMillisecs (when that is positive)
	 */
	private Playlist loadPlaylist(final String filename,
		final long maxAgeMillisecs) {
		// Returns null on every failure path; the status it leaves behind tells the caller why.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent loading does not count
				// toward the file's age.
				final long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long fileAgeMillisecs = nowMillisecs - loader.timestamp;
					// Worked example: with a max age of 86,400,000 and a timestamp 90,000,000 ms
					// before now, the age is over the limit, so the result is STALE and null. A
					// timestamp later than now gives a negative age, which also counts as stale. A
					// max age of zero or less skips the check.
					if (maxAgeMillisecs > 0 &&
						(fileAgeMillisecs < 0 ||
						fileAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		// The empty branch falls through to the error lines at the end. A successful save returns
		// early, so those lines run only on invalid input or an IOException.
		if (playlist == null || filename == null || "".equals(filename)) {
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loading loader, so a cancel or onDestroy now sees the saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);			
	}

	/**
	 * Stores the new status and writes it to shared preferences.
	 *
	 * @param newStatus
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// commit writes synchronously, so a getStatus call made after this returns sees the new
		// value.
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(
			SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS,
					status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the status from the most recent setStatus call, so callers set the
	 * status first. The filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(final String filename,
		final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
