/*
 * Lists a playlist of audio tracks and drives a bound AudioService through play, pause, previous,
 * next, seek, shuffle and repeat controls. The playlist is either built directly from array
 * resources or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio470930_PlaylistManager, whose replies arrive as local broadcasts handled by
 * PlaylistManagerReceiver, while AudioServiceReceiver turns playback broadcasts into seek bar,
 * time, title and button updates. onStart binds AudioService and AudioCacheService and registers
 * the receivers; onStop saves, unbinds and unregisters them, so the two must stay paired. Shuffle
 * and repeat modes live in a private SharedPreferences file and are copied onto each playlist the
 * screen adopts. Row context menus set ringtone, notification or alarm sounds after permission
 * steps, share a track, show track metadata in a dialog, and start, cancel or delete cached
 * downloads, while SyncTask reconciles cache entries with files and player state in the
 * background.
 */
package com.bramemex.rhomairamamp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

///////////////////////////////
//
// Activity showing a list of audio items with
// play/pause/next/prev buttons and shuffle and repeat toggle buttons.
//
//////////////////////////

public class Audio470930 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    //////////////////////////////////
    //
    // Broadcast Receiver for message from AudioService
    //
    /////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        /**
         * Turns playback broadcasts into control updates. STATE_CHANGED updates buttons, blink,
         * seek bar and title and then redraws the rows; POSITION_CHANGED moves the bar and time;
         * NOW_PLAYING_TEXT_CHANGED and ERROR set the title. TRACK_CHANGED is registered in onStart
         * but matches none of the branches, so it does nothing here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            // Every broadcast is dropped unless isPlayingPlaylist holds, so a service that is
            // unbound, or is playing a different playlist, cannot change this screen's controls.
            if (isPlayingPlaylist() == false)
            {
                return;
            }

            if ("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED".equals(intentAction) == true)
            {
                String state = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.STATE");
                intent.getIntExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                // valueOf turns the STATE extra back into its enum constant; a missing extra makes
                // it throw NullPointerException and a name that is not a PlaybackState constant
                // makes it throw IllegalArgumentException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Preparing is shown like playing: the pause button appears while the track
                    // loads, the blink stops so the time stays visible, and bar and time restart
                    // at 0.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (Audio470930.this.seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // onStop nulls seekBar, so the bar is looked up again here before it is
                        // reset to 0.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A no_track title is left in place; any other title is blanked, so a
                        // stopped player shows an empty title rather than the last track's name.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        // updatePlayerControls reads duration and position and posts
                        // progressRunnable, which keeps the bar moving once a second for as long
                        // as the service reports playing.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        // A paused track keeps its position on the bar, and the current time
                        // starts blinking to mark the pause.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
                // Each state change redraws every row, so the per-row play and pause state follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED".equals(intentAction) == true)
            {
                if (Audio470930.this.seekBar != null)
                {
                    // The position is used directly as seek bar progress, the same scale as the
                    // max that updatePlayerControls takes from getDuration; a missing extra counts
                    // as 0.
                    int position = intent.getIntExtra("com.bramemex.rhomairamamp3.extra.SEEK_POSITION", 0);
                    Audio470930.this.seekBar.setProgress(position);
                    Audio470930.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction) == true)
            {
                String text = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text is replaced by an empty
                // title when the service is stopped and the screen is not already showing
                // no_track, matching the blank title the Stopped case leaves.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }

            else if ("com.bramemex.rhomairamamp3.broadcast.ERROR".equals(intentAction) == true)
            {
                String errorMessage = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title as it is.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop, so replies to the requests setSound starts arrive here while the
     * screen is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // ringtone results need no UI update
        }
    }

    /**
     * Reacts to Audio470930_PlaylistManager replies: a loaded or expanded playlist replaces the
     * field playlist and is handed to the service, a failed load triggers expansion from
     * resources, and an expansion error stops the refresh spinner. PLAYLIST_SAVED is registered in
     * onStart but matches none of the branches.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.bramemex.rhomairamamp3.Audio470930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction) == true)
            {
                // hand the new playlist to the service only if it has none or is using ours
                boolean force =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist) == true);

                // force is computed above while playlist still holds the old list: it is true when
                // the service has no playlist or is playing the one being replaced, and then the
                // service is switched to the new list below. The modes are read from preferences
                // first so the loaded list carries the user's current shuffle and repeat settings
                // instead of whatever modes it was loaded with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager passes the playlist through a static getter rather than in the
                // intent; a null result leaves the current playlist and controls untouched.
                Playlist newList = Audio470930_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService runs after playlist is reassigned, because it
                    // compares the service list with the field, and before refreshPlaylistList so
                    // the adapter shows the current index it copies over.
                    attachPlaylistToService(playlist);
                    refreshPlaylistList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is written back through the manager; the expanded
                    // branch below does not call this, because the EXPAND intent already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (force == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();
                    // A paused service on this playlist gets the time blink started again after
                    // the list swap, so the pause stays visible.
                    if (audioService != null && isPlayingPlaylist() == true)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }

            else if ("com.bramemex.rhomairamamp3.Audio470930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction) == true)
            {
                // A failed load falls back to rebuilding the playlist from the track resources;
                // the answer returns as PLAYLIST_EXPANDED or as ERROR.
                expandPlaylist();
            }

            else if ("com.bramemex.rhomairamamp3.Audio470930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction) == true)
            {
                // Same adoption as PLAYLIST_LOADED but without savePlaylist, followed by stopping
                // the refresh spinner that expandPlaylist started; the spinner stops even when no
                // playlist came back.
                boolean force =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist) == true);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Audio470930_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (force == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }

            else if ("com.bramemex.rhomairamamp3.Audio470930.PlaylistManager.broadcast.ERROR".equals(intentAction) == true)
            {
                String status = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a status that is no PlaylistStatus name. Only
                    // ERROR_EXPANDING changes anything, stopping the spinner so a failed expansion
                    // does not leave it running.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /////////////////////////////////////
    //
    // member variables
    //
    ////////////////////////////////////////

    // dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog: the track info dialog and the
     * progress dialog shown while metadata is fetched.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // remembered track info (used by dialog)
    int appNameId = -1;
    /**
     * The trackInfo fields hold the text shown by the info dialog; onSaveInstanceState stores them
     * and onCreate reads them back, so a recreated dialog shows the same text and description
     * scroll offset. appNameId stays -1 until onCreate resolves it through AppDefaults.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // state to remember while dialog is showing
    AudioItem pendingTrackItem;
    /**
     * pendingTask is the metadata task in flight; onDestroy and the progress dialog's cancel
     * cancel it, and the result callbacks null it together with pendingTrackItem. pendingTrackItem
     * is stored in the bundle, and a non-null value on restore makes onCreate load the playlist
     * with a max age of 0.
     */
    MetadataTask pendingTask;
    /**
     * hasNewHtml treats a uri equal to this value as not new, and the stream branch of
     * onPrepareDialog then skips the fetch; the value survives recreation through the LastBad7Html
     * bundle key.
     */
    volatile String lastBadHtml;

    // remember permission request until granted or denied
    private int pendingRequestCode = -1;
    /**
     * -1 in both means no request is pending. The code is 1, 2 or 3 for ringtone, notification or
     * alarm, the same numbers used as context menu groups and as permission request codes, and the
     * arg is the playlist row. Each path that finishes or abandons a request resets both to -1.
     */
    private int pendingRequestArg = -1;

    /**
     * Chooses between the manager-driven load and expand path and the direct build from resources;
     * it also gates saving in onStop and reloading in onRestart, and is restored from the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready; onCreate sets it
     * only on a first creation that did not come from a notification.
     */
    private boolean autoPlayOnStart;

    private PlayerType playerType = PlayerType.STREAM;

    private int rotation = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing another.
     */
    private Toast toast = null;

    // indicator button colors
    private int primaryIconColor = 0xdfffffff;
    /**
     * Starting icon colors; applyToolbarColors sets both from the toolbar theme in onCreate and
     * from the swatch in onToolbarSwatchReady. updateShuffleIcon and updateRepeatIcon tint with
     * primary for an active mode and secondary for an inactive one.
     */
    private int secondaryIconColor = 0xdfffffff;

    /**
     * True from showDialog(DIALOG_TRACK_INFO) until OK or cancel; onPrepareDialog fills the dialog
     * only while it is set, and onSaveInstanceState records the description scroll only while it
     * is set.
     */
    boolean showingTrackInfo;
    /**
     * serviceBinding is set before bindService and serviceBound in onServiceConnected. onStart
     * binds only when both are false, and onStop unbinds when either is true, so a bind that has
     * not connected yet is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The list shown by the adapter and, when isPlayingPlaylist holds, the one the service plays.
     * It is replaced on load and expand, and by the service's own instance in onServiceConnected
     * when the two are the same playlist.
     */
    private Playlist playlist;
    private boolean retainingConfig;

    /**
     * All five start true and are not reassigned here. The first four gate their context menu
     * entries, and the sound and share ones are checked again in onContextItemSelected;
     * shareInMenu decides whether share appears as a toolbar action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Set up in onCreate and used without null checks by most list updates, including the
     * receivers and playTrack.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu has none; startRefreshAnimation swaps a
     * progress view into it.
     */
    private MenuItem refreshMenuItem;
    private int autoPlayTrack = -1; // track to start playing once the audio service connects
    /**
     * refreshAnimating records a spinner requested before the menu existed, so onCreateOptionsMenu
     * can start it later; needRefresh decides whether the refresh item stays in the menu. Both are
     * saved across recreation.
     */
    private boolean refreshAnimating;
    private boolean needRefresh;

    private int toolbarColor;
    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its description scroll.
     */
    private View trackInfoView;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Static, so one helper serves every instance of the screen; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationChecker = new AndromoActivity.ActivityHelper();

    ///////////////////////////////
    //
    // media player indicators and buttons
    //
    //////////////////////////////////

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors the last text given to setTrackTitle, even when no title view exists; it is compared
     * with no_track in several places and saved as StatusText.
     */
    private String statusText;
    /**
     * Flipped by each blink tick; the tick applies the old value before flipping, so the time
     * alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Cached on first lookup and reused; updatePlayPauseButtons shows exactly one of play and
     * pause.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Re-found by updatePlayerControls and by the Stopped case, and nulled in onStop.
     */
    private SeekBar seekBar;

    //////////////////////////////////
    //
    // handler and handler runnable for updating seekbar progress
    // and blinking the current time while paused
    //
    /////////////////////////////////

    private final Handler handler = new Handler();

    /**
     * BlinkTimer runs this tick; each run toggles the current time view and does nothing before
     * that view has been looked up by setCurrentTimeText.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null)
            {
                return;
            }
            currentTimeView.setVisibility(blinkVisible?View.VISIBLE:View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    // handler runnable to update progress seek bar
    private Runnable progressRunnable = new Runnable() {
        // Copies the service position into the seek bar and time text, then reposts itself after
        // 1000 ms only while isPlaying is true, so the loop ends by itself at pause or stop. A
        // position of -1 shows 0:00.
        @Override
        public void run() {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int i = audioService.getCurrentPosition();
                if (i != -1)
                {
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                }
                else
                {
                    seekBar.setProgress(i);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() == true)
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    //////////////////////////////////
    //
    // AudioService instance
    //
    /////////////////////////////////

    private AudioService audioService;
    /**
     * onServiceConnected reconciles the screen's playlist with the service and then handles any
     * pending auto-play; onServiceDisconnected only clears serviceBound and leaves audioService in
     * place.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // ServiceBinder hands out the service through serviceRef; the get() result may be
            // null, which the checks below allow for.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            if (audioService != null)
            {
                // A screen connecting to a track of this playlist that is already paused starts
                // the time blink at once.
                if (isPlayingPlaylist() == true &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }
            // connect to existing playlist
            if (playlist != null && audioService != null)
            {
                // A non-empty service playlist that is the same as ours replaces our instance, so
                // both sides share one object and its current index; a non-empty different list is
                // left alone. An empty or missing service playlist is given ours, without
                // auto-play.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist) == true)
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // service has no playlist yet, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // now check for auto-playing track when starting; as in the playlist refresh, a
                // track starts only when the service is stopped, or paused on another playlist
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on another playlist gives canStart true; paused on
                // this playlist, or playing anything, gives false and the request is dropped.
                boolean canStart = audioService.isStopped() == true ||
                    (audioService.isPaused() == true && samePlaylist == false);
                // An explicit AutoPlayTrack wins over autoPlayOnStart and clears it too. Whichever
                // of this method and refreshPlaylistList handles a request first clears both
                // flags, so the other finds nothing to do.
                if (Audio470930.this.autoPlayTrack >= 0)
                {
                    if (canStart == true)
                    {
                        playTrack(Audio470930.this.autoPlayTrack);
                    }
                    Audio470930.this.autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart == true)
                {
                    if (canStart == true)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // The icons are refreshed on every connection, even when playlist is null, because
            // both modes come from preferences.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    ///////////////////////////
    //
    // AudioCacheService instance
    //
    ///////////////////

    private AudioCacheService audioCacheService;
    /**
     * cacheSyncTask is the reconcile task started on each cache connection and cancelled in
     * onStop; cacheBound comes from bindService's return in onStart and is set again on
     * connection.
     */
    private SyncTask cacheSyncTask;
    private AudioCacheListener cacheConnection;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The two cache file calls are made before SyncTask is created, so the task runs
            // against the service after them. The task reads playlist, audioService and
            // audioCacheService from the activity when doInBackground starts.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio470930_cache.dat");
            cacheSyncTask = new SyncTask();
            cacheSyncTask.activity = Audio470930.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Builds audio_event from the lower-cased type name and the _event suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * One private preferences file holds REPEAT_MODE and PLAYLIST_MODE; it is separate from the
     * getPreferences(0) store where savePosition keeps the list index and current track.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.bramemex.rhomairamamp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name, or OFF when the key is absent, becomes the enum through valueOf, which
     * throws on a name that is no RepeatMode constant. The fallback chain through the playlist,
     * the service and OFF is reached only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default when the key
     * is absent.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Builds the controls, restores dialog and status state from the bundle, reads auto-play
     * requests from the intent, then gets a playlist: from the manager when the track resources
     * are expandable, or built directly otherwise. Playback wiring waits for onStart, which binds
     * the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio470930_activity_title);

        // The music controls are inflated from a stub; -1 is View.NO_ID, so the inflated root
        // keeps the id from its own layout, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // set up play and pause buttons
        if (playButton == null)
        {
            // Play and pause are cached in fields because updatePlayPauseButtons toggles them
            // often; prev, next, shuffle and repeat only need their click listener.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, since the view is used without a null check from
        // here on; rows are laid out in a vertical LinearLayoutManager list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppDefaults.getAppNameId(this);
        }

        boolean isGettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // A parceled pendingTrackItem in the bundle means a metadata fetch was under way;
            // together with showingTrackInfo it later shortens the playlist max age to 0.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null)
            {
                isGettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, before the service reconnects and updates it.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            // Restores a spinner that was waiting for the menu, whether the refresh item belongs
            // in the menu, and the expandable flag.
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // -1 when the extra is absent, meaning there is no track to auto-play. A recreated
            // screen does not take the request again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // A start from a notification cancels start-up auto-play below.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch without extras gives autoPlayOnStart true and autoPlayTrack -1,
        // so track 0 starts once the list and service are ready; a recreation gives false and -1,
        // so nothing starts.
        this.autoPlayOnStart = (savedInstanceState == null);
        if (fromNotification == true)
        {
            this.autoPlayOnStart = false;
        }

        // With no manager load running, an expandable list starts one and a plain list is built
        // and shown right here. With a load running, its broadcast will deliver the playlist, so
        // only the flags are settled and the spinner restarted for an expansion in progress.
        if (Audio470930_PlaylistManager.isLoading(this) == false)
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio470930_track_types, R.array.Audio470930_track_files);
            if (this.playlistExpandable == true)
            {
                needRefresh = true; // show progress action
                long maxAge = 86400000L; // 1 day = 24 hours * 60 minutes * 60 seconds * 1000 milliseconds
                // With the info dialog open or its fetch under way, the max age passed to
                // loadPlaylist becomes 0 instead of one day.
                if (this.showingTrackInfo == true || isGettingTrackInfo == true)
                {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }

            else
            {
                // The direct build fills the playlist from the four track arrays with automatic
                // load mode, the stored modes and this class name as id; refreshPlaylistList then
                // shows it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio470930/playlist_898883_657132_470930";
                Playlist.PlaylistBuilder expander =
                    builder.fromResources(this, R.array.Audio470930_track_files, R.array.Audio470930_track_titles,
                        R.array.Audio470930_track_descriptions, R.array.Audio470930_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistList();
            }
        }
        else
        {
            // On recreation the bundle already restored playlistExpandable and needRefresh, so
            // they are computed only on a first creation.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio470930_track_types, R.array.Audio470930_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio470930_PlaylistManager.isExpanding(this) == true)
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, bannerAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The display rotation at creation is kept in the rotation field.
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the primary icon color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio470930_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * A color of -1 leaves the controls background as it is; the icon colors are reapplied either
     * way, and an iconColor of -1 makes applyToolbarColors use the toolbar theme again.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int iconColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(iconColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio and cache services and registers the three local receivers, each guarded so
     * repeated starts do not duplicate them; onStop undoes all of it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false &&
            serviceBinding == false)
        {
            // serviceBinding goes true before the asynchronous bind, so another onStart before
            // onServiceConnected does not bind a second time.
            serviceBinding = true;

            Intent startIntent = new Intent("com.bramemex.rhomairamamp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);

            // bind to service to connect to playing audio
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false)
        {
            // cacheBound takes bindService's result, so a bind that fails is tried again on the
            // next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null; onStop unregisters and nulls them,
        // keeping one registration per start.
        if (audioServiceReceiver == null)
        {
            IntentFilter replyIntentFilter = new IntentFilter("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED");
            replyIntentFilter.addAction("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            replyIntentFilter.addAction("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED");
            replyIntentFilter.addAction("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED");
            replyIntentFilter.addAction("com.bramemex.rhomairamamp3.broadcast.ERROR");
            replyIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, replyIntentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter("com.bramemex.rhomairamamp3.Audio470930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.bramemex.rhomairamamp3.Audio470930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.bramemex.rhomairamamp3.Audio470930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.bramemex.rhomairamamp3.Audio470930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.bramemex.rhomairamamp3.Audio470930.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        // The controls are refreshed now from a possibly null service; onServiceConnected
        // refreshes them again once the bind completes.
        updatePlayerControls();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services and unregisters
     * all receivers, then drops cached views and stops the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable == true)
        {
            if (Audio470930_PlaylistManager.isSaving(this) == false)
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            // cancel(true) may interrupt doInBackground; its loops also stop on isCancelled, and
            // onPostExecute is skipped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound == true || serviceBinding == true)
        {
            // Unbinding when only serviceBinding is set withdraws a bind that has not connected
            // yet; audioService itself is kept until onDestroy.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound == true)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so setTrackTitle and updatePlayerControls look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed and refreshAnimating cleared, so no spinner request is left
        // pending while the screen is stopped.
        stopRefreshAnimation();
    }

    /////////////////////////////////
    //
    // save current position in audio item list
    //
    ////////////////////////////////

    private void savePosition()
    {
        // Stores the first fully visible row, the playlist's player state and its current index;
        // refreshPlaylistList scrolls back to listIndex. Example: rows 3 to 9 fully visible store
        // 3; a row taller than the screen leaves none fully visible,
        // findFirstCompletelyVisibleItemPosition returns -1, and 0 is stored.
        if (layoutManager == null)
        {
            return;
        }
        int firstVisible = (layoutManager.findFirstCompletelyVisibleItemPosition());
        if (firstVisible == -1)
        {
            firstVisible = 0;
        }

        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before onPause returns.
                editor.commit();
            }
        }
    }

    /////////////////////////////////
    //
    // save current playlist
    //
    ////////////////////////////////

    private void savePlaylist()
    {
        // The playlist reaches the manager through its static setCurrentPlaylist, set before
        // startService so the SAVE intent finds it; the intent itself carries only the file name.
        Intent saveIntent = new Intent("com.bramemex.rhomairamamp3.Audio470930.PlaylistManager.action.SAVE", null, this, Audio470930_PlaylistManager.class);
        saveIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470930_playlist.json");
        Audio470930_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /////////////////////////////////
    //
    // load playlist from saved playlist file
    //
    ////////////////////////////////

    private void loadPlaylist(long maxAgeMS)
    {
        // Asks the manager to load the playlist file with maxAgeMS as its max age; the answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver
        // turns into adoption or expansion.
        Intent playlistIntent = new Intent("com.bramemex.rhomairamamp3.Audio470930.PlaylistManager.action.LOAD", null, this, Audio470930_PlaylistManager.class);
        playlistIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470930_playlist.json");
        playlistIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(playlistIntent);
    }

    /////////////////////////////////
    //
    // show playlist items in the list and auto-play if requested
    //
    ////////////////////////////////

    private void refreshPlaylistList()
    {
        // Creates the adapter on first use or hands it the current playlist, scrolls to the row
        // saved by savePosition, then handles a pending auto-play request once both the playlist
        // and the service exist.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470930));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            int savedRow = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedRow);
            }
        }


        // Without a connected service the auto-play request stays pending; onServiceConnected runs
        // the same check when the bind completes.
        if (playlist == null || audioService == null)
        {
            return;
        }

        // now check for auto-playing track
        if (autoPlayTrack >= 0)
        {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // The track is played only when the service is stopped, or is paused
            // on a different playlist. In every other case nothing starts, and autoPlayTrack is
            // still cleared.
            if (audioService.isStopped() == true ||
                (audioService.isPaused() == true && samePlaylist == false))
            {
                // Same rule as onServiceConnected: a service stopped, or paused on another
                // playlist, starts the requested row; playing anything, or paused on this
                // playlist, starts nothing.
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlayOnStart == true)
        {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() == true ||
                (audioService.isPaused() == true && samePlaylist == false))
            {
                playTrack(0);
            }
        }
        else
        {
            return;
        }
        // Reached only after one of the two branches ran, so autoPlayOnStart survives a call that
        // had no request to handle.
        autoPlayOnStart = false;
    }

    ///////////////////////////////////////////
    //
    // rebuild the playlist from the track resources
    //
    /////////////////////////////////////////////

    private void expandPlaylist()
    {
        // Seeds the manager with a playlist built from the path, automatic load mode, the stored
        // modes and this class name as id, then asks it to fill the list from the four track
        // arrays and save it to the playlist file. The reply is PLAYLIST_EXPANDED or an ERROR with
        // ERROR_EXPANDING, and both stop the spinner started at the end.
        Intent expandIntent = new Intent("com.bramemex.rhomairamamp3.Audio470930.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio470930_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Audio470930/playlist_898883_657132_470930";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio470930_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470930_track_files);
        expandIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470930_track_titles);
        expandIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470930_track_descriptions);
        expandIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470930_track_types);
        expandIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470930_playlist.json");
        expandIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    ///////////////////////////////////////////
    //
    // hand a newly loaded playlist to the service,
    // keeping the service's current track selected
    //
    ///////////////////////////////////////////

    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while keeping the service's current track selected. A
        // null service or list does nothing. The player state is copied whenever the service
        // already has a list, and startPosition is reset to 0 after setPlaylist.
        if (audioService == null || newPlaylist == null)
        {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.checkConsistency();
            // Callers assign the field playlist to newPlaylist first, so this compares the service
            // list with the incoming one. A service list that is a different playlist altogether
            // by isSameAs is left in place, and the method returns before setPlaylist.
            if (servicePlaylist.isEqualTo(playlist) == false)
            {
                if (servicePlaylist.isSameAs(newPlaylist) == false)
                {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // Example: a service list at index 4 still holding the playing item keeps 4. If
                // index 4 now holds another item, the playing item's position in newPlaylist is
                // used, by item and then by uri, say 6. An item found neither way gives -1, which
                // isValidIndex rejects, leaving newPlaylist's own index.
                if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false)
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                        {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    ///////////////////////////////////////////
    //
    // update track title and seekbar
    // position while player is playing
    //
    ///////////////////////////////////////////

    private void updatePlayerControls()
    {
        // Syncs the seek bar, times, title and play or pause buttons with the service. With no
        // service or another list everything resets to 0:00 and no_track. Otherwise max and
        // progress come from duration and position, and a playing service starts the one-second
        // progressRunnable loop.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService == null || isPlayingPlaylist() == false)
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // update pause/resume icon in RecyclerView rows
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack() == true)
        {
            seekBar.setMax(audioService.getDuration());
            // The service's now-playing text replaces the title only when no title view has been
            // found yet or the title is missing or no_track, so other status text set through
            // setTrackTitle stays.
            if (trackTitleView == null || this.statusText == null || statusText.equals(getString(R.string.no_track)) == true)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1)
            {
                setTotalTimeText(TimeFormatter.format(duration));
            }
            else
            {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying() == true)
            {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }

        else
        {
            seekBar.setProgress(0);
        }

        // A new listener is installed on every call. Only user drags seek, and only while this
        // playlist is playing, but the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser == true && audioService != null)
                {
                    if (isPlayingPlaylist() == true)
                    {
                        audioService.seekTo(progress);
                    }
                    // update current time when user changes progress right away
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the service is connected and holds a playlist that isSameAs ours;
        // receivers and controls use it to ignore playback of other playlists.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // shareInMenu decides whether share is an always-visible action or removed. The refresh
        // item is kept only when needRefresh is set, and a spinner requested earlier is started
        // now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu == true)
        {
            // offer share action
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh == true)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating == true)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu items that match the stored modes each time the menu opens:
        // SEQUENTIAL maps to shuffle off and every other mode to on; ONE_TRACK and ALL_TRACKS map
        // to single and all, anything else to off.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleModeMenu = shuffleMenuItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    itemId = R.id.shuffle_mode_off;
                }
                else
                {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem checkItem = shuffleModeMenu.findItem(itemId);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                MenuItem checkItem = repeatModeMenu.findItem(itemId);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    ///////////////////////////
    //
    // update play button and pause button when state changes
    //
    ///////////////////////////////

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Shows pause only when isPlaying is true and this playlist is the service's; every other
        // case shows play. Example: a service playing a different list shows play here even though
        // audio is running.
        if (isPlaying == true && isPlayingPlaylist() == true)
        {
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // Tints the shuffle icon with the primary color for SHUFFLE and the secondary one
        // otherwise; the SHUFFLE case keeps whichever drawable is already set.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
        {
            return;
        }
        switch (shuffleMode)
        {
            case SEQUENTIAL:
            {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE:
            {
                shuffleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default:
            {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // OFF and unknown modes use the plain repeat icon in the secondary color; ONE_TRACK
        // switches to the repeat-one icon and ALL_TRACKS back to the plain one, both in the
        // primary color.
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView == null)
        {
            return;
        }
        switch (repeatMode)
        {
            case OFF:
            {
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK:
            {
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS:
            {
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default:
            {
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private boolean canWriteSettings()
    {
        // From API 23 on, changing system sounds needs the WRITE_SETTINGS grant, read through
        // Settings.System.canWrite; older versions count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean canWrite = Settings.System.canWrite(this);
            return canWrite;
        }
        return true;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share clickListener, which tells them apart by its which argument;
        // cancelListener covers dismissing the dialog without pressing either.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int requestCode, int arg2)
    {
        // Remembers the sound request, explains why, and on OK opens the system write-settings
        // page for this package with request code 50; onActivityResult then resumes or drops the
        // request. Cancel, back or dismissal clears the pending pair.
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = arg2;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.bramemex.rhomairamamp3"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        // Any button other than OK, including an unexpected which value, drops the
                        // pending request.
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            Audio470930.this.pendingRequestCode = -1;
                            Audio470930.this.pendingRequestArg = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    Audio470930.this.pendingRequestCode = -1;
                    Audio470930.this.pendingRequestArg = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Code 50 is the write-settings page opened by requestWriteSettingsPermission. If the
        // grant is still missing the request is dropped; otherwise setSoundWithPermission
        // continues with the storage permission step. Every code, 50 included, is also passed to
        // super.
        if (requestCode == 50)
        {
            if (canWriteSettings() == false)
            {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
            else if (this.pendingRequestCode != -1 &&
                this.pendingRequestArg != -1)
            {
                setSoundWithPermission(pendingRequestCode, pendingRequestArg);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //////////////////////////////////////////
    //
    // handle media control buttons
    //
    /////////////////////////////////////////

    @Override
    public void onClick(View v)
    {
        // Dispatches the control buttons by view id. Play hands our playlist to the service and
        // starts it at the current index. Prev and next go through the service when it plays this
        // list, and otherwise only move the selection in our playlist and redraw the rows.
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // start playing from playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // get current playlist index if possible
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                // The playlist's current index is sent, so play resumes at the selected row; 0 is
                // sent when there is no playlist.
                playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist() == true)
            {
                Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(previousIntent);
            }
            else if (playlist != null)
            {
                // this will just update selection in playlist, user will need to play
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist() == true)
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                // this will just update selection in playlist, user will need to play
                playlist.next(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // each with a toast.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
            // toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    private void startBlinking()
    {
        if (blinkTask != null)
        {
            blinkTask.start();
        }
    }

    private void stopBlinking()
    {
        // The timer is stopped and the time made visible only once currentTimeView has been looked
        // up; before that the call changes nothing.
        if (blinkTask != null)
        {
            if (currentTimeView != null)
            {
                blinkTask.stop();
                Audio470930.this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        // Looks the view up on first use and skips the update when the layout has no such view;
        // setTotalTimeText below follows the same pattern.
        if (Audio470930.this.currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (Audio470930.this.totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (Audio470930.this.totalTimeView != null)
        {
            Audio470930.this.totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even without a view, so comparisons against no_track and the saved
        // StatusText follow the latest title.
        this.statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    //////////////////////////////////
    //
    // list item clicks and context menus
    //
    /////////////////////////////////

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions are ignored; any other row starts playing through playTrack.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses its group id as the action code and the row position as its item id,
        // which onContextItemSelected reads back. An invalid position adds nothing. Ringtone also
        // needs a phone radio, and the download entries appear only for cacheable items that are
        // not live streams.
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled == true && isPhoneAvailable() == true)
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled == true)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled == true)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled == true)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        if (item != null && item.isCacheable() == true && item.type.isLiveStream() == false)
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /////////////////////////////////////
    //
    // start playing a track of the playlist
    //
    ////////////////////////////////////

    private void playTrack(int index)
    {
        // Selects index in our playlist; then, when the adapter has an item there and the service
        // is connected, hands the playlist to the service and sends a play intent for that index.
        // A service not bound yet is bound with the same intent; otherwise the controls refresh at
        // once.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (serviceBound == false)
            {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerControls();
            }
        }
    }

    private boolean isCacheFilePresent(AudioCacheService cacheService, String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
            new File(cacheService.getCachePath(fileName)).exists();
    }

    /////////////////////////////////////
    //
    // sync cache states with audio files on card
    //
    /////////////////////////////////////

    final class SyncTask extends AsyncTask
    {
        /**
         * Runs off the main thread to bring the cache entry of each playlist item in line with
         * whether its file still exists under the current cache setting and with what the player
         * is doing. doInBackground returns whether anything changed, and onPostExecute then
         * redraws the rows unless cancelled. activity must be set before execute, as the cache
         * connection does.
         */
        Audio470930 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object aResult)
        {
            // doInBackground returns a Boolean on every path, so this cast and its unboxing see a
            // value.
            Boolean changed = (Boolean)aResult;

            if (isCancelled() == false &&
                changed == true &&
                activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object params[])
        {
            // The fields are read once here; later changes on the main thread do not affect this
            // run.
            Playlist currentPlaylist = activity.playlist;
            AudioService playerService = activity.audioService;
            AudioCacheService cacheService = activity.audioCacheService;
            boolean changed = false;

            if (currentPlaylist == null ||
                cacheService == null)
            {
                // cache service not running, don't change anything
                return new Boolean(changed);
            }

            boolean keepCached = NetworkUtils.isCacheEnabled();
            boolean autoDownload = NetworkUtils.isDownloadAllowed();

            if (playerService != null)
            {
                boolean isPlaying = currentPlaylist.isSameAs(playerService.getPlaylist());
                // When the service plays another list, AudioItem.empty() is what each row is
                // matched against, and isTrack below comes from that match.
                AudioItem serviceTrack = isPlaying ? playerService.getCurrentItem() : AudioItem.empty();
                int rows = currentPlaylist.size();
                for (int i = 0; i < rows && isCancelled() == false; i++)
                {
                    AudioItem item = currentPlaylist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }
                    String uriString = item.uri;
                    boolean isTrack = item.matches(serviceTrack);

                    if (cacheService.hasEntry(uriString))
                    {
                        CacheItem cacheItem = cacheService.getCacheItem(uriString);
                        // A downloaded entry loses its flag when caching is off or its file is
                        // gone. An entry marked DOWNLOADED without the flag gets the flag back
                        // when caching is on and the file is present, else its status becomes
                        // NONE. Example: caching off with the file present still clears the flag,
                        // since both conditions must hold.
                        if (cacheItem.downloaded == true)
                        {
                            if ((keepCached && activity.isCacheFilePresent(cacheService, cacheItem.fileName)) == false)
                            {
                                cacheService.setDownloadedFlag(uriString, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                        {
                            if (keepCached && activity.isCacheFilePresent(cacheService, cacheItem.fileName))
                            {
                                cacheService.setDownloadedFlag(uriString, true);
                            }
                            else
                            {
                                cacheService.setItemStatus(uriString, CacheItem.CacheStatus.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheStatus status = cacheItem.status;

                        if (autoDownload == true &&
                            status == CacheItem.CacheStatus.QUEUED)
                        {
                            // restart download of items queued earlier
                            if (item.isCacheable() == true &&
                                item.type.isLiveStream() == false)
                            {
                                cacheService.downloadFile(item.uri);
                            }
                        }

                        else if ((status == CacheItem.CacheStatus.PLAYING ||
                            status == CacheItem.CacheStatus.STREAMING) &&
                            (isPlaying == false || isTrack == false))
                        {
                            // A PLAYING or STREAMING mark on a row that is not the service's
                            // current track of this playlist is stale and becomes STOPPED.
                            cacheService.setItemStatus(uriString, CacheItem.CacheStatus.STOPPED);
                            changed = true;
                        }
                    }

                    // The row the service is on gets STREAMING, PLAYING or PAUSED from the live
                    // player state; a stopped player leaves that row's status unchanged and moves
                    // on to the next row.
                    if (isPlaying == true && isTrack == true)
                    {
                        CacheItem.CacheStatus playerCacheStatus;
                        if (playerService.isPlaying() == true)
                        {
                            if (playerService.isStreaming() == true)
                            {
                                playerCacheStatus = CacheItem.CacheStatus.STREAMING;
                            }
                            else
                            {
                                playerCacheStatus = CacheItem.CacheStatus.PLAYING;
                            }
                        }
                        else if (playerService.isPaused() == true)
                        {
                            playerCacheStatus = CacheItem.CacheStatus.PAUSED;
                        }
                        else
                        {
                            continue;
                        }
                        cacheService.setItemStatus(uriString, playerCacheStatus);
                        changed = true;
                    }
                }
            }
            else
            {
                // Without a player service only the downloaded flag and the DOWNLOADED status are
                // reconciled, with the same rules as above; play states are left untouched, and
                // changed is set for each entry touched.
                int rows = currentPlaylist.size();
                for (int i = 0; i < rows && isCancelled() == false; i++)
                {
                    AudioItem item = currentPlaylist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }
                    String uriString = item.uri;
                    if (cacheService.hasEntry(uriString))
                    {
                        CacheItem cacheItem = cacheService.getCacheItem(uriString);
                        if (cacheItem.downloaded == true)
                        {
                            if (keepCached && activity.isCacheFilePresent(cacheService, cacheItem.fileName))
                            {
                                continue;
                            }
                            cacheService.setDownloadedFlag(uriString, false);
                        }
                        else
                        {
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                            {
                                continue;
                            }
                            if (keepCached && activity.isCacheFilePresent(cacheService, cacheItem.fileName))
                            {
                                cacheService.setDownloadedFlag(uriString, true);
                            }
                            else
                            {
                                cacheService.setItemStatus(uriString, CacheItem.CacheStatus.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return new Boolean(changed);
        }
    }

    /////////////////////////////////
    //
    // show a reusable toast
    //
    //////////////////////////////////

    private void showToast(String text)
    {
        // Empty and null texts are ignored; the one Toast is reused, so quick toggles replace the
        // message rather than stacking toasts.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    ////////////////////////////////
    //
    // apply icon colors to the music controls
    //
    ///////////////////////////////

    private void applyToolbarColors(int accentColor)
    {
        // accentColor -1 takes the primary color from the toolbar theme's text color and keeps the
        // previous value when the theme attribute is missing. The secondary color comes from the
        // theme's secondary text color and the primary one, or equals the primary without a theme.
        // Play, pause, prev, next, title and times use primary; the shuffle and repeat indicators
        // take secondary until their update methods retint them.
        if (accentColor == -1) // use toolbar theme color
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        }
        else
        {
            primaryIconColor = accentColor;
        }
        secondaryIconColor = primaryIconColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), primaryIconColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryIconColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(primaryIconColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(primaryIconColor);
        }
    }

    ////////////////////////////////
    //
    // shuffle and repeat modes
    //
    ////////////////////////////////

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        // Sets the mode on our playlist, reshuffling it for SHUFFLE, then on the service's list,
        // which is reshuffled only when its order differs from ours, so a shared or identically
        // ordered list is shuffled once. The icon, the PLAYLIST_MODE preference and the optional
        // toast follow.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || servicePlaylist.hasSameOrder(playlist) == false))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        // Unlike shuffle, the service takes the mode through setRepeatMode rather than by editing
        // its list; the field playlist, the icon, the REPEAT_MODE preference and the optional
        // toast follow.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    private void setSoundWithPermission(int requestCode, int requestArg)
    {
        // Needs WRITE_EXTERNAL_STORAGE before setSound. Without it the request is remembered and
        // the permission asked for with requestCode as the permission request code, after a
        // rationale dialog when the platform says one is due; onRequestPermissionsResult then
        // finishes it. With it, codes 1, 2 and 3 map to ringtone, notification and alarm.
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = requestArg;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(
                                        Audio470930.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }

                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    Audio470930.this.pendingRequestCode = -1;
                                    Audio470930.this.pendingRequestArg = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Audio470930.this.pendingRequestCode = -1;
                            Audio470930.this.pendingRequestArg = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        // permission granted, proceed
        else
        {
            int ringtoneType;
            // Any code other than 1, 2 or 3 sets nothing and only clears the pending pair below.
            switch (requestCode)
            {
                default:
                {
                    break;
                }
                case 1:
                {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setSound(requestArg, ringtoneType);
                    break;
                }

                case 2:
                {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setSound(requestArg, ringtoneType);
                    break;
                }

                case 3:
                {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setSound(requestArg, ringtoneType);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound code passed to requestPermissions, and the row comes from
        // pendingRequestArg. A denied or empty result sets nothing, other codes go to super, and
        // the pending pair is cleared in every case.
        int requestArg;
        int ringtoneType;

        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                   requestArg = this.pendingRequestArg;
                   ringtoneType = RingtoneManager.TYPE_RINGTONE;
                   setSound(requestArg, ringtoneType);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    requestArg = this.pendingRequestArg;
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setSound(requestArg, ringtoneType);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    requestArg = this.pendingRequestArg;
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setSound(requestArg, ringtoneType);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private boolean isPhoneAvailable()
    {
        // Only PHONE_TYPE_NONE makes this false; a missing TelephonyManager counts as a phone
        // being present.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getSoundTypeLabel(int type)
    {
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        int labelResId = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                labelResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                labelResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                labelResId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(labelResId);
    }

    ////////////////////////////////
    //
    // set a playlist item as ringtone, notification or alarm sound
    //
    ////////////////////////////////

    private void setSound(int pos, int type)
    {
        // Checks in order: mounted external storage, a playlist, a valid row, not a live stream,
        // and a phone radio for ringtones; the first failure shows a toast and returns. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the type, and answers through
        // the broadcasts SetRingtoneReceiver listens for.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) != true)
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist.isValidIndex(pos))
        {
            selectedItem = playlist.getItem(pos);
        }
        if (selectedItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLiveStream() == true)
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (isPhoneAvailable() == false &&
            type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
        setRingtoneIntent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /////////////////////////////////////
    //
    // show track info dialog once metadata is available
    //
    //////////////////////////////////////

    void showTrackInfo(final AudioItem item, final StreamInfo result)
    {
        // Called from metadata task callbacks; clears the pending task and item, then builds the
        // dialog text on the handler's thread, the main thread where the handler was created.
        pendingTask = null;
        pendingTrackItem = null;

        if (handler == null)
        {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // StreamInfo.empty() is compared by reference and treated like null: only the
                // title is shown, with no stream section.
                if (result != null && result != StreamInfo.empty())
                {
                    // With stream info, the title gains the current song after a blank line when
                    // one is known, and the stream section lists status, listeners and bitrate one
                    // per line. Example: item Radio with song Tune gives Radio, a blank line, then
                    // Tune.
                    String newLine = System.getProperty("line.separator");
                    trackInfoTitle = result.getSongTitle().length() > 0 ?
                        item.title + newLine + newLine + result.getSongTitle() : item.title;
                    // A nonzero status counts as online and zero as offline.
                    String currentStatus = getString(result.status != 0 ?
                        R.string.metadata_status_online : R.string.metadata_status_offline);
                    trackInfoShoutcast =
                        (currentStatus + newLine +
                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                        getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                        getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate, result.bitrate));
                }
                else
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // The stream path has no artist, album or year, so onPrepareDialog hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                hasNewHtml(item.uri);
            }
        });
    }

    private boolean hasNewHtml(String html)
    {
        // False for null and for the value held in lastBadHtml; any other string counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items handled here set result true and skip super. Shuffle items, and repeat items
        // without a playlist, go on to super after any work done here.
        boolean result = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId())
        {
            case R.id.stop:
            {
                result = true;
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.goto_current_track:
            {
                result = true;
                // Shows a no_current_track toast and nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_off:
            {
                result = false; // defer to super
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                result = false; // defer to super
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat changes need a playlist; without one nothing is set and super receives
                // the item.
                if (playlist != null)
                {
                    result = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    result = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    result = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }

            case R.id.refresh:
            {
                result = true;
                // The scroll position is saved first so refreshPlaylistList can scroll back to it
                // once the expanded list arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share:
            {
                // With a track in the service, the text is its now-playing text, unless empty or
                // no_track, plus the uri of a remote item. Otherwise the playlist's current item
                // goes through buildNowPlayingText, and an empty result falls back to the app
                // name. Example: text Song with a remote uri gives listening_to(Song), a space and
                // the uri.
                result = true;
                Intent shareIntent = null;
                String typeExtra = "text/plain";
                String nowPlayingText = "";
                if (audioService != null &&
                    audioService.hasTrack() == true)
                {
                    String nowPlayingTrack = audioService.getNowPlayingText();
                    if (nowPlayingTrack != null &&
                        nowPlayingTrack.length() > 0 &&
                        nowPlayingTrack.equals(getString(R.string.no_track)) == false)
                    {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingTrack);
                    }

                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isRemote() == true)
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentAudioItem.uri;
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText =
                        getString(R.string.listening_to, AppDefaults.getAppName(this, Audio470930.this.appNameId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(typeExtra);
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            }

            default:
            {
                break;
            }
        }
        return (result == true) ? result : super.onOptionsItemSelected(item);
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // Example: title Song, no artist, album Best and year 1999 give Song (Best, 1999); adding
        // artist Ann gives Song (Ann, Best, 1999). A remote item adds a space and its uri, and an
        // item without a title uses its uri alone.
        String nowPlayingText = "";
        if (item != null)
        {
            String track = item.title;
            if (track != null && track.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist == true || hasAlbum == true || hasYear == true)
                {
                    String details = track + " (";
                    if (hasArtist == true)
                    {
                        details += artist;
                        if (hasAlbum == true)
                        {
                            details += ", " + album;
                        }
                        if (hasYear == true)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum == true)
                    {
                        details += album;
                        if (hasYear == true)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear == true)
                    {
                        details += year;
                    }
                    track = details + ")";
                }
                if (item.isRemote())
                {
                    nowPlayingText = (track.length() > 0 ? track + " " : track) + item.uri;
                }
                else
                {
                    nowPlayingText = track;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                nowPlayingText = item.uri;
            }
        }
        // A non-empty result is wrapped in listening_to. It stays empty when item is null or has
        // neither a title nor a uri, so callers can fall back to the app name.
        return nowPlayingText.length() > 0 ?
            getString(R.string.listening_to, nowPlayingText) : "";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the row position set in onCreateTrackContextMenu; -1 is not one of these
        // positions and goes to super.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        Intent actionIntent = null;

        // The group id selects the action, using the codes set in onCreateTrackContextMenu.
        switch (item.getGroupId()) {

            case 6: // track info
            {
                // Stores the item and opens the progress dialog; onPrepareDialog starts the
                // metadata fetch for it.
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            case 1: // ringtone
            {
                // Ringtone, notification and alarm first need WRITE_SETTINGS on API 23 and later;
                // requestWriteSettingsPermission remembers the code and row and continues through
                // onActivityResult. A disabled entry breaks out to the final return true.
                if (ringtoneEnabled == true)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, position);
                    } else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }
            case 2: // notification sound
            {
                if (notificationEnabled == true)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, position);
                    } else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }
            case 3: // alarm sound
            {
                if (alarmEnabled == true)
                {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }
            case 4: // share
            {
                if (shareEnabled == true)
                {
                    // Builds share text for the chosen row with the same app-name fallback as the
                    // toolbar share; a missing playlist or item shows a toast and reaches the
                    // final return true.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText =
                                    getString(R.string.listening_to, AppDefaults.getAppName(this, Audio470930.this.appNameId));
                            }
                            actionIntent = new Intent(Intent.ACTION_SEND);
                            actionIntent.setType("text/plain");
                            actionIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (actionIntent != null) {
                        startActivity(actionIntent);
                        return true;
                    }
                }
                break;
            }

            case 11: // start downloading and play when done
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() == true &&
                        audioItem.type.isLiveStream() == false)
                    {
                        // Fresh request codes keep these PendingIntents from matching ones made
                        // for earlier rows, since PendingIntent matching ignores extras and the
                        // intents differ only there.
                        int requestCode = IdGenerator.next();
                        Playlist resettingPlaylist = this.playlist;
                        String requestTitle = audioItem.title;
                        // The play intent names the row, the playlist id, the manager's action
                        // prefix, the title and a PendingIntent that loads the saved playlist
                        // file, all wrapped in one PendingIntent handed to the download.
                        Intent autoPlayIntent = new Intent("com.bramemex.rhomairamamp3.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                        if (resettingPlaylist != null)
                        {
                            autoPlayIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_ID", resettingPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio470930_PlaylistManager.getActionPrefix());
                        if (requestTitle != null && requestTitle.isEmpty() == false)
                        {
                            autoPlayIntent.putExtra("com.bramemex.rhomairamamp3.extra.TITLE", requestTitle);
                        }
                        Intent playlistLoadIntent =
                            Audio470930_PlaylistManager.createLoadIntent(this, "Audio470930_playlist.json");
                        autoPlayIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent autoPlayIntentPending =
                            PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayIntentPending != null)
                        {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD intent with the uri, AUTOPLAY true and the same
                            // PendingIntent starts the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntentPending);
                            } else
                            {
                                // start download in AudioCacheService via intent
                                Intent downloadIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT", autoPlayIntentPending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent shows an error toast but still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }

            case 12: // download again
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() == true &&
                        audioItem.type.isLiveStream() == false)
                    {
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY false starts the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            case 13: // cancel download
            {
                // Cancelling needs the bound cache service; without it the item breaks out to the
                // final return true with nothing done.
                if (this.playlist != null &&
                    audioCacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            case 14: // fall through
            case 15:
            {
                // Both codes start the row through playTrack, like a plain row click.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: // pause
            {
                // Pause, and stop below, act only on the row that is the current track of a
                // playlist the service shares with us; any other row breaks out with nothing sent.
                if (audioService != null && this.playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                    return true;
                }
                break;
            }

            case 17: // stop
            {
                if (audioService != null && this.playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                    return true;
                }
                break;
            }

            case 18: // rewind to start
            {
                // On the service's current row the player seeks to 0 and the cached progress
                // resets; on any other row only the cached progress resets, which needs the cache
                // service. The rows redraw when something was reset.
                if (audioService != null && this.playlist != null)
                {
                    boolean refreshList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                        }
                        refreshList = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                        refreshList = true;
                    }
                    if (refreshList == true)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: // delete cached file
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // with the uri starts the service.
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent deleteCacheIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteCacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", audioItem.uri);
                        startService(deleteCacheIntent);
                        return true;
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Breaks land here, so an item of a known group counts as handled even when nothing was
        // done.
        return true;
    }

    /////////////////////////////////////
    //
    // remember current playlist position
    //
    ///////////////////////////////////

    @Override
    protected void onPause()
    {
        // The list position and selection are saved every time the screen leaves the foreground;
        // retainingConfig is cleared and set again only by onRetainCustomNonConfigurationInstance.
        super.onPause();
        savePosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a metadata fetch in flight and stops the blink timer before the activity goes;
        // audioService is dropped here, after onStop has unbound.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;

        if (blinkTask != null)
        {
            blinkTask.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable list is refreshed from the manager's last status: EXPANDED expands again,
        // SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable == true)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio470930_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L); // 1 day = 24 hours * 60 minutes * 60 seconds * 1000 milliseconds
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys must match those read in onCreate. The description scroll is taken from the
        // live view only while the info dialog shows; otherwise no TrackInfoScrollY entry is
        // written and onCreate reads 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true &&
            trackInfoView != null)
        {
            View descriptionScroll = trackInfoView.findViewById(R.id.scrollview);
            if (descriptionScroll != null)
            {
                trackInfoScrollY = descriptionScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    ///////////////////////////////////////////////
    //
    // prepare dialog before display
    // - show/hide appropriate elements and update text if needed
    //
    ///////////////////////////////////////////////

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // For the info dialog, fills trackInfoView from the trackInfo fields; an empty title shows
        // track_has_no_title. For the progress dialog, starts the fetch for pendingTrackItem:
        // stream metadata for live streams, tags from an asset or a file otherwise.
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO)
        {
            // Nothing is filled when the flag is off or the view was never inflated.
            if (showingTrackInfo == false || trackInfoView == null)
            {
                return;
            }
            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null)
            {
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                    getString(R.string.track_has_no_title));
            }

            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section follows one rule: non-empty text shows its heading, rule line and text,
            // while empty or null hides all three with GONE so no blank gap remains.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeader != null)
                {
                    artistHeader.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null)
                {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeader != null)
                {
                    artistHeader.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null)
                {
                    artist.setVisibility(View.GONE);
                }
            }

            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeader != null)
                {
                    albumHeader.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null)
                {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeader != null)
                {
                    albumHeader.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null)
                {
                    album.setVisibility(View.GONE);
                }
            }

            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeader != null)
                {
                    yearHeader.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null)
                {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeader != null)
                {
                    yearHeader.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null)
                {
                    year.setVisibility(View.GONE);
                }
            }

            View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeader != null)
                {
                    shoutcastHeader.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null)
                {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeader != null)
                {
                    shoutcastHeader.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null)
                {
                    shoutcast.setVisibility(View.GONE);
                }
            }

            View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeader != null)
                {
                    descriptionHeader.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null)
                {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    final ScrollView descriptionScroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (descriptionScroll != null)
                    {
                        // The scroll is posted so it runs after the view has laid out the new
                        // description text.
                        descriptionScroll.post(new Runnable() {
                            @Override
                            public void run() {
                                descriptionScroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeader != null)
                {
                    descriptionHeader.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null)
                {
                    description.setVisibility(View.GONE);
                }
            }
        }

        else if (dialogId == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                boolean streaming = item.type.isLiveStream();
                if (streaming == true)
                {
                    // A stream whose uri is not new by hasNewHtml skips the fetch and opens the
                    // info dialog with empty stream info, which shows only title and description.
                    if (hasNewHtml(item.uri) == true)
                    {
                        pendingTrackItem = item;
                        FetchMetadataTask streamTask = new FetchMetadataTask(
                            new MetadataTask2.ResultListener() {
                                @Override
                                public void onResult(StreamInfo result)
                                {
                                    Audio470930.this.showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String streamUrl, int code)
                                {
                                    // On error the listener helper reports the failure, the
                                    // pending fields clear, and an error runnable is posted to the
                                    // handler.
                                    new Audio470930MetadataListener(Audio470930.this, item).onError(streamUrl, code);
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    handler.post(new Audio470930ErrorRunnable(Audio470930.this));
                                }
                            });
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingTrackItem = item;
                // Shared by the asset and file tasks. It posts to the handler, swaps the progress
                // dialog for the info dialog, and fills artist, album and year from the tags,
                // using empty strings for a null info or null fields.
                DialogCallback tagListener =
                    new DialogCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler == null)
                            {
                                return;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = info != null && info.artist != null ? info.artist : "";
                                    trackInfoAlbum = info != null && info.album != null ? info.album : "";
                                    trackInfoYear = info != null && info.year != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    };

                if (item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    pendingTask = assetTask;
                    try
                    {
                        String assetUri = item.uri;
                        String destFolder = playlist != null ? playlist.folder : null;
                        // Example: playlist folder music and uri a.mp3 open music/a.mp3 from
                        // assets; a null or empty folder opens a.mp3.
                        String assetPath = destFolder != null && "".equals(destFolder) == false ?
                            destFolder + "/" + assetUri : assetUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the info dialog still opens, with just
                        // title and description, through showTrackInfo with empty stream info.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio470930.this.showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets are read as files by their uri.
                FileMetadataTask fileTask = new FileMetadataTask(tagListener);
                pendingTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item there is nothing to fetch, so the progress dialog is removed.
            if (handler != null)
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    ////////////////////////////////////
    //
    // refresh action animation
    //
    ////////////////////////////////

    private void startRefreshAnimation()
    {
        // Puts the progress layout into the refresh item as its action view; before the menu
        // exists, refreshAnimating records the request and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else
        {
            // start once the menu item is available
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Removing the action view brings back the plain refresh icon; the flag is cleared even
        // when there is no menu item.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    ///////////////////////////////////////
    //
    // create dialog for track info, or progress
    // while waiting for track data
    //
    ///////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // The info dialog's view is kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState, and OK and cancel both clear showingTrackInfo. The progress dialog
        // is indeterminate, and cancelling it cancels the pending task.
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(Audio470930.this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(Audio470930.this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio470930.this.showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio470930.this.showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(Audio470930.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // removeDialog also drops the managed dialog, so the next showDialog
                            // builds a fresh one.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                return progressDialog;
            }

            default:
            {
                return super.onCreateDialog(dialogId);
            }
        }
    }
}
