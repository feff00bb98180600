/*
 * Runs playlist loading, expansion and saving as queued jobs on a background worker thread, and
 * reports each result to the app through local broadcasts whose actions begin with ACTION_PREFIX.
 * onHandleIntent picks a job by the intent action. A load goes through load(), an expand builds a
 * new playlist from four string-array resources and the static currentPlaylist, and a save goes
 * through save(). Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so static helpers such as readStatus and isExpanding can report progress to other
 * components. A cancel is handled in onStartCommand on the main thread, and the worker sees it
 * through volatile fields.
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
 * As an IntentService it queues incoming intents and handles them one at a time on a single worker
 * thread, so within one instance load, expand and save never overlap.
 */
public class Audio486503_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.bramemex.rhomairamamp3.Audio486503.PlaylistManager.";
    /**
     * Extra keys use a different prefix from actions and broadcasts (it lacks the Audio486503
     * segment), so receivers must build extra keys from this prefix, not from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.bramemex.rhomairamamp3.PlaylistManager.extra.";
    /**
     * Name of the private shared preferences file whose "STATUS" key mirrors the status field.
     */
    private static final String PREFERENCES = "com.bramemex.rhomairamamp3.Audio486503.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; expansion reads it, and a successful load or
     * expansion replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the worker thread and read or changed from onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN in each new instance, while the shared preferences copy keeps the last
     * status written by any instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio486503_PlaylistManager() {
        super("Audio486503_PlaylistManager");
    }

    /// Creates an Intent to load a new playlist from a file.
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so it always reaches this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio486503_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // A max age of 0 turns off the staleness check in load, so the file is accepted however
        // old its data is.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    // Loads the playlist from the specified filename returning the resulting Playlist
    // If the loaded data is older than maxAgeMillis milliseconds the status is set to STALE and null is returned
    private Playlist load(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loader.load runs, so the time spent loading does not add to the
                // measured age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = (nowMillis - loader.timestamp);

                    // A maxAgeMillis of zero or less skips the age check. Otherwise a negative
                    // age, where the timestamp lies after nowMillis, counts as stale. With a one-day
                    // limit of 86,400,000 ms, data loaded two hours earlier (age 7,200,000) is
                    // accepted.
                    if ((maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Returns the current status of the playlist manager taken from shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // Gets the prefix of the actions and broadcasts of this service.
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Sets the Playlist for the current audio.
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    // Saves the playlist to the specified filename
    // If the filename is empty or an I/O exception is thrown an error is broadcast
    private void save(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so onStartCommand can mark it cancelled; onDestroy leaves
            // it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Notify clients that the save has finished.
                Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both for bad arguments and after a caught IOException; the error broadcast
        // carries the filename but no playlist ID.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Sets the status of the playlist manager in this execution and writes it to
    // shared preferences.
    private void setStatus(PlaylistStatus value) {
        // The field is set first because broadcastError and the load broadcasts read it to fill
        // their STATUS extra.
        status = value;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call in the same process sees the
                // new value once setStatus returns.
                editor.commit();
            }
        }
    }

    // Broadcasts the current error status of the playlist manager
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field, so callers must call setStatus with the error status before
        // broadcasting.
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) { intent.putExtra(EXTRA_PREFIX + "FILENAME", filename); }
        if (playlistId != null) { intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId); }
        broadcastManager.sendBroadcast(intent);
    }

    // Gets the current audio Playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Gets whether the currently executing playlist manager is expanding
    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

    // Gets whether the currently executing playlist manager is loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Gets whether the currently executing playlist manager is saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override public void onCreate() {
        super.onCreate();
        // save and the broadcasts rely on this manager, so they work only after onCreate, which
        // always holds for onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // An unfinished load is marked cancelled when the service is torn down, unless the status
        // is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // Handles the intent to perform the specified action
    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // The one-day default of 86,400,000 ms applies only when the extra is missing;
            // createLoadIntent always supplies 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = load(filename, maxAgeMillis);

            // Cancellation is checked only after load returns, and any of three flags counts; an
            // expander left by an earlier expansion in this instance is included.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {
                // Notify clients that no playlist was available.
                Intent fileIntent = new Intent();
                fileIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // This holds whatever load left: STALE, NOT_FOUND or ERROR_LOADING.
                fileIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                fileIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                broadcastManager.sendBroadcast(fileIntent);
            } else if (playlist != null) {
                // Notify clients that a playlist is available.
                Intent fileIntent = new Intent();
                fileIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // AudioService is told about the new playlist before currentPlaylist changes and
                // before the broadcast goes out.
                AudioService.onPlaylistLoaded(playlist);
                currentPlaylist = playlist;
                fileIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                fileIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(fileIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static playlist is copied into a local, so a setCurrentPlaylist call during
            // expansion does not change the source partway through.
            Playlist source = currentPlaylist;

            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = source.id;
            // Each ID must name a string-array resource; the four arrays are passed to expand
            // together.
            int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // A missing (null) or empty filename turns saving off.
            boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
            Playlist playlist;

            // Checked before reading resources, so a cancel that arrived earlier skips the
            // expansion work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else if (source == null) {
                playlist = null;
            } else {
                Resources resources = getResources();

                if (resources == null) {
                    playlist = null;
                } else {
                    expander = new Playlist.PlaylistExpander(source.id, source.title);

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Copy additional properties from the current playlist.
                        expander.description = source.description;
                        expander.author = source.author;
                        expander.category = source.category;
                        expander.artwork = source.artwork;

                        // Expand the playlist tracks.
                        playlist = expander.expand(files, titles, descriptions, trackTypes)
                                .build();
                    } else {
                        playlist = null;
                    }
                }
            }

            // Checked again because a cancel can arrive while expand and build are running; a
            // cancelled result is discarded and not published.
            if (cancelled || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // The expander received only the ID, title and four copied properties, so repeat and
            // shuffle modes are copied over here.
            setStatus(PlaylistStatus.EXPANDED);
            playlist.repeatMode = source.repeatMode;
            playlist.shuffleMode = source.shuffleMode;
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null) {
                // Notify clients that the playlist has been expanded.
                Intent fileIntent = new Intent();
                fileIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                fileIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(fileIntent);
            }

            // Runs after the expanded broadcast; save then overwrites the EXPANDED status with
            // SAVING and SAVED, or with ERROR_SAVING.
            if (saveAfterExpanding) {
                save(playlist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // Saves whatever the static currentPlaylist holds at this moment, which may be the
            // result of an earlier load or expansion.
            save(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    // Handles onStartCommand intents
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the queue, so a cancel
        // reaches the job that is running now instead of waiting behind it. stopSelf then ends the
        // service, and onDestroy cancels again.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still queued through super, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
