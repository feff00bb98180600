/*
 * Loads, expands and saves playlists as queued jobs on an IntentService worker thread, and reports
 * each outcome through LocalBroadcastManager intents. The current status is kept both in a field
 * and in private SharedPreferences. A load reads a named file through Playlist.PlaylistLoader,
 * rejects it when it is older than the requested age, then notifies AudioService and publishes it
 * as the static current playlist. An expand builds a new playlist from that current one plus four
 * string-array resources and can then save it, while a save writes the current playlist. Cancel
 * intents are caught in onStartCommand, which flags the running loader or expander, and the
 * handlers re-check those flags after each long step.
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

public class Audio470943_PlaylistManager extends IntentService
{
	/**
	 * Actions that onHandleIntent dispatches on; every one starts with the prefix returned by
	 * getPackagePrefix.
	 */
	private static final String ACTION_LOAD = "com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.action.SAVE";
	
	/**
	 * Actions of the local broadcasts this service sends; error and not-loaded broadcasts carry
	 * the status name in EXTRA_STATUS.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED = "com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the actions, so getPackagePrefix cannot be used to
	 * build them.
	 */
	private static final String EXTRA_FILENAME = "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	private static final String EXTRA_PLAYLIST_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID";	
	private static final String EXTRA_STATUS = "com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS";	
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Private preferences file holding the last status, so static callers can read it without a
	 * service instance.
	 */
	private static final String PLAYLISTMANAGER_PREFERENCES = "com.bramemex.rhomairamamp3.Audio470943.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Static so it outlives each service instance; ACTION_SAVE writes it and ACTION_EXPAND uses it
	 * as the seed.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Need to keep these references so we can interrupt processing if we're cancelled
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	public Audio470943_PlaylistManager() 
	{
		super("Audio470943_PlaylistManager");
	}
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio470943_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		
	    // Get the LocalBroadcastManager instance
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent, as it is for intents not
				// built by createLoadIntent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// The expander is checked too because both fields persist across the jobs handled
				// by one service instance.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					// AudioService is told before handlePlaylistLoaded replaces the static current
					// playlist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
					handlePlaylistLoaded(filename, playlist);
				}
				else
				{
					// loadPlaylist has already stored why the load failed, such as NOT_FOUND or
					// STALE, and the broadcast reports that status.
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; a null playlist or an empty filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);				
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// In this action, the currently loaded playlist (not the playlist named by EXTRA_FILENAME)
				// will be updated with additional track filenames, titles, descriptions and track types.
				Playlist playlist = null;
				// Snapshot of the static playlist, so the seed stays fixed even after
				// handlePlaylistExpanded replaces the static value.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}
				// Kept for the cancellation and error broadcasts below.
				final String playlistId = currentPlaylist.id;

				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				Resources resources;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty or null filename turns off saving after expansion whatever the extra says.
				final boolean saveAfterExpanding = (((filename == null) || ("".equals(filename))) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled)
				{
					// Send cancellation broadcast. No result playlist available.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, currentPlaylist.id);
					return;
				}
				// Build a new playlist by augmenting the one that's currently loaded
				else if ((currentPlaylist == null) || ((resources = this.getResources()) == null))
				{
					playlist = null;
				}
				else
				{
					// Kept in the field so that onStartCommand and onDestroy can cancel it while
					// expand is running.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The new expander starts with only the id and title. These lines carry
						// over the details of the loaded playlist.
						expander.description = currentPlaylist.description;
						expander.author = currentPlaylist.author;
						expander.category = currentPlaylist.category;
						expander.artwork = currentPlaylist.artwork;
						// expand can take long; a cancel from onStartCommand during it is picked
						// up by the check that follows.
						playlist = expander.expand(files, titles, descriptions, trackTypes).build(); 
					}
				}
				// A cancel during expand or build is reported as CANCELLED_EXPANDING, and the
				// result is dropped.
				if (cancelled || ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistId);
					return;
				}
				
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// Receives the expanded playlist, with the modes of the seed. handlePlaylistExpanded
					// below then replaces the static one with the new playlist.
					playlist.repeatMode = currentPlaylist.repeatMode;
					playlist.shuffleMode = currentPlaylist.shuffleMode;
					AudioService.onPlaylistExpanded(playlist);
					
					// Broadcast the newly built playlist
					if (playlist != null)
					{
						handlePlaylistExpanded(playlist);
					}
					// Runs after the expanded playlist has become current, so an explicit save
					// later would write the same playlist.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, playlistId);					
				}
			}			
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Sets the shared flag and marks whichever loader or expander is in flight, then asks the
		// service to stop once its queue drains.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
	    // The cancel intent is still queued and later reaches the empty branch in onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() 
	{
		// A loader is not marked cancelled while the status is SAVING, so shutdown does not cut a
		// save short.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * Return the loaded playlist, or null if it was not found, is older than
	 * maxAgeMilliseconds (when that is positive), or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		// Stored in the field so a cancel intent can mark it while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return null;
		}
		Playlist playlist = null;
		try
		{
			// Taken before loading, so time spent reading counts toward the file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Only a failure sets ERROR_LOADING; a cancel leaves the status to the caller, which
			// sets CANCELLED_LOADING.
			if(loader.isCancelled() || loader.hasFailed())
			{
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long maxAge = now - loader.timestamp;
			// Example: now 10000, timestamp 4000 gives an age of 6000, which is stale against a
			// limit of 5000; a timestamp later than now gives a negative age, which is also stale.
			if ((maxAgeMilliseconds > 0) && ((maxAge < 0) || (maxAge > maxAgeMilliseconds)))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		}
		catch (FileNotFoundException e) 
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();		
			setStatus(PlaylistStatus.ERROR_LOADING);					
		}
		// Still null after NOT_FOUND or ERROR_LOADING, so the caller sends the not-loaded
		// broadcast.
		return playlist;		
	}

	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		try 
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Do the save
			loader = new Playlist.PlaylistLoader(playlist);		
			if (loader == null)
			{
				return;
			}
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast that the save was successful
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);
			return;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}				
		// Reached only after an IOException; the successful path returns early after the SAVED
		// broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * Reads the persisted status rather than the field, so it works without a running service;
	 * with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = context.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if ((p != null) && p.contains(PREFERENCE_STATUS))
		{
			result = PlaylistStatus.valueOf(p.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	
	/**
	 * commit writes synchronously, so a static getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences p = getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (p != null)
		{
			final SharedPreferences.Editor editor = p.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	

	private void handlePlaylistLoaded(String filename, Playlist playlist) 
	{
		// Broadcast the newly loaded playlist
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before the broadcast is sent, so receivers calling
			// getCurrentPlaylist get it.
			Audio470943_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}		
	}

	
	private void handlePlaylistExpanded(Playlist playlist)
	{
		// Broadcast the newly built playlist
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the playlist that ACTION_EXPAND used as its seed.
			Audio470943_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}		
	}	
	
	private void broadcastPlaylistNotLoaded(String filename) 
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);		
	}	
	
	/**
	 * The status is always included; the filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Matches the start of every ACTION_ string.
	 */
	static public String getPackagePrefix()
	{
		return "com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio470943_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * These checks use the persisted status, so they reflect the last step written by any service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) 
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
		
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}	
}
