/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Each step records its progress through setStatus, which also persists it so the static
 * helpers readStatus, isLoading and isSaving can answer from any Context. Expand works on the
 * static current playlist, so it needs a successful load or setCurrentPlaylist first. Cancel
 * requests are caught in onStartCommand on the main thread, which raises a flag and stops the
 * loader and expander the worker may be using.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio470919_PlaylistManager extends IntentService
{

    /**
     * Name of the private SharedPreferences file that holds the persisted status; PREFS_NAME is
     * the key inside it.
     */
    private static final String PREFS_KEY = "com.bramemex.rhomairamamp3.Audio470919.PlaylistManager";

    private static final String PREFS_NAME = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by every instance of the service and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader fileHandler;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and never cleared, so once raised every later request handled
     * by this instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read this field,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Action strings all share the prefix from getActionPrefix. CANCEL is acted on in
     * onStartCommand; the other three are dispatched in onHandleIntent.
     */
    private static final String ACTION_CANCEL = getActionPrefix()
            + "action.CANCEL";

    private static final String ACTION_EXPAND = getActionPrefix()
            + "action.EXPAND";

    private static final String ACTION_LOAD = getActionPrefix()
            + "action.LOAD";

    private static final String ACTION_SAVE = getActionPrefix()
            + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = getActionPrefix()
            + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILENAME = "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID =
            "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            "com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS";

    private static final String EXTRA_TITLES_RES_ID =
            "com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Creates an intent that makes this service load the playlist stored in
     * the given file. If the service is already performing a task this action
     * will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The explicit component makes the intent start this service.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio470919_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist; without this extra
        // onHandleIntent would use one day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                (long) (0));
         return loadIntent;
    }

    public static String getActionPrefix()
    {
        return "com.bramemex.rhomairamamp3.Audio470919.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // An expand counts as loading because it builds a new playlist.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // Expanding also counts as saving because an expand may end with a save.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the loaded playlist only when the file was read, not cancelled, and not too old;
     * every other outcome returns null, and the reason is left in the status for the caller's
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist list = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null)
        {
            try
            {
                // Taken before the load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                // A cancelled load returns null and leaves the status unchanged. A failed one
                // returns null with ERROR_LOADING.
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    long timeCreated = fileHandler.timestamp;
                    long age = now - timeCreated;

                    // Age is checked only when a positive maximum is given. With a one-day maximum
                    // of 86,400,000 ms and a file timestamp 90,000,000 ms old, the playlist is
                    // STALE and null is returned; a timestamp in the future, giving a negative
                    // age, is also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0
                            || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        list = fileHandler.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!fileHandler.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so this handler must stay before the
                // general one or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored text is not the name of a current PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_NAME)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_NAME,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED on success. A null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well so a save chained after an expand moves the status from EXPANDED to
            // SAVING.
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler != null) {
                try {
                    fileHandler.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                    // Returning here skips the shared failure path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on invalid input or after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_NAME, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name with the optional filename and playlist id; extras that are
     * null are left out, so receivers must allow for them being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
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

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio470919_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio470919_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here so it exists before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left running when the service is destroyed; any other loader work
        // and a running or pending expansion are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileHandler != null
                    && (fileHandler.isLoading() || fileHandler.isSaving())) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Each request persists its own starting status before any work, so status readers see
            // it at once.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist list = loadPlaylist(filename, maxAgeMillisecs);

                // A cancel from onStartCommand, a cancelled loader, or a cancelled expander left
                // on this instance from an earlier expand all turn the result into
                // CANCELLED_LOADING.
                if (!cancelled
                        && (fileHandler == null || !fileHandler.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (list != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The audio service is told before currentPlaylist is replaced and before
                        // receivers get the broadcast.
                        AudioService.onPlaylistLoaded(list);
                        currentPlaylist = list;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, list.id);
                        broadcastManager.sendBroadcast(intent2);
                    } else {
                        // The status sent here says why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }

                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist list = currentPlaylist;
                Playlist newList = null;

                if (list != null) {
                    String playlistId = list.id;
                    // Each resource id defaults to 0; Resources.getStringArray throws for an id
                    // that does not exist, so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename disables saving even when the flag is set.
                    boolean saveAfterExpanding = filename != null && !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before building so a cancel that arrived while the request was
                    // queued skips the expansion.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.id);
                        return;
                    }
                    else if (list != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts with the current playlist's id and title, and
                            // the metadata below is copied across so the expanded playlist keeps
                            // it.
                            expander = new Playlist.PlaylistExpander(list.id,
                                    list.title);
                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descs = resources
                                        .getStringArray(descsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                expander.description = list.description;
                                expander.author = list.author;
                                expander.category = list.category;
                                expander.artwork = list.artwork;
                                // The four arrays are passed in the same order to expand, which
                                // builds the new playlist from them.
                                newList = expander.expand(files, titles, descs,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Checked again after building because a cancel can arrive on the main thread
                    // while the expansion runs; the built playlist is then dropped.
                    if (cancelled || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Repeat and shuffle settings are carried over from the old playlist
                        // before listeners see the new one.
                        newList.repeatMode = list.repeatMode;
                        newList.shuffleMode = list.shuffleMode;
                        AudioService.onPlaylistExpanded(newList);
                        if (newList != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newList;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, newList.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // The save runs after the expanded broadcast, so receivers learn of the
                        // new playlist before the status moves on to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newList, filename);
                        }
                        return;
                    }

                    // Reached when building produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached when there is no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent runs requests in order and
            // would reach a cancel only after the work it is meant to stop.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (fileHandler != null)
                {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stops the service; onDestroy then cancels any loader or expander still running.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still queued for onHandleIntent, which has no branch
        // for CANCEL and so does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
