/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Load reads a file through
 * Playlist.PlaylistLoader and can reject it by age. Expand rebuilds the current playlist from four
 * string-array resources with Playlist.PlaylistExpander, then can save the result. Save writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can read it through readStatus, while the result itself lives
 * in the static currentPlaylist.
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
 * a service on a separate handler thread. Use startService(intent) to add new requests. The
 * IntentService will handle each Intent itself.
 */
public class Audio470854_PlaylistManager extends IntentService {
    /**
     * Request actions; they and the broadcast actions below all begin with the string that
     * getActionPrefix returns.
     */
    private static final String ACTION_LOAD = "com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so matching on getActionPrefix finds
     * actions but not extras.
     */
    private static final String EXTRA_FILENAME = "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is persisted under this preferences file and key so that readStatus can see it
     * without reaching the service instance.
     */
    private static final String PREFS_NAME = "com.bramemex.rhomairamamp3.Audio470854.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 86400000 ms is 24 hours; it applies only when a load intent has no max-age extra, and
     * createLoadIntent always puts 0.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance and is shared with
     * getCurrentPlaylist, setCurrentPlaylist and the expand step.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields, and volatile, so that onStartCommand and onDestroy on the main thread can
     * flag the loader or expander used by the running request.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by ACTION_CANCEL; a new service instance starts with false.
     */
    private volatile boolean cancelled;

    public Audio470854_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio470854_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request is handled, so every broadcast in this class has a
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A busy loader is flagged cancelled, except while status is SAVING, so a save in progress
        // is not flagged.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued; when it reaches onHandleIntent, its branch there does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent see createXXXIntent in this class
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A positive age turns on the staleness check in loadPlaylist; zero or a negative
                // value turns it off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Tested before the null result, because a cancelled load returns null without
                    // setting a status and would otherwise be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService is told first and the static field is set before
                            // sendBroadcast, so a receiver of PLAYLIST_LOADED can read the new
                            // playlist through getCurrentPlaylist.
                            AudioService.onPlaylistLoaded(playlist);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Status here was set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING,
                        // which lets receivers tell why no playlist came back.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the whole expand works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Audio470854_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // All four resource ids must be supplied; a missing one stays 0 and is passed
                    // to getStringArray as is.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename disables saving.
                    boolean doSave = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist;
                    // Checked before any resources are read, so a cancel that arrives first skips
                    // the expand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist == null)
                        newPlaylist = null;
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander keeps the old id and title; description, author,
                            // category and artwork are copied over before expand runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files_array = resources.getStringArray(filesResId);
                                String[] audio1titles = resources.getStringArray(titlesResId);
                                String[] audio1descriptions = resources.getStringArray(descriptionsResId);
                                String[] audio1trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.artwork = currentPlaylist.artwork;
                                newPlaylist = expander.expand(files_array, audio1titles, audio1descriptions, audio1trackTypes).build();
                            } else
                                newPlaylist = null;
                        } else
                            newPlaylist = null;
                    }
                    // Checked again after the build, because onStartCommand can cancel the
                    // expander while expand is running.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Repeat and shuffle modes are not part of the expand input, so they are
                        // carried over from the old playlist.
                        newPlaylist.repeatMode = currentPlaylist.repeatMode;
                        newPlaylist.shuffleMode = currentPlaylist.shuffleMode;
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio470854_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                        if (doSave)
                            savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing to expand from: the error broadcast carries only the status
                    // ERROR_EXPANDING.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist is now; a null playlist or an empty filename
                // ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the result is FRESH; every other outcome returns null, with a
     * status set, unless the loader reports a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        PlaylistStatus newStatus = null;
        // Replaces any earlier loader, so a cancel always targets this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is read before loading, so the time spent reading the file is not counted
                // as age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A stop returns without setting a status. The caller tells a stop apart from an error
                // through loader.isCancelled().
                if (loader.isCancelled()) return null;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // with a positive max age, playlists that are too old or dated in the future are stale
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } catch (FileNotFoundException ex) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from a catch, where newStatus was set to NOT_FOUND or ERROR_LOADING.
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Ends with SAVED and PLAYLIST_SAVED when the write succeeds, or with ERROR_SAVING and an
     * error broadcast otherwise.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean success = true;

        if (pl == null || filename == null || "".equals(filename))
            success = false;
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader now wraps the playlist to save, and with status SAVING onDestroy leaves
            // it unflagged.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) return;
            try {
                loader.save(this, filename);
            } catch (IOException e) {
                success = false;
                e.printStackTrace();
            }
        }

        if (success) {
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates memory and preferences together; commit writes synchronously, so readStatus sees the
     * new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status with the filename and playlist id, each added only when non-null,
     * so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Creates an intent to trigger this service to load a Playlist from disk
     *
     * @param filename the filename of playlist to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 switches off the staleness check, so loads started through this intent accept
        // a playlist file of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio470854_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so it works from any context whether or not the service is
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * True only for EXPANDING as last persisted by setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = Audio470854_PlaylistManager.readStatus(context);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever saved; otherwise the stored name is turned back into
     * the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS))
            currentStatus = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return currentStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the static playlist that the next expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return "com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.";
    }
}
