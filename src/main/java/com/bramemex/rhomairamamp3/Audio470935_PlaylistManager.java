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
 * IntentService that handles one intent at a time on its worker thread: load, expand or save.
 * Results go out as local broadcasts, and the status is copied into shared prefs so activities can
 * read it. Only ACTION_CANCEL is acted on in onStartCommand, so it can reach an intent that is
 * already running.
 */
public class Audio470935_PlaylistManager extends IntentService {
    // Actions this IntentService can perform
    public static final String ACTION_LOAD = "com.bramemex.rhomairamamp3.Audio470935." +
            "PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.bramemex.rhomairamamp3.Audio470935." +
            "PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.bramemex.rhomairamamp3.Audio470935." +
            "PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.bramemex.rhomairamamp3.Audio470935." +
            "PlaylistManager.action.EXPAND";

    // Broadcast messages that the activity can listen for
    public static final String BROADCAST_PLAYLIST_LOADED = "com.bramemex.rhomairamamp3." +
            "Audio470935.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bramemex.rhomairamamp3." +
            "Audio470935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bramemex.rhomairamamp3." +
            "Audio470935.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.bramemex.rhomairamamp3.Audio470935." +
            "PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.bramemex.rhomairamamp3.Audio470935." +
            "PlaylistManager.broadcast.ERROR";

    // Params
    public static final String EXTRA_FILENAME = "com.bramemex.rhomairamamp3.PlaylistManager" +
            ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bramemex.rhomairamamp3.PlaylistManager" +
            ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager" +
            ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager" +
            ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.bramemex.rhomairamamp3.PlaylistManager" +
                    ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.bramemex.rhomairamamp3.PlaylistManager" +
                    ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.bramemex.rhomairamamp3.PlaylistManager" +
                    ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.bramemex.rhomairamamp3.PlaylistManager" +
            ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.bramemex.rhomairamamp3." +
            "PlaylistManager.extra.PLAYLIST_ID";

    // Save the most recently loaded playlist.
    private static Playlist currentPlaylist = null;

    // Allow loading and expanding to be cancelled. (Saving can't.)
    private volatile boolean cancelled;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The in-memory copy of the status written to prefs; error broadcasts send this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio470935_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio470935_PlaylistManager.class.getSimpleName());
    }

    /**
     * Prepare an Intent to load the given playlist file.
     *
     * @param filename  Playlist to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component, so only this service receives the intent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio470935_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // No limit on age of refreshed file.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the given playlist file and update its status in shared prefs.
     *
     * @param filename        File name.
     * @param maxAgeMillisecs Max milliseconds ago the file could have been saved; 0 or less
     *                        means no limit. Older files are reported as stale.
     * @return Loaded playlist, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand can cancel it from the main thread while load()
        // runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Time is taken before loading, so age is measured from when the request started.
                // For example, a file saved 90,000,000 ms earlier is stale with a max age of
                // 86,400,000.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves status at LOADING and returns null; the caller checks for
                // cancellation. One that fails without an exception sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMillisecs = nowMillisecs - loader.timestamp;
                    // A negative age means the file time is in the future; it counts as stale
                    // unless there is no limit.
                    if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0
                            && fileAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or this will not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the current playlist status from shared prefs.
     *
     * @param context Activity or service context
     * @return PlaylistStatus value.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same prefs file and key as setStatus; both must stay in step.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.bramemex.rhomairamamp3.Audio470935.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Matches the start of the ACTION_ and BROADCAST_ constants, but not the EXTRA_ constants,
        // which leave out Audio470935.
        return "com.bramemex.rhomairamamp3.Audio470935.PlaylistManager.";
    }

    /**
     * Static loaded-playlist setter used by activity to synch with service.
     *
     * @param playlist Loaded playlist object, or null.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the cached playlist outlives each service instance for as long as the process
        // runs.
        currentPlaylist = playlist;
    }

    /**
     * Save the given playlist, including any metadata.
     *
     * @param playlist XML playlist to save.
     * @param filename Name of file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Report an error if there is nothing to save or nowhere to save it.
        if(playlist == null || filename == null || "".equals(filename))
        {
            // Status is set first, because broadcastError reports the in-memory status.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader from an earlier load in the field; onDestroy leaves it alone while
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try
        {
            loader.save(this, filename);
            // Report the saved file.
            setStatus(PlaylistStatus.SAVED);
            // SAVED is set before the broadcast, so a receiver that calls readStatus sees it.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set status to desired state and push to shared pref data so activity can access it.
     *
     * @param status Desired status
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Set shared preferences.
        SharedPreferences prefs = getSharedPreferences(
                "com.bramemex.rhomairamamp3.Audio470935.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS",
                        status.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value once this returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Shared error broadcaster.
     *
     * @param filename   If not null, name of file to load or save.
     * @param playlistId If not null, ID for playlist to expand.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers must call setStatus before this.
        intent.putExtra(Audio470935_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * @return Return current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static status methods for activity provide synchronization with service.
     *
     * @return True if expanding playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expansion can be followed by a save within the
        // same intent.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts depend on this, so nothing may broadcast before onCreate has run.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel loading or expanding if possible.
     */
    @Override
    public void onDestroy() {
        // Stop an unfinished load unless saving.
        if (status != PlaylistStatus.SAVING)
        {
            // Only loading or saving loaders are marked cancelled; a finished one is left as it
            // is.
            if (loader != null)
            {
                if (loader.isLoading() || loader.isSaving())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop an unfinished expansion.
        if (expander != null)
        {
            // As with the loader, only unfinished expansions are cancelled.
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        // Called last, after the cancel flags are set.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so readers see LOADING at once.
                setStatus(PlaylistStatus.LOADING);
                // createLoadIntent passes 0, meaning no limit. Intents without the extra get
                // 86,400,000 ms, which is one day.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day by default.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // Don't try to load nonexistent file, or anything after cancelling.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    // Get playlist object.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // So can distinguish between cancelling load and other statuses.
                    if (cancelled
                            // Loader cancelled.
                            || (loader != null && loader.isCancelled())
                            // Or expander cancelled.
                            || (expander != null && expander.isCancelled())) {
                        // Checked before the null test, so a cancelled load is reported as
                        // CANCELLED_LOADING rather than as not loaded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        // Let the rest of the application know that a playlist has been
                        // loaded. Provide access to the playlist object.
                        if (playlist != null) {
                            // AudioService is told before the loaded broadcast goes out, and only
                            // for a load that was not cancelled.
                            AudioService.onPlaylistLoaded(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Cache the loaded playlist so activity can get it without reloading.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Let the rest of the application know that a playlist could not be
                        // loaded. Report the specific error and filename.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever the last load or expansion cached, so a load must have
                // succeeded first.
                Playlist basePlaylist = Audio470935_PlaylistManager.getCurrentPlaylist();

                // Don't try to expand nonexistent basePlaylist, or anything after cancelling.
                String basePlaylistId = basePlaylist != null ? basePlaylist.id : null;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else {
                    // All four IDs must be supplied. The default 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null or empty filename turns off saving after expansion, even if the extra
                    // asks for it.
                    if (filename != null && !"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Get playlist object, possibly augmented with extra data.
                    Playlist playlist = null;
                    // Let user cancel even when expander hasn't started.
                    if (cancelled) {
                        // Covers a cancel that arrived before any expander existed.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand() runs, so onStartCommand can
                            // cancel it.
                            this.expander = new Playlist.PlaylistExpander(
                                    basePlaylist.id, basePlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings =
                                        resources.getStringArray(trackTypesResId);
                                // The ID and title come from the constructor; the rest of the
                                // metadata is copied from the base playlist.
                                expander.description = basePlaylist.description;
                                expander.author = basePlaylist.author;
                                expander.category = basePlaylist.category;
                                expander.artwork = basePlaylist.artwork;
                                playlist = expander.expand(files, titles, descriptions, trackTypeStrings).
                                        build();
                            }
                        }
                    }

                    // So can distinguish between cancelling load and other statuses.
                    if (cancelled || (this.expander != null && this.expander.isCancelled())) {
                        // Checked before the null test, so a cancelled expansion is not reported
                        // as ERROR_EXPANDING.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the expanded playlist, with the base playlist's modes.
                        playlist.repeatMode = basePlaylist.repeatMode;
                        playlist.shuffleMode = basePlaylist.shuffleMode;
                        AudioService.onPlaylistExpanded(playlist);

                        // Let the rest of the application know that a playlist has been expanded.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Cache the expanded playlist so activity can get it without reloading.
                            currentPlaylist = playlist;
                            // Activity can find expanded playlist and correlate with base one.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the file right away if need be.
                        if (saveAfterExpanding) {
                            // Uses the same filename; the save sends its own SAVED or error
                            // broadcast after EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set again inside savePlaylist. With no cached playlist, the result is
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio470935_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }
    /**
     * Cancel any currently running loader or expander. Saving can't be cancelled.
     *
     * @param intent  PlaylistManager.ACTION_CANCEL to cancel loading/expanding.
     * @param flags   Passed on to the superclass.
     * @param startId Passed on to the superclass.
     * @return Status flag based on inherited superclass method.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so these flags reach the worker while it is still handling an
        // earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
