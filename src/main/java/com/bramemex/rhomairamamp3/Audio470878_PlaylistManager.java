/*
 * Runs playlist loading, saving and expanding on an IntentService worker thread, and reports each
 * outcome through local broadcasts. A status enum is stored in shared preferences so other
 * components can poll it with readStatus and the is* helpers. The static currentPlaylist is the
 * playlist last loaded, expanded or set; save and expand act on it, so one must be present before
 * either runs. Cancellation arrives through onStartCommand on the main thread. It marks the
 * volatile loader and expander fields, and onHandleIntent checks them after each long step.
 * onDestroy cancels an expander that is still pending or running, and a loader that is still
 * loading or saving unless the status is SAVING.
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
 * IntentService hands queued intents to onHandleIntent one at a time, in arrival order, on a
 * single worker thread, so a load, save and expand never overlap each other.
 */
public class Audio470878_PlaylistManager  extends IntentService {
    /**
     * Actions and broadcasts share this prefix, so a receiver can filter on a broadcast action
     * built from BROADCAST_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.bramemex.rhomairamamp3.Audio470878.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.bramemex.rhomairamamp3.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * The extras are package-visible so callers in this package can build intents and read the
     * extras of broadcasts.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist; the worker thread replaces it after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last value written by setStatus; broadcastError and onDestroy read this field
     * rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * which is why both fields are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL; onHandleIntent checks it after a load and before and after an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private static final String PREFS_NAME = "com.bramemex.rhomairamamp3.Audio470878.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    public Audio470878_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super(Audio470878_PlaylistManager.class.getSimpleName());
    }
    /**
     * Builds an explicit intent for this class; the caller still has to start the service with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent storeIntent = null;
        storeIntent = new Intent(ACTION_LOAD, null, context, Audio470878_PlaylistManager.class);
        storeIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 loads the playlist regardless of its age
        storeIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return storeIntent;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. If the
     * loader reports failed, the status is ERROR_LOADING; if cancelled, it is left unchanged here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load starts, so the age is measured from the start
                // of the load, not from its end.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long diff = now - loader.timestamp;

                    // Worked example: with maxAgeMillis 86400000 and diff 90000000 the playlist is
                    // STALE and null is returned; a negative diff, meaning a timestamp ahead of
                    // now, is also STALE; a maxAgeMillis of 0 skips this test.
                    if ((maxAgeMillis > 0) && ((diff < 0) || (diff > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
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
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ( status == PlaylistStatus.EXPANDING );
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored string is not
     * the name of a constant of this enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously, so once this returns, a readStatus call from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREF_STATUS, newStatus.name());
                prefEditor.commit();
            }
        }
    }
    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast, without passing through SAVING.
     */
    private void savePlaylist(Playlist saveplaylist, String saveFilename) {
        boolean broadcastError = false;
        if ((saveplaylist == null) || (saveFilename == null) || ("".equals(saveFilename))) {
            broadcastError = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist being saved and replaces the field, so
            // onStartCommand and onDestroy reach this save rather than an earlier load.
            loader = new Playlist.PlaylistLoader(saveplaylist);
            if (loader != null) {
                try {
                    loader.save(this, saveFilename);

                    // SAVED is set only when save returns without an exception; an IOException
                    // falls through to ERROR_SAVING below.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastSaved = new Intent();
                    broadcastSaved.setAction(BROADCAST_SAVED);
                    broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastSaved.putExtra(EXTRA_FILENAME, saveFilename);
                    broadcastManager.sendBroadcast(broadcastSaved);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError = true;
                }
            }
        }

        if (broadcastError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

    /**
     * The status sent is the current field value, so each caller sets the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastError);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING the loader is not marked cancelled. Otherwise an active load
        // or save is.
        if ((status != PlaylistStatus.SAVING) && (loader!= null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A pending or running expander is cancelled here whatever the status.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so ACTION_CANCEL takes effect at once
     * instead of waiting behind the task that is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even while other intents are still
                // queued.
                stopSelf();
            }
        }
        // The superclass still queues the intent; a CANCEL intent matches no branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                // LOADING is set first so isLoadingOrExpanding reports it while the load runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                boolean broadcastError = false;
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError = true;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // && binds tighter than ||, so each pair is a null check followed by a call; a
                    // cancellation takes priority even when a playlist came back.
                    if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError = true;
                    } else if (playlist != null) {
                        Intent broadcastLoaded = new Intent();
                        broadcastLoaded.setAction(BROADCAST_LOADED);
                        broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // AudioService is told before currentPlaylist is replaced and before
                        // receivers get the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        currentPlaylist = playlist;
                        broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastLoaded);
                    } else {
                        Intent broadcastNotLoaded = new Intent();
                        broadcastNotLoaded.setAction(BROADCAST_NOT_LOADED);
                        broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastNotLoaded);
                    }
                }
                if (broadcastError) {
                    // filename may be null or empty here, in which case the broadcast carries no
                    // filename extra.
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or moves straight to ERROR_SAVING when its input
                // is rejected.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds at this moment, which may have been set by
                // a load, an expand or setCurrentPlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = currentPlaylist.id;
                    Playlist playlist = null;
                    // Callers must supply all four string-array resource ids, because each one is
                    // passed to getStringArray below.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_ID,0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename means no save after expanding.
                    boolean saveAfterExpanding = (filename != null) && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips the expansion; the return
                    // leaves the result handling below unrun.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // Kept in the field so cancel and onDestroy can reach it while
                                // expand runs.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(fileResId);
                                    String[] titles = resources.getStringArray(titleResId);
                                    String[] descriptions = resources.getStringArray(descriptionResId);
                                    String[] trackTypes = resources.getStringArray(trackTypeResId);
                                    // The expanded playlist takes its metadata from the current
                                    // playlist.
                                    expander.description = currentPlaylist.description;
                                    expander.author = currentPlaylist.author;
                                    expander.category = currentPlaylist.category;
                                    expander.artwork = currentPlaylist.artwork;
                                    // expand and build run on the worker thread and can take long;
                                    // a cancel during this call is detected by the check below.
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked again after expanding, so a playlist built after a
                    // cancel is discarded.
                    if ( cancelled || (expander != null) && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, with the modes of the seed; currentPlaylist
                        // is only replaced below.
                        playlist.repeatMode = currentPlaylist.repeatMode;
                        playlist.shuffleMode = currentPlaylist.shuffleMode;
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastExpanded = new Intent();
                            broadcastExpanded.setAction(BROADCAST_EXPANDED);
                            broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after AudioService has received the
                            // expanded playlist.
                            currentPlaylist = playlist;
                            broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastExpanded);
                        }
                        // A save after expanding moves the status on from EXPANDED to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when the resources or the expander were unavailable, or when
                        // expand produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
        }
    }
}
