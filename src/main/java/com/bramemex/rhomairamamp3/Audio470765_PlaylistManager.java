/*
 * Loads, expands and saves a playlist in the background, handling one intent at a time on the
 * IntentService worker thread and reporting each outcome as a local broadcast. A load reads a file
 * through Playlist.PlaylistLoader, checks its age, hands the result to AudioService and keeps it
 * in the static currentPlaylist. An expand starts from that playlist, builds a larger one from
 * string-array resources, and can save it. A save writes currentPlaylist. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, which other components read
 * through readStatus, while a cancel intent is caught in onStartCommand so that in-flight work can
 * be dropped.
 */
package com.bramemex.rhomairamamp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470765_PlaylistManager extends IntentService {
	private static final String ACTIVITY_NAME          = Audio470765_PlaylistManager.class.getSimpleName();
	/**
	 * Used for the broadcast names and returned by getActionPrefix; the action constants below
	 * spell out this same prefix followed by "action.".
	 */
	private static final String ACTION_PREFIX          = "com.bramemex.rhomairamamp3.Audio470765.PlaylistManager.";
	private static final String PREFS_NAME             = "com.bramemex.rhomairamamp3.Audio470765.PlaylistManager";
	private static final String ACTION_LOAD            = "com.bramemex.rhomairamamp3.Audio470765.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND          = "com.bramemex.rhomairamamp3.Audio470765.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE            = "com.bramemex.rhomairamamp3.Audio470765.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL          = "com.bramemex.rhomairamamp3.Audio470765.PlaylistManager.action.CANCEL";

	/**
	 * Extras use a shorter prefix than the actions and broadcasts, so receivers must read them
	 * with these exact keys.
	 */
	private static final String INTENT               = "com.bramemex.rhomairamamp3.PlaylistManager.";
	private static final String EXTRA_MAX_AGE        = INTENT + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID   = INTENT + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID  = INTENT + "extra.TITLES_RES_ID";
	private static final String EXTRA_FILENAME       = INTENT + "extra.FILENAME";
	private static final String EXTRA_DESC_RES_ID    = INTENT + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = INTENT + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID    = INTENT + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS         = INTENT + "extra.STATUS";
	private static final String EXTRA_SAVE_PLAYLIST  = INTENT + "extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST            = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_LOADED     = BROADCAST + "PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED      = BROADCAST + "PLAYLIST_SAVED";
	private static final String BROADCAST_EXPANDED   = BROADCAST + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR      = BROADCAST + "ERROR";

	public Audio470765_PlaylistManager() {
		super(ACTIVITY_NAME);
	}

	/**
	 * Builds an explicit intent that starts this service with ACTION_LOAD, so the caller gets
	 * whatever file is stored, however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio470765_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L); // zero disables the age check
		return intent;
	}

	/**
	 * Set in onCreate; every result goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process see them.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; it holds the loader of the most recent load or save.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance for as long as the process lives, and expand
	 * and save both start from it.
	 */
	private static Playlist currentPlaylist;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left untouched so a write under way can finish;
		// otherwise a loader still loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isLoading() || storage.isSaving()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, a file up to 86400000 ms (24 hours) old is accepted.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist firstPlaylist = loadPlaylist(filename, maxAge);
			// Cancellation can arrive from onStartCommand while load runs, through either the flag
			// or the loader's state; in that case a loaded playlist is discarded and never reaches
			// AudioService.
			if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (firstPlaylist != null) {
				if (firstPlaylist != null) {
					Intent completedIntent = new Intent();
					completedIntent.setAction(BROADCAST_LOADED);
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// AudioService is told about the playlist before it becomes currentPlaylist
					// and before receivers hear of it.
					AudioService.onPlaylistLoaded(firstPlaylist);
					currentPlaylist = firstPlaylist;
					completedIntent.putExtra(EXTRA_FILENAME, filename);
					completedIntent.putExtra(EXTRA_PLAYLIST_ID, firstPlaylist.id);
					broadcaster.sendBroadcast(completedIntent);
				}
			} else {
				final Intent fallBackIntent = new Intent();
				fallBackIntent.setAction(BROADCAST_NOT_LOADED);
				fallBackIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It
				// is ERROR_LOADING also when the loader reported an error without throwing.
				fallBackIntent.putExtra(EXTRA_STATUS, status.name());
				fallBackIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(fallBackIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist secondPlaylist = null;
			Playlist firstPlaylist = currentPlaylist;
			if (firstPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String firstPlaylistStatus = firstPlaylist.id;
			// An absent resource id defaults to 0, for which getStringArray throws
			// Resources.NotFoundException, so callers must supply all four ids.
			final int filesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
			final int playFlagsResId	   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename      = intent.getStringExtra(EXTRA_FILENAME);
			// A null or empty filename turns saving off.
			final boolean savePlaylist = filename != null && ! "".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, firstPlaylist.id);
				return;
			} else if (firstPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Kept in a field so onStartCommand and onDestroy can cancel it; the seed's
					// id, title and metadata are copied so the expanded playlist carries them
					// over.
					expander = new Playlist.PlaylistExpander(firstPlaylist.id, firstPlaylist.title);
					if (expander != null) {
						String[] files        = resources.getStringArray(filesResId);
						String[] titles       = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(playFlagsResId);
						expander.description = firstPlaylist.description;
						expander.author = firstPlaylist.author;
						expander.category = firstPlaylist.category;
						expander.artwork = firstPlaylist.artwork;
						// The four arrays are passed together to expand, and build produces the
						// new playlist that replaces the seed.
						secondPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The builder can be cancelled from onStartCommand while expand runs. That result
			// is dropped and currentPlaylist keeps the unexpanded playlist.
			if ( cancelled || ((expander != null) && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, firstPlaylistStatus);
				return;
			}
			if (secondPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The expanded playlist keeps the seed's modes, and the listener gets it before
				// currentPlaylist switches to it.
				secondPlaylist.repeatMode = firstPlaylist.repeatMode;
				secondPlaylist.shuffleMode = firstPlaylist.shuffleMode;
				AudioService.onPlaylistExpanded(secondPlaylist);
				if (secondPlaylist != null) {
					Intent completedIntent = new Intent();
					completedIntent.setAction(BROADCAST_EXPANDED);
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = secondPlaylist;
					completedIntent.putExtra(EXTRA_PLAYLIST_ID, secondPlaylist.id);
					broadcaster.sendBroadcast(completedIntent);
				}
				// Saving happens only after the expanded broadcast, so status moves from EXPANDED
				// to SAVING and then SAVED or ERROR_SAVING.
				if (savePlaylist) {
					savePlaylist(secondPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, firstPlaylistStatus);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; with no playlist loaded yet, or no filename,
			// this ends in ERROR_SAVING and an error broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which is the only way a
	 * cancel can reach work already running on the worker. The flag is never cleared, so later
	 * intents handled by this instance also see it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on every failure and leaves the reason in status. For example, with maxAge
	 * 86400000 and a file stamped 90000000 ms before now, age exceeds maxAge and the status is
	 * STALE. A timestamp later than now gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		storage = new Playlist.PlaylistLoader();
		Playlist firstPlaylist = null;
		PlaylistStatus firstFailure = null;
		if (storage != null) {
			try {
				// Taken before load so time spent reading the file does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isCancelled()) {
					return firstPlaylist;
				}
				if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return firstPlaylist;
				}
				long age = now - storage.timestamp;
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return firstPlaylist;
				}
				// Reached only after the cancel, failure and age checks pass, so FRESH always
				// comes with a playlist.
				firstPlaylist = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				firstFailure = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				firstFailure = PlaylistStatus.ERROR_LOADING;
			}
			if (firstFailure != null) {
				setStatus(firstFailure);
			}
		}
		return firstPlaylist;
	}

	/**
	 * Uses commit rather than apply, so the value is on disk by the time this returns and
	 * readStatus in another component sees it; the field copy is what broadcasts report.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue;
		final String STATUS = "STATUS";
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS, statusValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored text does not name a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final String STATUS = "STATUS";
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				return PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, defaultStatus.name()));
			}
		}
		return defaultStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets callers avoid starting a new load or expand while either is under way.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code seed currentPlaylist so that expand or save can run without a prior load.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reports the status field as it is at the time of the call, so every caller sets the status
	 * first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * A missing playlist or an empty filename fails at once, without touching storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( (playlist == null) || (filename == null) || ("".equals(filename)) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
		// The saver replaces storage so onStartCommand and onDestroy act on the save rather than
		// on an older loader.
		storage = saver;
		if (saver != null) {
			try {
				saver.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadCastIntent = new Intent();
				broadCastIntent.setAction(BROADCAST_SAVED);
				broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadCastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadCastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only when save throws IOException; any other exception propagates out of
			// onHandleIntent.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
