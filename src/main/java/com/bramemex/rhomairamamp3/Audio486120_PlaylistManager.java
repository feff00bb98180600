/*
 * Runs playlist work in a background service, one queued intent at a time. LOAD reads a saved
 * playlist file and checks its age, EXPAND builds a fuller playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * isLoading, isExpanding and isSaving helpers can report progress from elsewhere. Results reach
 * AudioService through its static callbacks and reach listeners as local broadcasts that carry the
 * file name, playlist id or status name. The static current playlist links the actions: LOAD or
 * EXPAND sets it, and EXPAND and SAVE read it, so those two fail with an error broadcast until it
 * holds a playlist.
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

public class Audio486120_PlaylistManager extends IntentService {
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = "com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.broadcast.ERROR";

    private static final String SHARED_PREFS = "com.bramemex.rhomairamamp3.Audio486120.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.action.";

    public  static final String ACTION_LOAD = ACTION_PREFIX+"LOAD";
    public  static final String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
    public  static final String ACTION_SAVE = ACTION_PREFIX+"SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";

    private static final String EXTRA_PREFIX = "com.bramemex.rhomairamamp3.PlaylistManager.extra.";
    public  static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    public  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    public  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    public  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    public  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    public  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    public  static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Every broadcast and action string defined here begins with this prefix; the extra keys do
     * not, because they lack the Audio486120 segment.
     */
    public static String getBroadcastActionPrefix() {
        return "com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.";
    }
    /**
     * Builds a LOAD intent aimed at this service with a max age of 0, which turns off the age
     * check in loadPlaylist, so a saved playlist of any age is accepted; without that extra,
     * onHandleIntent would default to 24 hours.
     */
    static Intent createLoadIntent(final Context context, final String playlistName) {
        Intent i = new Intent(Audio486120_PlaylistManager.ACTION_LOAD, null, context, Audio486120_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    public Audio486120_PlaylistManager() {
        super("Audio486120_PlaylistManager");
    }

    /**
     * One playlist for the whole process, shared by every instance of this service and by package
     * code; LOAD and EXPAND replace it after success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Kept in fields, not locals, so that onStartCommand and onDestroy, which run on the main
     * thread, can cancel the work that onHandleIntent runs on the worker thread; volatile makes
     * each new assignment visible there.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is not
     * stale; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or, for a
     * cancelled load, leaves the status unchanged for the caller's cancel check.
     */
    private Playlist loadPlaylist(final String filename, final long maxageMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // now is taken before loading, so the computed age does not include the time the
                // load itself takes.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);
                if ( !loader.isCancelled() && !loader.hasFailed() ) {
                    final long age = now - loader.timestamp;
                    // With a max age of 0 or less the check is skipped. Example: a max age of
                    // 86,400,000 (24 h) and a file stamped 90,000,000 ms before now give age
                    // 90,000,000 > max, so the result is STALE and null; a timestamp later than
                    // now gives a negative age and is also stale.
                    if ( maxageMilliSecs > 0 && ( age < 0 || age > maxageMilliSecs ) )
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if ( loader.hasFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the volatile field first, so a broadcastError right afterwards reports this status,
     * then persists the enum name with commit, which writes synchronously, so readStatus sees it
     * as soon as this returns.
     */
    private void setStatus(final PlaylistStatus pls) {
        status = pls;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if ( sharedPrefs != null ) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if ( editor != null ) {
                editor.putString(PREF_STATUS, pls.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; otherwise it parses the enum name that setStatus
     * wrote.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if ( sharedPrefs != null && sharedPrefs.contains(PREF_STATUS) ) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left untouched; in any other status, a loader
        // that is still loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ( null != loader && ( loader.isLoading() || loader.isSaving() ) )
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( null != expander ) {
            if ( expander.isRunning() || expander.isPending() )
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order; LOAD,
        // EXPAND and SAVE each set an in-progress status before doing any work.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent sends 0, which disables the age check.
                final long maxageMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000l);
                if ( null == filename || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxageMilliSecs);
                // Once a CANCEL arrives, cancelled stays true for the rest of this service
                // instance, and expander may be left over from an earlier EXPAND, so a cancel of
                // either also turns this load into CANCELLED_LOADING even when a playlist was
                // read.
                if ( cancelled || ( null != loader && loader.isCancelled() ) || ( null != expander && expander.isCancelled() ) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // AudioService is told first; only then is currentPlaylist replaced and the LOADED
                // broadcast sent with the file name and playlist id.
                if ( null != playlist ) {
                    AudioService.onPlaylistLoaded(playlist);
                    if ( playlist != null ) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio486120_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(Audio486120_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audio486120_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    // The broadcast carries the status name set by loadPlaylist, telling receivers
                    // why nothing was loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio486120_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio486120_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audio486120_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = playlist.id;
                // A missing resource id defaults to 0; each id is later read as a string array
                // through getResources.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // An empty or null filename turns saving off.
                if (null != filename && !"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
                }
                Playlist expandedPlaylist = null;
                // A CANCEL received before this point stops the expand before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (null != playlist) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // Stored in the field before expanding, so a CANCEL that arrives
                            // meanwhile can call expander.cancel().
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (null != expander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The seed's description, author, category and artwork are set on
                                // the expander before expand and build run on the four arrays.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Checked again after the work, because a cancel can arrive during expansion; the
                // expanded playlist is then dropped and currentPlaylist keeps the seed.
                if (cancelled || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
				if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, with the seed's modes, before
					// currentPlaylist is replaced by it.
					expandedPlaylist.repeatMode = playlist.repeatMode;
					expandedPlaylist.shuffleMode = playlist.shuffleMode;
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if ( expandedPlaylist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio486120_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(Audio486120_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs inside this same intent, after the EXPANDED broadcast, and
					// moves the status on to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; savePlaylist reports
				// ERROR_SAVING when it is null or the filename is empty.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Rejects a null playlist or an empty filename before touching any file, then writes through a
	 * new PlaylistLoader built around the playlist. Success sends PLAYLIST_SAVED with the file
	 * name; an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ( null == playlist || null == filename || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Assigned to the shared field so a CANCEL can mark it cancelled; onDestroy leaves it
		// alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if ( null == loader ) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		} catch (final IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Carries the current status name, so every caller sets the failing status before calling
	 * this; the filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio486120_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcastIntent.putExtra(Audio486120_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(Audio486120_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// onHandleIntent is still busy with earlier work; the intent is still passed to super and
		// queued, where onHandleIntent ignores it.
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
