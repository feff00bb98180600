/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, for the LOAD, EXPAND and SAVE actions. Each step records a PlaylistStatus both in the
 * status field and in shared preferences under "STATUS", so the static helpers can report progress
 * to other components. Results go out as local broadcasts (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR). A loaded or expanded playlist is cached in the
 * static currentPlaylist, which EXPAND and SAVE then work on, so a LOAD or a setCurrentPlaylist
 * call must come first. CANCEL is caught in onStartCommand on the main thread, where it sets the
 * cancelled flag and cancels the running loader and expander before stopping the service.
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

public class Audio470863_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; written after a successful LOAD or EXPAND and
	 * by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and polled by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;	
	/**
	 * Kept in fields so onStartCommand and onDestroy can reach the job currently running on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Audio470863_PlaylistManager() {
		super("Audio470863_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * age is above zero; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.action.LOAD", null, 
			context, Audio470863_PlaylistManager.class);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	/**
	 * Returns the playlist or null, leaving FRESH, STALE, NOT_FOUND or ERROR_LOADING as the
	 * status; on cancel it returns null with the status untouched.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from when the load
				// began.
				long millisecondsNow = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A failure is stored as ERROR_LOADING. A cancel returns without setting a status,
				// so the caller's own checks decide what is reported.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// With a max age of 86400000 and a file modified 90000000 ms ago, the age exceeds
				// the limit and the result is STALE; a negative age, from a timestamp ahead of the
				// clock, is also STALE.
				long millisecondsSinceLastModified = millisecondsNow - loader.timestamp;
				if ((maxAgeMilliseconds > 0) && 
					((millisecondsSinceLastModified < 0) || (millisecondsSinceLastModified > maxAgeMilliseconds))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so any component can call it; UNKNOWN when nothing
	 * is stored, and a stored name matching no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE; the file name must match the one in setStatus.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.";
	}
	
	/**
	 * Lets other code seed the cache that EXPAND and SAVE use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save entirely and ends in
	 * ERROR_SAVING, as does an IOException; only a completed save sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean success = false;
		if ((playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					// Notify any listeners
					Intent intent = new Intent();
					intent.setAction("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", playlistFilename);
					broadcaster.sendBroadcast(intent);
				} 
				catch (IOException ex) {
					ex.printStackTrace();		
				}
			}
		}
		
		// Single failure exit for both the rejected-input and the IOException paths.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}	
	}
	
	/**
	 * Updates the field and the preferences together; commit writes synchronously, so getStatus
	 * returns the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	final SharedPreferences prefs = 
    		getSharedPreferences("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager", 0);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * Sends the current status name, so setStatus must be called first; filename and id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
    	intent.setAction("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS", status.name());
    	if (playlistFilename != null) {
    		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", playlistFilename);
    	}
    	if (playlistId != null) {
    		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	broadcaster.sendBroadcast(intent);	
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers test the persisted status, not a live state of the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed by every broadcast path below.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is left to finish; a loader that is loading or saving otherwise gets its
	 * state forced to CANCELLED, and a pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel a pending or running load unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.action.LOAD".equals(action)) 
			{
				// Written first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = 
					intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the extra is absent; createLoadIntent always sets 0.
				final long maxAgeMilliseconds = intent.getLongExtra(
					"com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);// milliseconds per day 
				if ((playlistFilename != null) && !"".equals(playlistFilename)) 
				{
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);
					// Checked after the load because CANCEL can arrive while it runs; a cancel
					// outranks any result.
					final boolean executionCancelled = cancelled || 
						(loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
					if (executionCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} 
					else if (playlist != null) {
						if (playlist != null) {
							// Playlist was loaded
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(
								"com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is set before the broadcast, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							AudioService.onPlaylistLoaded(playlist);
							currentPlaylist = playlist;// Cache the loaded playlist
							loadedIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", playlistFilename);
							loadedIntent.putExtra(
								"com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						} 
					}
					else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist
						// stored, and that status is sent in the STATUS extra.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(
							"com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", playlistFilename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else 
				{
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} 
			else if ("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field can be replaced from another thread, so the whole expansion
				// works on this one reference.
				final Playlist plist = currentPlaylist; // local copy
				if (plist != null)
				{
					String playlistId = plist.id;
					Playlist playlist = null;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					final int filesResId = intent.getIntExtra(
						"com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
						"com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra(
						"com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra(
						"com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename = 
						intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME");
					// A missing (null) or empty filename means no save.
					final boolean saveAfterExpanding = playlistFilename != null && !"".equals(playlistFilename) && intent.getBooleanExtra(
						"com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Early exit before any resources are read or an expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plist.id);
						return;
					} 
					else if (plist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander gets only the id and title; description, author,
							// category and artwork are copied in next so the built playlist keeps
							// them.
							expander = new Playlist.PlaylistExpander(plist.id, plist.title);
							if (expander != null) {
								final String [] 
									filenames = resources.getStringArray(filesResId),
									titles = resources.getStringArray(titlesResId),
									descriptions = resources.getStringArray(descResId),
									trackTypes = resources.getStringArray(typesResId);
								expander.description = plist.description;
								expander.author = plist.author;
								expander.category = plist.category;
								expander.artwork = plist.artwork;
								playlist = expander
									.expand(filenames, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// The cancelled flag is checked again, because a cancel that arrives before the
					// expander is assigned cannot reach it.
					final boolean executionCancelled = 
						cancelled || (expander != null && expander.isCancelled());
					if (executionCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						playlist.repeatMode = plist.repeatMode;
						playlist.shuffleMode = plist.shuffleMode;
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(
								"com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, as in the LOAD path.
							currentPlaylist = playlist;// Replace the cached copy
							expandedIntent.putExtra(
								"com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The status then moves on from EXPANDED to SAVING and to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFilename);
						}
					} else {
						// Reached when getResources returned null or the build yielded no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No cached playlist, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	
				}
			} 
			else if ("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the cached playlist; a null cache or missing filename ends in ERROR_SAVING
				// inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME"));
			} 
			// Nothing will be done in onHandleIntent for the CANCEL action, all it does is stop the service
			// via the onStartCommand method. Nothing is done if it manages to get here.
			else if ("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.action.CANCEL".equals(action) ) {
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect while another intent
	 * is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if the service was cancelled
		if (intent != null) {
			if ("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;// Halt any execution of plist load/expansion
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();// Stop the service entirely
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
