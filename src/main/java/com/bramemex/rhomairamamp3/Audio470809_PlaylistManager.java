/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences entry, so static helpers can read progress
 * from any ContextWrapper. A load reads a file through a PlaylistLoader and checks its age. An
 * expand builds a new playlist from the current one plus four string-array resources, and can save
 * it afterwards. A save writes the current playlist, and a cancel intent, handled on the main
 * thread in onStartCommand, flags the worker and the active loader or expander.
 */
package com.bramemex.rhomairamamp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.bramemex.rhomairamamp3.Playlist.PlaylistExpander;
import com.bramemex.rhomairamamp3.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470809_PlaylistManager extends IntentService {
    /**
     * Static so the last loaded or expanded playlist outlives this service instance, which
     * IntentService stops once its queue is empty; the expand and save actions read it as their
     * source.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value last written by setStatus; broadcastError and the not-loaded broadcast
     * read this field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress. savePlaylist also replaces playlistFile,
     * so a cancel may reach a save's loader.
     */
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, by a cancel intent, so every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio470809_PlaylistManager() {
        super("Audio470809_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the file loads however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio470809_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale or unreadable, setting NOT_FOUND, STALE or
     * ERROR_LOADING. A failure without an exception also sets ERROR_LOADING. If the open is
     * cancelled, the status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus nextStatus = null;

        // Stored in the field before load starts so a cancel on the main thread can mark this
        // loader CANCELLED mid-load.
        playlistFile = new PlaylistLoader();
        if (playlistFile == null)
            return playlist;

        // FileNotFoundException extends IOException, so its catch must come first to map a missing
        // file to NOT_FOUND rather than ERROR_LOADING.
        try {
            //try to open/load the file
            long now = System.currentTimeMillis();
            // now is taken before load, so time spent loading does not count toward the file's
            // age.
            playlistFile.load(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                //check age
                long age = now - playlistFile.timestamp;
                // A maxAge of zero or less accepts any age; otherwise the timestamp must not lie
                // in the future and be at most maxAge old. With maxAge 86400000, a file 7200000 ms
                // old is FRESH, one 90000000 ms old is STALE, and a timestamp ahead of the clock
                // gives a negative age and is STALE too.
                if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else {
                    nextStatus = PlaylistStatus.STALE;
                }
            }
            else if (playlistFile.hasFailed()) {
                nextStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        catch (FileNotFoundException e) {
            nextStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) { e.printStackTrace(); nextStatus = PlaylistStatus.ERROR_LOADING; }

        if (nextStatus != null) {
            setStatus(nextStatus);
        }

        return playlist;
    }

    /**
     * With no STATUS key it returns UNKNOWN. The preferences file persists, so after the process
     * dies mid-task the stored value can still read LOADING or SAVING; a stored name matching no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.bramemex.rhomairamamp3.Audio470809.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return "com.bramemex.rhomairamamp3.Audio470809" + "." + "PlaylistManager" + ".";
    }
    /**
     * Gives "com.bramemex.rhomairamamp3.Audio470809.PlaylistManager.", so ACTION_LOAD is that prefix
     * followed by "action.LOAD".
     */
    static final String ACTION_PREFIX = Audio470809_PlaylistManager.getActionPrefix();
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Yields, for example,
     * "com.bramemex.rhomairamamp3.Audio470809.PlaylistManager.broadcast.ERROR" for
     * BROADCAST_ACTION_ERROR; receivers must register for these exact strings.
     */
    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast" + ".";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Extras use a different prefix, without "Audio470809". EXTRA_FILENAME is
     * "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", so senders must use these
     * constants.
     */
    static final String EXTRA_PREFIX = "com.bramemex.rhomairamamp3" + "." + "PlaylistManager" + ".";

    static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME  = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID  = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * These four carry string-array resource ids read only by the expand action; an absent extra
     * gives id 0.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns the playlist set by the last successful load or expand, or by setCurrentPlaylist;
     * null before any of them.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously, so a getStatus call right after sees the new value; if prefs or
     * the editor is null, only the field changes.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        SharedPreferences prefs = getSharedPreferences("com.bramemex.rhomairamamp3.Audio470809.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", stat.name());
                editor.commit();
            }
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Callers set status first, so EXTRA_STATUS names the cause, such as ERROR_LOADING or
     * CANCELLED_EXPANDING. A null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so a cancel takes effect at once instead of waiting behind queued work.
        if (intent != null) {
            //flag that we were cancelled and should not set a new playlist
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                //cancel the file loading (if active)
                if (playlistFile != null) {
                    playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                //cancel the file expanding (if active)
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf with no start id stops the service regardless of other start requests,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, but onHandleIntent has no branch for
        // ACTION_CANCEL, so nothing happens to it there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. Only a load that is under way is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            //cancel the file loading (if active)
            if (playlistFile != null) {
                if (playlistFile.isLoading() || playlistFile.isSaving()) {
                    playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        //cancel the file expanding (if active)
        if (playlistExpander != null) {
            // Unlike the loader, a pending or running expander is cancelled even while the status
            // is SAVING.
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one queued intent at a time, so load, expand
        // and save never overlap within this instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, one day; createLoadIntent always
                // sends 0, which disables it.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked in order: the service-wide cancel flag, the loader's own state, then
                    // an expander left from an earlier expand, since this branch never assigns
                    // playlistExpander. Any of them reports CANCELLED_LOADING even when a playlist
                    // was read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if ((playlistFile != null) && playlistFile.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService gets the playlist before currentPlaylist changes and
                            // before the broadcast, so a receiver reacting to the broadcast
                            // already sees the new currentPlaylist.
                            AudioService.onPlaylistLoaded(playlist);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as NOT_FOUND or STALE, so
                        // receivers can tell a missing file from an outdated one.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // An absent or empty filename skips loading; broadcastError then leaves out
                    // the filename extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                      broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // With no current playlist the branch ends in ERROR_EXPANDING with neither
                // filename nor id in the error broadcast.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    Playlist playlist = null;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Here the filename is only a save target, never a source.
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename means no save.
                    final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before reading resources so an earlier cancel skips the work; the
                    // return leaves the status at CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the source's id and title, plus the
                            // description, author, category and artwork copied below.
                            playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                            if (playlistExpander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.category = sourcePlaylist.category;
                                playlistExpander.artwork = sourcePlaylist.artwork;

                                // build yields the new playlist; its repeat and shuffle modes are
                                // copied from the source only after it is known to be non-null.
                                playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked again after expanding, since a cancel can arrive on the main thread
                    // while expand runs; a cancelled expander discards the built playlist.
                    if (this.cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        playlist.repeatMode = sourcePlaylist.repeatMode;
                        playlist.shuffleMode = sourcePlaylist.shuffleMode;
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the expanded broadcast on this same worker thread, so
                        // the status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING, with its
                        // own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set even when savePlaylist then rejects a null current playlist or empty
                // filename, which moves the status straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * A null playlist, an empty filename or an IOException from save leaves saved false, so the
     * status ends at ERROR_SAVING with an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is rebuilt around the playlist and stored in the shared field, replacing
            // any loader from an earlier load.
            playlistFile = new PlaylistLoader(playlist);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                saved = true;

                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e) { e.printStackTrace(); }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
