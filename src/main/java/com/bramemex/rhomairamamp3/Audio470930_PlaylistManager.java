/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent picks the job from the intent action. LOAD runs
 * loadPlaylist. EXPAND builds a larger playlist from string-array resources on top of the static
 * current playlist. SAVE writes the current playlist through savePlaylist. Each step records a
 * PlaylistStatus both in the status field and in shared preferences, so the static readers such as
 * isLoading can query progress from other components. CANCEL is handled in onStartCommand on the
 * main thread, where it flags the running loader or expander and cancelRequested; the worker
 * checks these after each long step.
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

public class Audio470930_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the single "STATUS" key, which setStatus writes and
     * readStatus reads.
     */
    static final String PREFS_NAME =
            "com.bramemex.rhomairamamp3.Audio470930.PlaylistManager";
    static final String PACKAGE_PREFIX =
            "com.bramemex.rhomairamamp3.Audio470930.PlaylistManager.";
    static final String INTENT_ACTION_PREFIX =
            "com.bramemex.rhomairamamp3.Audio470930.PlaylistManager.action.";
    static final String INTENT_EXTRA_PREFIX =
            "com.bramemex.rhomairamamp3.PlaylistManager.extra.";
    static final String BROADCAST_ACTION_PREFIX =
            "com.bramemex.rhomairamamp3.Audio470930.PlaylistManager.broadcast.";

    /**
     * onHandleIntent and onStartCommand match these action strings with equals, so a caller's
     * intent must carry exactly these values.
     */
    private static final String ACTION_LOAD =
            INTENT_ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE =
            INTENT_ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND =
            INTENT_ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL =
            INTENT_ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_FILENAME =
            INTENT_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            INTENT_EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Static, so it outlives a single service instance and is shared with the static accessors.
     * LOAD and EXPAND replace it; SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. The worker checks it after a load, and both before and after an
     * expand.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirrors the last value passed to setStatus; error and not-loaded broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio470930_PlaylistManager() {
        super("Audio470930_PlaylistManager");
    }

        /**
         * Returns PACKAGE_PREFIX, which lacks the "action." segment that the ACTION_* strings
         * carry.
         */
        public static String getActionPrefix() {
                return PACKAGE_PREFIX;
        }

        	static boolean isExpanding(ContextWrapper contextWrapper)
        	{
        		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        	}

        	/**
        	 * EXPANDING also counts as loading, so a caller waiting for a load also waits out an
        	 * expand.
        	 */
        	static boolean isLoading(ContextWrapper contextWrapper)
        	{
        		PlaylistStatus playlistStatus = readStatus(contextWrapper);
        		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
        	}

        	/**
        	 * EXPANDING also counts as saving, because an expand with the save flag set ends in
        	 * savePlaylist.
        	 */
        	static boolean isSaving(ContextWrapper contextWrapper)
        	{
        		PlaylistStatus playlistStatus = readStatus(contextWrapper);
        		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
        	}

        	static void setCurrentPlaylist(Playlist playlist)
        	{
        		currentPlaylist = playlist;
        	}

        	static Playlist getCurrentPlaylist()
        	{
        		return currentPlaylist;
        	}

        	/**
        	 * A max age of 0 turns off the staleness check, because loadPlaylist applies it only
        	 * when the age is above 0. An intent without this extra gets the 86400000 ms default
        	 * in onHandleIntent instead.
        	 */
        	static Intent createLoadIntent(Context context, String filenameArg)
        	{
        		Intent intent = new Intent(ACTION_LOAD, null, context, Audio470930_PlaylistManager.class);
        		intent.putExtra(EXTRA_FILENAME, filenameArg);
        		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        		return intent;
        	}

        	/**
        	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
        	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        	 */
        	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
        	{
        		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        		{
        			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        			return playlistStatus;
        		}
        		return playlistStatus;
        	}

        	/**
        	 * commit() writes synchronously, so the preference holds the new status before this
        	 * returns and before any broadcast sent after it. A receiver calling readStatus
        	 * therefore sees the matching state.
        	 */
        	private void setStatus(PlaylistStatus playlistStatus)
        	{
        		status = playlistStatus;
        		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        		if (sharedPreferences != null)
        		{
        			SharedPreferences.Editor editor = sharedPreferences.edit();
        			if (editor != null)
        			{
        				editor.putString("STATUS", playlistStatus.name());
        				editor.commit();
        			}
        		}
        	}

        	/**
        	 * The filename and playlist id extras are added only when non-null, so receivers must
        	 * test for them. The status extra carries the cause.
        	 */
        	private void broadcastError(String filenameArg, String playlistIdArg)
        	{
        		Intent intent = new Intent();
        		intent.setAction(BROADCAST_ACTION_ERROR);
        		intent.addCategory("android.intent.category.DEFAULT");
        		intent.putExtra(EXTRA_STATUS, status.name());
        		if (filenameArg != null)
        		{
        			intent.putExtra(EXTRA_FILENAME, filenameArg);
        		}
        		if (playlistIdArg != null)
        		{
        			intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdArg);
        		}
        		broadcastManager.sendBroadcast(intent);
        	}

        	/**
        	 * Returns null on cancel, failure, stale data, a missing file or an IOException. The
        	 * cancelled path leaves the status unchanged; a failure sets ERROR_LOADING.
        	 */
        	private Playlist loadPlaylist(String filenameArg, long maxAgeMillisecsArg)
        	{
        		// The loader is stored in the field before loading starts, so a CANCEL arriving
        		// mid-load can mark this very loader as cancelled.
        		loader = new Playlist.PlaylistLoader();
        		if (loader != null)
        		{
        			try
        			{
        				// The time is taken before the load, so the age is measured from when
        				// loading began.
        				long currTime = System.currentTimeMillis();
        				loader.load(this, filenameArg);
        				if (loader.isCancelled())
        				{
        					return null;
        				}
        				if (loader.hasFailed())
        				{
        					setStatus(PlaylistStatus.ERROR_LOADING);
        					return null;
        				}
        				// Example with maxAge 86400000: currTime 100000000 and timestamp 5000000
        				// give an age of 95000000, which exceeds the limit, so the result is
        				// STALE. A timestamp later than currTime gives a negative age and is also
        				// treated as STALE.
        				long age = currTime - loader.timestamp;
        				if (maxAgeMillisecsArg > 0L && (age < 0L || age > maxAgeMillisecsArg))
        				{
        					setStatus(PlaylistStatus.STALE);
        					return null;
        				}
        				Playlist playlist = loader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				return playlist;
        			}
        			catch (FileNotFoundException e)
        			{
        				// This catch must stay ahead of IOException, because FileNotFoundException
        				// is a subclass of IOException and would otherwise be reported as
        				// ERROR_LOADING.
        				setStatus(PlaylistStatus.NOT_FOUND);
        			}
        			catch (IOException e)
        			{
        				e.printStackTrace();
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			}
        		}
        		return null;
        	}

        	/**
        	 * A null playlist or a null or empty filename falls straight through to ERROR_SAVING
        	 * and an error broadcast. Success returns early, so the last two lines run only on bad
        	 * input or an IOException.
        	 */
        	private void savePlaylist(Playlist playlist, String filenameArg)
        	{
        		if (playlist != null && filenameArg != null && !"".equals(filenameArg))
        		{
        			setStatus(PlaylistStatus.SAVING);
        			// The new loader wraps the playlist and replaces the field, so a later CANCEL
        			// or onDestroy acts on this saving loader.
        			loader = new Playlist.PlaylistLoader(playlist);
        			if (loader == null)
        			{
        				return;
        			}
        				try
        				{
        					loader.save(this, filenameArg);
        					setStatus(PlaylistStatus.SAVED);
        					Intent intent = new Intent();
        					intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        					intent.addCategory("android.intent.category.DEFAULT");
        					intent.putExtra(EXTRA_FILENAME, filenameArg);
        					broadcastManager.sendBroadcast(intent);
        					return;
        				}
        				catch (IOException e)
        				{
        					e.printStackTrace();
        				}
        		}
        		setStatus(PlaylistStatus.ERROR_SAVING);
        		broadcastError(filenameArg, null);
        	}

        	@Override // android.app.IntentService, android.app.Service
        	public void onCreate()
        	{
        		super.onCreate();
        		// Every broadcast in this class goes through this manager. onCreate runs before
        		// any intent is delivered, so it is always set by then.
        		broadcastManager = LocalBroadcastManager.getInstance(this);
        	}

        	@Override // android.app.Service
        	public int onStartCommand(Intent intent, int flags, int startId)
        	{
        		if (intent != null)
        		{
        			String action = intent.getAction();
        			if (ACTION_CANCEL.equals(action))
        			{
        				cancelRequested = true;
        				if (loader != null)
        				{
        					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        				}
        				if (expander != null)
        				{
        					expander.cancel();
        				}
        				// Asks the service to stop, which leads to onDestroy. onDestroy repeats
        				// the cancellation of any loader or expander still active.
        				stopSelf();
        			}
        		}
        		return super.onStartCommand(intent, flags, startId);
        	}

        	@Override // android.app.Service
        	public void onDestroy()
        	{
        		// While the status is SAVING, the loader is left alone, so a file write in
        		// progress is not cut off by the service stopping.
        		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        		{
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null && (expander.isPending() || expander.isRunning()))
        		{
        			expander.cancel();
        		}
        		super.onDestroy();
        	}

        	@Override // android.app.IntentService
        	protected void onHandleIntent(Intent intent)
        	{
        		if (intent != null)
        		{
        			String action = intent.getAction();
        			if (ACTION_LOAD.equals(action))
        			{
        				setStatus(PlaylistStatus.LOADING);
        				String filenameArg = intent.getStringExtra(EXTRA_FILENAME);
        				// Without the extra, a cached playlist may be at most 86400000 ms old,
        				// that is 24 × 60 × 60 × 1000, one day.
        				long maxAgeMillisecsArg = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        				// A null or empty filename skips loading entirely and reports
        				// ERROR_LOADING.
        				if (filenameArg != null && !"".equals(filenameArg))
        				{
        					Playlist loadedPlaylist = loadPlaylist(filenameArg, maxAgeMillisecsArg);
        					// After a cancel, the result is thrown away and CANCELLED_LOADING is
        					// reported, even if the load itself succeeded.
        					if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
        					{
        						if (loadedPlaylist == null)
        						{
        							// Here status was set by loadPlaylist to NOT_FOUND, STALE or
        							// ERROR_LOADING, so receivers learn why nothing was loaded.
        							Intent notLoadedIntent = new Intent();
        							notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        							notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        							notLoadedIntent.putExtra(EXTRA_FILENAME, filenameArg);
        							broadcastManager.sendBroadcast(notLoadedIntent);
        							return;
        						}
        						if (loadedPlaylist != null)
        						{
        							Intent loadedIntent = new Intent();
        							loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        							loadedIntent.addCategory("android.intent.category.DEFAULT");
        							// AudioService is told first, then currentPlaylist is replaced
        							// before the broadcast, so a receiver calling
        							// getCurrentPlaylist sees the new list.
        							AudioService.onPlaylistLoaded(loadedPlaylist);
        							setCurrentPlaylist(loadedPlaylist);
        							loadedIntent.putExtra(EXTRA_FILENAME, filenameArg);
        							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        							broadcastManager.sendBroadcast(loadedIntent);
        							return;
        						}
        						return;
        					}
        					setStatus(PlaylistStatus.CANCELLED_LOADING);
        					broadcastError(filenameArg, null);
        					return;
        				}
        				setStatus(PlaylistStatus.ERROR_LOADING);
        				broadcastError(filenameArg, null);
        				return;
        			} else if (ACTION_EXPAND.equals(action)) {
        				setStatus(PlaylistStatus.EXPANDING);
        				// Expansion always starts from the current playlist. If there is none, it
        				// ends with ERROR_EXPANDING and an error broadcast that has no id.
        				Playlist baseList = currentPlaylist;
        				if (baseList != null) {
                            String playlistIdArg = baseList.id;
                            // Each extra must name a string-array resource; a missing extra yields
                            // 0.
                            int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                            int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                            int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                            int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                            String filenameArg = intent.getStringExtra(EXTRA_FILENAME);
                            // A null or empty filename means no save after expanding.
                            boolean saveAfterExpanding = filenameArg != null && !"".equals(filenameArg) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                            Playlist playlist;
        					// A cancel that arrived before expansion began stops here, before any
        					// resources are read.
        					if (cancelRequested) {
        						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        						broadcastError(null, baseList.id);
        						return;
        					} else {
        						playlist = null;
        						if (baseList != null) {
        							Resources resources = getResources();
        							if (resources != null) {
        								// The expander is stored in the field before expand runs,
        								// so a CANCEL can call expander.cancel() during the
        								// expansion. The id and title come from the base list
        								// through the constructor; the description, author,
        								// category and artwork are copied below.
        								expander = new Playlist.PlaylistExpander(baseList.id, baseList.title);
        								if (expander != null) {
        									String[] filenames = resources.getStringArray(filesRes);
        									String[] titles = resources.getStringArray(titlesRes);
                                            String[] descriptions = resources.getStringArray(
                                                    descriptionsRes);
                                            String[] trackTypes = resources.getStringArray(
                                                    trackTypesRes);
                                            expander.description = baseList.description;
                                            expander.author = baseList.author;
                                            expander.category = baseList.category;
                                            expander.artwork = baseList.artwork;
        									playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
        								}
        							} else {
        								playlist = null;
        							}
        						}
        					}
        					// Cancellation is checked again after building, so a cancel during
        					// expand discards the result as CANCELLED_EXPANDING.
        					if (!cancelRequested && (expander == null || !expander.isCancelled())) {
        						if (playlist != null) {
        							setStatus(PlaylistStatus.EXPANDED);
        							// Repeat and shuffle modes are not part of the build, so they
        							// are copied from the base list onto the result here.
        							playlist.repeatMode = baseList.repeatMode;
        							playlist.shuffleMode = baseList.shuffleMode;
        							// AudioService is notified first, then currentPlaylist is
        							// replaced and the broadcast sent. An optional save follows,
        							// moving the status from EXPANDED to SAVING and then to SAVED
        							// or ERROR_SAVING.
        							AudioService.onPlaylistExpanded(playlist);
        							if (playlist != null) {
        								Intent expandedIntent = new Intent();
        								expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        								setCurrentPlaylist(playlist);
        								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        								broadcastManager.sendBroadcast(expandedIntent);
        							}
        							if (saveAfterExpanding) {
        								savePlaylist(playlist, filenameArg);
        							}
        						} else {
        							// A null result arises when getResources returned null.
        							setStatus(PlaylistStatus.ERROR_EXPANDING);
        							broadcastError(null, playlistIdArg);
        						}
        					} else {
        						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        						broadcastError(null, playlistIdArg);
        						return;
        					}
        					return;
        				}
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, null);
        				return;
        			} else if (ACTION_SAVE.equals(action)) {
        				// If there is no current playlist, savePlaylist turns this SAVING status
        				// into ERROR_SAVING and broadcasts an error.
        				setStatus(PlaylistStatus.SAVING);
        				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        				return;
        			} else if (ACTION_CANCEL.equals(action)) {
        				// cancellation is handled in onStartCommand
        			}
        		}
        	}

}
