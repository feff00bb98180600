/*
 * Runs playlist work on the IntentService worker thread and handles four intent actions: LOAD,
 * EXPAND, SAVE and CANCEL. LOAD reads a saved playlist through a PlaylistLoader, EXPAND builds a
 * fuller playlist from string-array resources with a PlaylistExpander, and SAVE writes a playlist
 * back through a loader. Each step writes a PlaylistStatus to shared preferences, where the static
 * is* helpers read it, and reports its outcome to AudioService and as local broadcasts. The static
 * loadedPlaylist carries the result of LOAD or EXPAND to later EXPAND and SAVE requests, so one of
 * those, or setLoadedPlaylist, must run first. CANCEL is handled at once on the main thread by
 * setting flags that the worker checks after each step.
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

public class Audio470922_PlaylistManager
    extends IntentService
{

    /**
     * Serves both as the shared-preferences file name and as the prefix of every action and
     * broadcast name.
     */
    private static String ACTION_PREFIX = "com.bramemex.rhomairamamp3.Audio470922.PlaylistManager";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;

    /**
     * Set on the main thread by a CANCEL intent and read by the worker after loading or expanding;
     * this class never resets it to false.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Replaced by every load and every save, so cancelling affects only the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Assigned only by EXPAND; null until the first expansion in this instance.
     */
    private volatile Playlist.PlaylistExpander expander;


    public Audio470922_PlaylistManager()
    {
        super("Audio470922_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }


    /**
     * Returns UNKNOWN when the key is absent; a stored name that matches no enum constant makes
     * valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }


    /**
     * Stores the status in memory and persists it so that other components can query it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is already stored when the broadcast
                // that follows is sent.
                editor.commit();
            }
        }
    }


    /**
     * Every failure uses the same ERROR action, so receivers tell the cases apart by the STATUS
     * extra, which holds the status current at the time of sending.
     */
    private void broadcastError(String saveFileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS", status.name());

        if (saveFileName != null)
        {
            intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", saveFileName);
        }

        if (playlistId != null)
        {
            intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }


    /**
     * Counts EXPANDING as loading too, and isSaving below also counts it, because an expansion may
     * end with a save.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Adds the trailing dot so callers can append names such as "action.LOAD" directly.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX + ".";
    }


    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }


    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }


    /**
     * A maximum age of 0 turns the staleness check in loadPlaylist off, whereas an intent without
     * this extra gets 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String saveFileName)
    {
        Intent intent = new Intent(ACTION_PREFIX + ".action.LOAD", null, context, Audio470922_PlaylistManager.class);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", saveFileName);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A loader is not cancelled while the status is SAVING, so destroying the service does not
        // cut short a save that is in progress.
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


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            // CANCEL is acted on here because onStartCommand runs on the main thread at once,
            // while onHandleIntent would queue it behind the running task. The intent is still
            // passed to super and queued, where onHandleIntent ignores it.
            if ((ACTION_PREFIX + ".action.CANCEL").equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ((ACTION_PREFIX + ".action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String saveFileName = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME");
                // Without the extra, a playlist older than 24 hours is treated as stale.
                final long maxAgeMillis = intent.getLongExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // An empty or missing file name fails immediately with ERROR_LOADING, before any
                // loader is created.
                if (saveFileName == null || "".equals(saveFileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(saveFileName, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(saveFileName, maxAgeMillis);

                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING even though loadPlaylist returned null.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(saveFileName, null);
                    return;
                }
                else if (newPlaylist == null)
                {
                    // A null result sends PLAYLIST_NOT_LOADED, not ERROR, and its STATUS extra is
                    // the status loadPlaylist left behind, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, which tells receivers why.
                    Intent nfIntent = new Intent();
                    nfIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                    nfIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    nfIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS", status.name());
                    nfIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", saveFileName);
                    broadcaster.sendBroadcast(nfIntent);
                    return;
                }

                if (newPlaylist != null)
                {
                    // AudioService is notified only after a successful load that was not cancelled.
                    AudioService.onPlaylistLoaded(newPlaylist);

                    Intent plIntent = new Intent();
                    plIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
                    plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadedPlaylist is replaced only here, after AudioService has been notified.
                    loadedPlaylist = newPlaylist;
                    plIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", saveFileName);
                    plIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcaster.sendBroadcast(plIntent);
                }
            }
            else if ((ACTION_PREFIX + ".action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The seed is the playlist left by an earlier LOAD or EXPAND, or one given through
                // setLoadedPlaylist.
                final Playlist unexpandedPlaylist = loadedPlaylist;

                if (unexpandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist newPlaylist = null;

                final String pid = unexpandedPlaylist.id;

                // Each id names a string-array resource; the four arrays are passed to expand
                // together, and an absent extra yields id 0.
                final int filesResId = intent.getIntExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId = intent.getIntExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveFileName = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME");
                // A null or empty file name means no save after expanding.
                final boolean saveAfterExpanding = saveFileName != null && !"".equals(saveFileName) && intent.getBooleanExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Checked before the resources are read, so a CANCEL that arrived earlier skips
                // the whole expansion.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                }
                else if (unexpandedPlaylist != null)
                {
                    Resources res = getResources();

                    if (res != null)
                    {
                        // The expander takes the seed's id and title, and the lines below copy its
                        // other metadata, so the expanded playlist keeps the seed's identity.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);

                            expander.description = unexpandedPlaylist.description;
                            expander.author = unexpandedPlaylist.author;
                            expander.category = unexpandedPlaylist.category;
                            expander.artwork = unexpandedPlaylist.artwork;

                            newPlaylist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }

                // Checked again because a cancel may arrive while expand runs; pid was taken from
                // the seed beforehand so both failure broadcasts can name the playlist.
                if (cancelled || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                    return;
                }
                else if (newPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                    return;
                }

                // AudioService receives the expanded playlist, with the modes of the seed.
                setStatus(PlaylistStatus.EXPANDED);
                newPlaylist.repeatMode = unexpandedPlaylist.repeatMode;
                newPlaylist.shuffleMode = unexpandedPlaylist.shuffleMode;
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null)
                {
                    Intent plIntent = new Intent();
                    plIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                    plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the seed, so a later SAVE writes the expanded
                    // version.
                    loadedPlaylist = newPlaylist;
                    plIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcaster.sendBroadcast(plIntent);
                }

                // The save runs after the EXPANDED broadcast, so the status then moves on to
                // SAVING and ends as SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                {
                    savePlaylist(newPlaylist, saveFileName);
                }
            }
            else if ((ACTION_PREFIX + ".action.SAVE").equals(action))
            {
                // Saves whatever loadedPlaylist holds; a null playlist or an empty file name ends
                // in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                String saveFileName = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME");

                savePlaylist(loadedPlaylist, saveFileName);
            }
            else if ((ACTION_PREFIX + ".action.CANCEL").equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    /**
     * Returns the playlist only when loading succeeds and the playlist is young enough. Every
     * other path returns null and sets a status: ERROR_LOADING, STALE, NOT_FOUND or, for
     * IOException, ERROR_LOADING. A cancelled load leaves LOADING, and onHandleIntent then reports
     * it as cancelled.
     */
    private Playlist loadPlaylist(String saveFileName, long maxAgeMillis)
    {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();

                loader.load(this, saveFileName);

                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (!loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                    return null;
                }

                final long plTimestamp = loader.timestamp;
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                // plAge is 90000000, which exceeds the limit and gives STALE. A timestamp later
                // than now gives a negative age, which is also treated as stale.
                final long plAge = now - plTimestamp;

                // A non-positive maximum age disables the staleness check.
                if (maxAgeMillis > 0L && (plAge < 0L || plAge > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is set only after the playlist is built from the loaded data.
                newPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }


    /**
     * error starts true and only a save that finishes clears it, so a null playlist, an empty file
     * name or an IOException all end in ERROR_SAVING and an ERROR broadcast carrying the file
     * name.
     */
    private void savePlaylist(Playlist playlist, String saveFileName)
    {
        boolean error = true;

        if (playlist != null && saveFileName != null && !"".equals(saveFileName))
        {
            setStatus(PlaylistStatus.SAVING);

            // The saving loader replaces the field, so onDestroy and CANCEL see this loader, and
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, saveFileName);
                    error = false;

                    // SAVED is written before PLAYLIST_SAVED is sent, so a receiver that calls
                    // isSaving no longer sees SAVING.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", saveFileName);
                    broadcaster.sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
        }
    }

}
