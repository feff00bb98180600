/*
 * Runs playlist loading, expansion and saving on the single worker thread of an IntentService, and
 * reports each outcome through local broadcasts and a status string kept in private shared
 * preferences. onHandleIntent dispatches on the intent action. LOAD reads a file through
 * Playlist.PlaylistLoader and may reject it as stale; EXPAND rebuilds the current playlist from
 * four string-array resources with Playlist.PlaylistExpander; SAVE writes the current playlist
 * back to a file. The static currentPlaylist holds the result of the last successful load or
 * expand, and EXPAND and SAVE work on it. CANCEL is acted on in onStartCommand, so it can flag the
 * loader and expander while the worker is still busy.
 */
package com.bramemex.rhomairamamp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470824_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.action.CANCEL";
    private static final String BCAST_ACTION_PLAYLIST_LOADED = "com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_ACTION_PLAYLIST_NOT_LOADED = "com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_ACTION_PLAYLIST_EXPANDED = "com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_ACTION_PLAYLIST_SAVED = "com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ACTION_ERROR = "com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS";
    private static final String SHARED_PREFS_NAME = "com.bramemex.rhomairamamp3.Audio470824.PlaylistManager";
    private static final String SP_STATUS = "STATUS";
    /**
     * Written by the worker thread and read on the main thread in onDestroy, hence volatile;
     * setStatus keeps it in step with the persisted copy that the static queries read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced at the start of each load or save so that onStartCommand and onDestroy can mark the
     * operation in progress as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set only by onStartCommand; load and expand check it after their slow step, so a cancel
     * arriving mid-operation replaces the success broadcast with an error broadcast.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent is delivered, so
     * every broadcast helper can rely on it.
     */
    private LocalBroadcastManager bm;
    /**
     * Static so it outlives a service instance: other code can seed it through setCurrentPlaylist,
     * and EXPAND and SAVE read it instead of taking a playlist in the intent.
     */
    private static Playlist currentPlaylist = null;

    public Audio470824_PlaylistManager() {
        super("Audio470824_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist in a background thread
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // The explicit component plus the action lets onHandleIntent dispatch on ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio470824_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent lacking this
        // extra gets a one-day limit instead, from the default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Returns the playlist only when the load succeeded and is fresh enough. A cancelled load
        // returns null without touching the status. Every other failure also returns null and
        // leaves its reason in status (NOT_FOUND, ERROR_LOADING or STALE) for the caller's
        // NOT_LOADED broadcast.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            // The time is taken before loading so that a slow read does not inflate the computed
            // age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled load returns null and leaves the status unchanged; a failed one sets
            // ERROR_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long lastModifiedMilliSecs = (now - playlistLoader.timestamp);
            // Example: with maxAge 86,400,000 (one day) and a loader timestamp 90,000,000 ms
            // before now, the age exceeds the limit and the result is STALE. A timestamp later
            // than now gives a negative age, which also counts as stale.
            if (maxAgeMilliSecs > 0L && (lastModifiedMilliSecs < 0L || lastModifiedMilliSecs > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the value stored by setStatus, so any component with a context can query it without
     * binding to the service; before anything has been stored the answer is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences spStatus = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (spStatus != null && spStatus.contains(SP_STATUS)) {
            status = PlaylistStatus.valueOf(spStatus.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast action constant here starts with this string, so a receiver can
     * test an action's prefix to know it came from this service; the extra keys use a shorter
     * prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Missing input and write failures both report ERROR_SAVING with an error broadcast carrying
     * the filename; success reports SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in playlistLoader so the cancellation paths can reach it; onDestroy leaves it
        // alone while status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent in = new Intent();
            in.setAction(BCAST_ACTION_PLAYLIST_SAVED);
            in.addCategory(Intent.CATEGORY_DEFAULT);
            in.putExtra(EXTRA_FILENAME, filename);
            bm.sendBroadcast(in);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so getStatus callers see the new value before any broadcast
     * sent afterwards arrives.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences spStatus = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (spStatus == null) {
            return;
        }
        SharedPreferences.Editor editor = spStatus.edit();
        if (editor == null) {
            return;
        }
        editor.putString(SP_STATUS, status.name());
        editor.commit();
    }

    /**
     * Attaches the status name at the time of the call so receivers can tell which operation
     * failed and how; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent in = new Intent();
        in.setAction(BCAST_ACTION_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            in.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        bm.sendBroadcast(in);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may be
        // followed by a save in the same request.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed; only a loading or
        // saving loader under another status, and the expander below, are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is done when the system delivers a null intent.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // Any cancel signal wins over the load's own result, so a playlist that finished
            // loading after a cancel is discarded and currentPlaylist keeps its old value.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                // Playlist load cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {
                // Playlist not loaded
                Intent in = new Intent();
                in.setAction(BCAST_ACTION_PLAYLIST_NOT_LOADED);
                in.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason loadPlaylist left in status, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                in.putExtra(EXTRA_STATUS, status.name());
                in.putExtra(EXTRA_FILENAME, filename);
                bm.sendBroadcast(in);
            } else if (playlist != null) {
                Intent in = new Intent();
                in.setAction(BCAST_ACTION_PLAYLIST_LOADED);
                in.addCategory(Intent.CATEGORY_DEFAULT);
                // The player is handed the new playlist and currentPlaylist is replaced before
                // PLAYLIST_LOADED is broadcast with its id.
                AudioService.onPlaylistLoaded(playlist);
                currentPlaylist = playlist;
                in.putExtra(EXTRA_FILENAME, filename);
                in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                bm.sendBroadcast(in);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the current playlist; without one it fails at once with
            // ERROR_EXPANDING and an error broadcast.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;
            // Each of the four IDs must name a string-array resource for getStringArray to
            // succeed; 0 is the value used when an extra is absent.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null or empty filename turns off the save.
            final boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist newPlaylist = null;
            if (cancelled) {
                // Playlist expand cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The expander copies the source playlist's metadata, so the rebuilt
                        // playlist differs only in its tracks; repeat and shuffle modes are copied
                        // after build.
                        playlistExpander.description = playlist.description;
                        playlistExpander.author = playlist.author;
                        playlistExpander.category = playlist.category;
                        playlistExpander.artwork = playlist.artwork;
                        newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked again after the expansion, which may take time, so a cancel during it
            // discards the result and keeps the old playlist.
            if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                // Playlist expand cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                newPlaylist.repeatMode = playlist.repeatMode;
                newPlaylist.shuffleMode = playlist.shuffleMode;
                AudioService.onPlaylistExpanded(newPlaylist);
            } else {
                // Error expanding the playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, playlistId);
                return;
            }
            if (newPlaylist != null) {
                Intent in = new Intent();
                in.setAction(BCAST_ACTION_PLAYLIST_EXPANDED);
                in.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on success, so a failed or cancelled expand
                // leaves the old playlist for a later SAVE.
                currentPlaylist = newPlaylist;
                in.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                bm.sendBroadcast(in);
            }
            // The save runs after the EXPANDED broadcast, so receivers see the expanded playlist
            // before PLAYLIST_SAVED or a save error.
            if (saveAfterExpanding) {
                savePlaylist(newPlaylist, filename);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Writes whatever currentPlaylist holds when this intent is handled, so a LOAD or
            // EXPAND queued before it decides what is saved.
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued for the worker, so a CANCEL
        // reaches a running load or expand at once rather than after it ends.
        final String action = intent != null ? intent.getAction() : null;
        if (intent != null) {
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks for the service to be destroyed; onDestroy then cancels any
                // pending or running expander again.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
