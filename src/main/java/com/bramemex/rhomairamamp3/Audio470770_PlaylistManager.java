/*
 * Loads, expands and saves a single playlist on an IntentService worker thread, and reports each
 * outcome through LocalBroadcastManager. Intents are handled one at a time in onHandleIntent. The
 * current playlist sits in a static field that callers read and write through getCurrentPlaylist
 * and setCurrentPlaylist. AudioService is told about each loaded or expanded playlist before the
 * broadcast goes out. Every status change is written to private shared preferences under "STATUS",
 * so the static is…/isExpanding helpers can read it without a service instance. Cancel intents are
 * caught in onStartCommand on the main thread and set flags that the worker checks after each long
 * call.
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

public class Audio470770_PlaylistManager extends IntentService
{
	/**
	 * Only the action and broadcast names are built from this prefix. The extra keys use their own
	 * fixed literal prefix, so they must always be referenced through the constants.
	 */
	public static String getPrefix() { return "com.bramemex.rhomairamamp3.Audio470770.PlaylistManager."; }

	/**
	 * Static so the playlist outlives each service instance, because IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so a cancel arriving on the main thread can reach the loader or expander
	 * that is currently running.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once set, it stays true for the rest of this instance's life, and every later load or expand
	 * on the instance reports as cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;

	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String EXTRA_FILENAME = "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist. If this extra is absent,
	 * onHandleIntent uses a default of one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is non-empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS";

	/**
	 * Returns UNKNOWN when the key is absent. The stored string must be the name of a
	 * PlaylistStatus constant, because valueOf throws IllegalArgumentException on any other value.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.bramemex.rhomairamamp3.Audio470770.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Puts a max age of 0 in the intent, so loads started this way accept a playlist file of any
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio470770_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlList)
	{
		currentPlaylist = playlList;
	}

	// --------------------------------------------------------------------------------------------

	public Audio470770_PlaylistManager()
	{
		super("Audio470770_PlaylistManager");
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, so the loader is cancelled only when the status is
		// not SAVING. The expander is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Handled here because onHandleIntent only sees an intent after all earlier queued
			// work is done, which would be too late to stop a running load or expand.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{

				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				// The onDestroy that follows cancels any loader or expander that is still active.
				stopSelf();
			}
		}

		// super still queues the cancel intent, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	// --------------------------------------------------------------------------------------------

	private void setStatus(PlaylistStatus status)
	{
		// The field is set before the preference write so that broadcasts sent right afterwards
		// carry the new name. commit writes synchronously, so a later getStatus already sees the
		// new value.
		this.status = status;

		// Save status in preferences.
		SharedPreferences prefs = getSharedPreferences("com.bramemex.rhomairamamp3.Audio470770.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	// --------------------------------------------------------------------------------------------

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must call setStatus before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	// --------------------------------------------------------------------------------------------

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Captured before load so that the time spent loading is not counted as part of
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// load can return after another thread has requested cancellation, so this is
				// checked before reading.
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Cancelled or failed, so just return.
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					// On a cancel the status stays LOADING, and onHandleIntent then replaces it
					// with CANCELLED_LOADING.
					return playlist;
				}

				// Playlists older than the maximum allowed age are skipped.
				long ageMilliSecs = now - loader.timestamp;
				// Example: with a max of 86,400,000 and a timestamp 90,000,000 ms before now,
				// 90,000,000 > 86,400,000 gives STALE and null. A timestamp in the future makes
				// the age negative, which also counts as stale.
				if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass and would otherwise be caught as a general load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before any work starts, so isLoadingOrExpanding reports
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING and never creates a
				// loader.
				if (filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation takes precedence even when a playlist was loaded. The expander may
				// be left over from an earlier EXPAND on this same instance.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					// Notify that new playlist is available
					if (playlist != null)
					{
						Intent pIntent = new Intent();
						pIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						pIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Update static current playlist
						AudioService.onPlaylistLoaded(playlist);
						// Set before the broadcast so that receivers calling getCurrentPlaylist
						// already get the new playlist.
						currentPlaylist = playlist;
						pIntent.putExtra(EXTRA_FILENAME, filename);
						pIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(pIntent);
					}
				}
				else
				{
					// Notify that no new playlist is available
					Intent pIntent = new Intent();
					pIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					pIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					pIntent.putExtra(EXTRA_STATUS, status.name());
					pIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(pIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so the whole expand works on one playlist even if
				// setCurrentPlaylist is called during it.
				final Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
				else
				{
					String playlistId = playlist.id;
					// Each of the four ids must name a string-array resource, because
					// getStringArray is called on all of them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename means no save.
					boolean saveToDevice = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expPlaylist = null;
					// Checks for a cancel that arrived before expanding began, and returns before
					// any resources are read.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander keeps the source playlist's id, and lines below copy
							// its metadata across, so the expanded playlist replaces the source
							// under the same identity.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] types = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								// expand runs synchronously on the worker thread, which is why
								// cancellation is checked again once it returns.
								expPlaylist = expander
										.expand(files, titles, descs, types)
										.build();
							}
						}
					}

					// Do this again in case user cancelled while a synchronous call was
					// running.
					if (cancelled || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					}
					else if (expPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The repeat and shuffle settings carry over from the source playlist,
						// because the expander does not copy them.
						expPlaylist.repeatMode = playlist.repeatMode;
						expPlaylist.shuffleMode = playlist.shuffleMode;
						AudioService.onPlaylistExpanded(expPlaylist);

						// Notify that new playlist is available
						if (expPlaylist != null)
						{
							Intent pIntent = new Intent();
							pIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							pIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, for the same reason as after a load.
							currentPlaylist = expPlaylist;
							pIntent.putExtra(EXTRA_PLAYLIST_ID, expPlaylist.id);
							broadcastManager.sendBroadcast(pIntent);
						}

						// Runs after the EXPANDED broadcast. savePlaylist then overwrites the
						// persisted status with SAVED or ERROR_SAVING.
						if (saveToDevice)
							savePlaylist(expPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set first so that onDestroy leaves the save's loader alone.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	// --------------------------------------------------------------------------------------------

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename falls through to the ERROR_SAVING broadcast
		// at the end.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field so that cancel and onDestroy act on this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent pIntent = new Intent();
				pIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				pIntent.addCategory(Intent.CATEGORY_DEFAULT);
				pIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(pIntent);
				// Returning here skips the error status and error broadcast below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached on invalid arguments or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
