/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and, if it is fresh enough, makes it the process-wide current playlist.
 * Expand and save both work on that current playlist, so they only succeed after a load, an expand
 * or setCurrentPlaylist has set it. Every step records its PlaylistStatus in a field and in shared
 * preferences, and the static is* helpers read that back. A cancel request is caught in
 * onStartCommand and sets flags that the worker checks between steps.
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

public class Audio470837_PlaylistManager extends IntentService
{
    /**
     * Extra keys used both in request intents and in the broadcasts sent back to receivers.
     */
    static final class PlaylistManagerKeys
    {
        public static final String EXTRA_PLAYLIST_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID";
        public static final String EXTRA_FILES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID";
        public static final String EXTRA_TITLES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID";
        public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String EXTRA_FILENAME = "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME";
        public static final String EXTRA_STATUS = "com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS";
        public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String EXTRA_MAX_AGE_MILLISECS = "com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private PlaylistManagerKeys() {}
    }
    
    /**
     * Actions of the local broadcasts; each is the action prefix plus a suffix, so receivers must
     * register for these exact strings.
     */
    public static final class PlaylistBroadcasts
    {
        public static final String PLAYLIST_NOT_LOADED = Audio470837_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_LOADED = Audio470837_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_SAVED = Audio470837_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        public static final String PLAYLIST_EXPANDED = Audio470837_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        public static final String ERROR = Audio470837_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
        private PlaylistBroadcasts() {};
    }
    
    /**
     * Request actions; onHandleIntent and onStartCommand match them with equals, so an intent with
     * any other action does nothing.
     */
    private static final class PlaylistManagerActions
    {
        public static final String LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
        public static final String SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
        public static final String EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
        public static final String CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL";
        
        private PlaylistManagerActions() {};
    }
    
    private static final class PlaylistManagerPreferences
    {
        /**
         * Preference file holding the last status; readStatus reads it from any ContextWrapper in
         * the app.
         */
        public static final String NAME = "com.bramemex.rhomairamamp3.Audio470837.PlaylistManager";
        public static final String STATUS = "STATUS";
        
        private PlaylistManagerPreferences() {}
    }
    
    public Audio470837_PlaylistManager()
    {
        // The name labels the IntentService worker thread.
        super("Audio470837_PlaylistManager");
    }
    
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the load or save in progress, replaced on each one so that a cancel reaches the
     * current loader.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Expander of the last expand request, kept so that onStartCommand and onDestroy can cancel
     * it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the status that setStatus also persists; broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance and is shared by every request in the process;
     * a successful load or expand sets it.
     */
    private static Playlist currentPlaylist;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast goes through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A save in progress is not interrupted; any other loader that is still loading or saving
        // is marked cancelled.
        if( this.status != PlaylistStatus.SAVING )
        {
            if( this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving()) )
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        // A pending or running expansion is cancelled even while a save is in progress.
        if( this.expander != null && (this.expander.isPending() || this.expander.isRunning()) )
            this.expander.cancel();
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if( intent == null )
            return;
        
        final String action = intent.getAction();
        
        if( PlaylistManagerActions.LOAD_PLAYLIST.equals(action) )
        {
            this.setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(PlaylistManagerKeys.EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMillis = intent.getLongExtra(PlaylistManagerKeys.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
            Playlist playlist = null;
            // A null or empty filename fails at once with ERROR_LOADING, and no load is attempted.
            if( filename == null || "".equals(filename) == true )
            {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
            else
            {
                playlist = this.loadPlaylist(filename, maxAgeMillis);
                
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if loadPlaylist returned a playlist; the expander check
                // also catches an expand cancelled earlier in this instance.
                if( this.cancelled == true ||
                    (this.playlistStore != null && this.playlistStore.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled()) )
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
                else
                {
                    // A non-null result becomes the current playlist inside
                    // broadcastPlaylistLoaded.
                    if( playlist != null )
                        this.broadcastPlaylistLoaded(playlist, filename);
                    else
                    {
                        // A null result without cancellation carries the status that loadPlaylist
                        // left, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
                        // the cause.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PlaylistBroadcasts.PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PlaylistManagerKeys.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(PlaylistManagerKeys.EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
            }
        }
        else if( PlaylistManagerActions.EXPAND_PLAYLIST.equals(action) )
        {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist is current; with none, it fails with
            // ERROR_EXPANDING and sends no playlist id.
            final Playlist compactPlaylist = getCurrentPlaylist();
            String plid = null;
            if( compactPlaylist != null )
            {
                plid = compactPlaylist.id;
                // A missing extra defaults to resource id 0; each id is later passed to
                // getStringArray and must name a string array resource.
                final int filesResId = intent.getIntExtra(PlaylistManagerKeys.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(PlaylistManagerKeys.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(PlaylistManagerKeys.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(PlaylistManagerKeys.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String savePath = intent.getStringExtra(PlaylistManagerKeys.EXTRA_FILENAME);
                // Saving afterwards needs both the flag and a non-empty path; the flag alone does
                // nothing.
                final boolean saveAfterExpanding = savePath != null && "".equals(savePath) == false && intent.getBooleanExtra(PlaylistManagerKeys.EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Playlist expandedPlaylist = null;
                // A cancel that arrived before the work started ends the request here, before any
                // resources are read.
                if( this.cancelled == true )
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, compactPlaylist.id);
                    return;
                }
                else if( compactPlaylist != null )
                {
                    final Resources resources = this.getResources();
                    if( resources != null )
                    {
                        // Each request builds a new expander and replaces the old one, so later
                        // cancels reach this one.
                        this.expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.title);
                        if( this.expander != null )
                        {
                            String[] expandedFiles = resources.getStringArray(filesResId);
                            String[] expandedTitles = resources.getStringArray(titlesResId);
                            String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                            String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
                            
                            // The expander takes the compact playlist's details, and expand
                            // then adds the resource arrays.
                            this.expander.description = compactPlaylist.description;
                            this.expander.author = compactPlaylist.author;
                            this.expander.category = compactPlaylist.category;
                            this.expander.artwork = compactPlaylist.artwork;
                            expandedPlaylist = this.expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes)
                                                            .build();
                        }
                    }
                }
                
                // Cancellation is checked again after expand, because a cancel may arrive while it
                // runs; a cancelled expansion is dropped even if a playlist was built.
                if( this.cancelled == true || (this.expander != null && this.expander.isCancelled()) )
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, plid);
                }
                else if( expandedPlaylist != null )
                {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // Repeat and shuffle modes are copied from the compact playlist, because the
                    // expander is not given them.
                    expandedPlaylist.repeatMode = compactPlaylist.repeatMode;
                    expandedPlaylist.shuffleMode = compactPlaylist.shuffleMode;
                    // AudioService hears of the new playlist before the broadcast, and
                    // broadcastPlaylistExpanded then makes it current, so a later save writes the
                    // expanded list.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    this.broadcastPlaylistExpanded(expandedPlaylist);
                    // The save runs after EXPANDED has been broadcast and moves the status on to
                    // SAVED or ERROR_SAVING.
                    if( saveAfterExpanding == true )
                        this.savePlaylist(expandedPlaylist, savePath);
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, plid);
                }
            }
            else
            {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        }
        else if( PlaylistManagerActions.SAVE_PLAYLIST.equals(action) )
        {
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(PlaylistManagerKeys.EXTRA_FILENAME);
            this.savePlaylist(playlist, filename);
        }
        else if( PlaylistManagerActions.CANCEL_PLAYLIST.equals(action) )
        {
            // cancelling is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as each intent arrives, before the intent is
        // queued, so a cancel takes effect while an earlier request is still running on the worker
        // thread.
        String action = null;
        if( intent == null || (action = intent.getAction()) == null )
            return super.onStartCommand(intent, flags, startId);
        if( PlaylistManagerActions.CANCEL_PLAYLIST.equals(action) )
        {
            // Sets the flags the worker checks; stopSelf then asks the service to stop, which
            // leads to onDestroy.
            this.cancelled = true;
            if( this.playlistStore != null )
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if( this.expander != null )
                this.expander.cancel();
            this.stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        // Explicit intent aimed at this service, with the load action and no data URI.
        final Intent intent = new Intent(PlaylistManagerActions.LOAD_PLAYLIST, null, context, Audio470837_PlaylistManager.class);
        intent.putExtra(PlaylistManagerKeys.EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // loads; without this extra the default is one day.
        intent.putExtra(PlaylistManagerKeys.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Stored in the field before loading, so a cancel from onStartCommand can mark this
        // loader.
        this.playlistStore = new Playlist.PlaylistLoader();
        if( this.playlistStore == null )
            return null;
        
        Playlist playlist = null;
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        
        try
        {
            // The time is taken before the load, so the time the load itself takes is not counted
            // in the age.
            final long currentTime = System.currentTimeMillis();
            this.playlistStore.load(this, filename);
            // If the load was cancelled, null is returned and the status stays as it was,
            // normally LOADING. A failed load returns null with ERROR_LOADING.
            if( this.playlistStore.isCancelled() )
                return playlist;
            if( this.playlistStore.hasFailed() )
            {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: with the one-day limit of 86400000 ms and a file stamped 90000000 ms before
            // currentTime, the age exceeds the limit and the result is STALE with null; a stamp
            // after currentTime gives a negative age, which is also STALE.
            final long playlistAge = currentTime - this.playlistStore.timestamp;
            // A max age of zero or less skips the age check entirely.
            if( maxAgeMillis > 0L )
            {
                if( playlistAge < 0L || playlistAge > maxAgeMillis )
                {
                    this.setStatus(PlaylistStatus.STALE);
                    playlist = null;
                    return playlist;
                }
            }
            playlist = this.playlistStore.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
        }
        catch(FileNotFoundException e)
        {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file reports NOT_FOUND rather than ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        
        // UNKNOWN here means no exception was caught, so the status set in the try block stands.
        if( errorStatus != PlaylistStatus.UNKNOWN )
            this.setStatus(errorStatus);
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Starts as an error and is cleared only after save returns, so invalid input and a thrown
        // IOException both go down the one error path below.
        boolean errorSaving = true;
        if( playlist != null && filename != null && "".equals(filename) == false )
        {
            this.setStatus(PlaylistStatus.SAVING);
            // The new loader becomes the field, and onDestroy leaves it running while the status
            // is SAVING.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if( this.playlistStore == null )
                return;
            
            try
            {
                this.playlistStore.save(this, filename);
                errorSaving = false;
                this.setStatus(PlaylistStatus.SAVED);
                // A successful save broadcasts only the filename.
                this.broadcastPlaylistSaved(filename);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        
        if( errorSaving == true )
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            // The error carries the filename, which may be null, and no playlist id.
            this.broadcastError(filename, null);
        }
    }
    
    private void setStatus(PlaylistStatus status)
    {
        // The status is set in memory first and then written with commit, which writes
        // synchronously, so readStatus in another component sees it once this returns.
        this.status = status;
        
        final SharedPreferences sharedPrefs = this.getSharedPreferences(PlaylistManagerPreferences.NAME, MODE_PRIVATE);
        if( sharedPrefs == null )
            return;
        
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        if( editor == null )
            return;
        
        editor.putString(PlaylistManagerPreferences.STATUS, status.name());
        editor.commit();
    }
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences sharedPrefs = context.getSharedPreferences(PlaylistManagerPreferences.NAME, MODE_PRIVATE);
        // With no stored value the result is UNKNOWN; valueOf needs the stored name to match a
        // PlaylistStatus constant exactly.
        if( sharedPrefs != null && sharedPrefs.contains(PlaylistManagerPreferences.STATUS) == true )
        {
            String statusName = sharedPrefs.getString(PlaylistManagerPreferences.STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }
    
    public static String getActionPrefix()
    {
        // Ends with a dot, so suffixes such as action.LOAD can be appended directly.
        return "com.bramemex.rhomairamamp3.Audio470837.PlaylistManager" + '.';
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Shared by every instance in the process; loads and expands overwrite it.
        Audio470837_PlaylistManager.currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return Audio470837_PlaylistManager.currentPlaylist;
    }
    
    private void broadcastError(String filename, String plid)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PlaylistBroadcasts.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included, so receivers can tell a cancel from a failure;
        // filename and playlist id are added only when non-null.
        broadcastIntent.putExtra(PlaylistManagerKeys.EXTRA_STATUS, this.status.name());
        if( filename != null )
            broadcastIntent.putExtra(PlaylistManagerKeys.EXTRA_FILENAME, filename);
        if( plid != null )
            broadcastIntent.putExtra(PlaylistManagerKeys.EXTRA_PLAYLIST_ID, plid);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, so it reports the last recorded step even when no service is
        // running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if( playlist == null )
            return;
        
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PlaylistBroadcasts.PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // AudioService is told and the playlist made current before the broadcast goes out, so
        // receivers already find it through getCurrentPlaylist.
        AudioService.onPlaylistLoaded(playlist);
        Audio470837_PlaylistManager.setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(PlaylistManagerKeys.EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(PlaylistManagerKeys.EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PlaylistBroadcasts.PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PlaylistManagerKeys.EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
    {
        if( expandedPlaylist == null )
            return;
        
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PlaylistBroadcasts.PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Made current before broadcasting, so receivers that read getCurrentPlaylist get the
        // expanded list.
        Audio470837_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        broadcastIntent.putExtra(PlaylistManagerKeys.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }
}
