/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome through local broadcasts. The action on each intent picks the job. Load and
 * save use a Playlist.PlaylistLoader, and expand builds a new playlist from four string-array
 * resources. The static currentPlaylist holds the result of a successful load or expand, and it is
 * the source for expand and save. Every status change is persisted to SharedPreferences, so the
 * static is* helpers can report progress without a service instance. A CANCEL intent is acted on
 * in onStartCommand, which flags the running loader or expander.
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

public class Audio470777_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.bramemex.rhomairamamp3.Audio470777.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.bramemex.rhomairamamp3.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String SHARED_PREF_NAME = "com.bramemex.rhomairamamp3.Audio470777.PlaylistManager";
	private static final String SHARED_PREF_KEY_STATUS = "STATUS";

	/**
	 * Shared by every instance and by the static accessors. It is replaced only after a successful
	 * load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread. The static helpers
	 * see the copy persisted by setStatus, not this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by load or save on the worker thread. It is read by onStartCommand and onDestroy so they
	 * can mark the job cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set when a CANCEL intent arrives. Load and expand check it and then report CANCELLED_LOADING
	 * or CANCELLED_EXPANDING instead of a result.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Assigned in onCreate, so it exists before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio470777_PlaylistManager() {
		super("Audio470777_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which makes load skip the staleness check and accept a file of any
	 * age.
	 */
	static Intent createLoadIntent(final Context packageContext, final String filename)
	{
		final Intent intent = new Intent(Audio470777_PlaylistManager.ACTION_LOAD, null, packageContext, Audio470777_PlaylistManager.class);
		intent.putExtra(Audio470777_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio470777_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and its timestamp
	 * is within maxAgeMillis of a time taken before loading. Otherwise it returns null and leaves
	 * the reason in status. With the 86,400,000 ms default, a file stamped 90,000,000 ms before
	 * now is STALE, as is one stamped in the future (negative age).
	 */
	private Playlist load(final String filename, final long maxAgeMillis)
	{
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A failure reported by the loader without an exception also ends as ERROR_LOADING
				// with a null result.
				if (this.loader.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!(this.loader.isCancelled() || this.loader.hasFailed()))
				{
					final long age = now - this.loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException ex) {
				// A missing file is told apart from other I/O errors so receivers can see
				// NOT_FOUND.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. Otherwise the stored enum name is
	 * turned back into a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio470777_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Requires a non-null playlist and a non-empty filename. On success it sets SAVED and
	 * broadcasts PLAYLIST_SAVED with the filename. Bad arguments or an IOException fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void save(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null)
			{
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					// Returning here skips the error path below.
					return;
				} catch (final IOException ex) {
					ex.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and commits the name synchronously, so an is* call made right afterwards
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers learn which failure or cancellation occurred.
	 * The filename and playlist id are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio470777_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so destroying the service does not
		// cancel a save in progress. A loading loader and a pending or running expander are
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true as soon as the job starts.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a 24-hour limit applies: 24*60*60*1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = this.load(filename, maxAgeMillis);
					// Cancellation is checked after load returns and takes precedence over any
					// result, so a playlist loaded while a CANCEL arrived is dropped.
					if (this.cancelRequested
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is assigned before the broadcast is sent, so a
							// receiver that calls getCurrentPlaylist on PLAYLIST_LOADED gets the
							// new playlist.
							AudioService.onPlaylistLoaded(playlist);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						return;
					}
				}
				else
				{
					// An empty or missing filename is reported as an error, not as a NOT_LOADED
					// result.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
				// ERROR_LOADING.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion needs a current playlist from an earlier load or from
				// setCurrentPlaylist. Without one it ends in ERROR_EXPANDING with no ids.
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					// The id is captured before expanding so later error broadcasts name the
					// playlist that was being expanded.
					final String playlistId = playlist.id;
					Playlist newPlaylist = null;
					// Each of the four array resource IDs must be supplied; a missing extra reads
					// as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename disables saving.
					final boolean saveAfterExpanding = filename != null && !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL that arrived before this job ran stops it before any resources are
					// read.
					if (this.cancelRequested)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = playlist.description;
								this.expander.author = playlist.author;
								this.expander.category = playlist.category;
								this.expander.artwork = playlist.artwork;
								// The four arrays are passed to the expander together. The
								// expander starts from the old playlist's id, title, description,
								// author, category and artwork.
								newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked again because a CANCEL can arrive while expand runs.
					if (this.cancelRequested || (this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// Repeat and shuffle modes are copied from the old playlist because the
						// expander is not given them.
						newPlaylist.repeatMode = playlist.repeatMode;
						newPlaylist.shuffleMode = playlist.shuffleMode;
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so save's SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if (saveAfterExpanding)
						{
							this.save(newPlaylist, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. A null playlist or an empty filename ends
				// in ERROR_SAVING.
				this.save(Audio470777_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, while onHandleIntent takes queued intents
	 * one by one. This lets a CANCEL take effect while an earlier job is still running. The intent
	 * is still passed to the superclass, which queues it for onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_CANCEL.equals(action))
		{
			this.cancelRequested = true;
			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			// stopSelf asks the service to stop, and onDestroy then cancels any loader or expander
			// still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
