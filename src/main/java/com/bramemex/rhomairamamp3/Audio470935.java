/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle, repeat and seek controls that drive AudioService. The playlist field is built from
 * resource arrays or, for expandable lists, loaded and expanded by Audio470935_PlaylistManager,
 * whose results arrive as local broadcasts and are handed to the service and adapter. onStart
 * binds the playback and cache services and registers three receivers, onStop unbinds and
 * unregisters them, and onServiceConnected reconciles the playlist and runs any pending auto-play.
 * Per-track context menus set ringtones via a permission chain, manage downloads and open track
 * info dialogs filled by metadata tasks.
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

/**
 * Serves as click listener for the control buttons and as track click and context-menu listener
 * for the PlaylistAdapter, which refreshAdapter creates with this activity passed in for those
 * roles.
 */
public class Audio470935
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    private static boolean debugEnabled = true;

    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    /**
     * These small overrides answer AndromoActivity's configuration queries: the analytics type and
     * title, whether the parent is reachable under the "material" theme, the parent class names
     * from a string array, and that this screen is neither a detail screen nor one that handles a
     * custom window color.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470935_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Path given to both PlaylistBuilder uses here, the resource-built list in onCreate and the
     * playlist handed to the manager in expandPlaylist, so both builds carry the same path.
     */
    private static final String PLAYLIST_ID = "Audio470935/playlist_898883_657132_470935";

    // Views
    private ImageButton playButton, pauseButton;

    // Saved instance state keys
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";

    /**
     * Keys in the getPrefs() file holding the enum name of the chosen shuffle and repeat modes;
     * setShuffleMode and setRepeatMode write them and getShuffleMode and getRepeatMode read them,
     * so the choice outlives this activity and applies to every playlist it builds.
     */
    private static final String PLAYLIST_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Gives "audio_event": "Audio" lower-cased to "audio", followed by the "_event" suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ringtone result actions; onStart registers SetRingtoneReceiver for both of them on the local
     * broadcast manager, with the default category.
     */
    private static final String RINGTONE_SET_ACTION =
            "com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET";

    private static final String RINGTONE_ERROR_ACTION =
            "com.bramemex.rhomairamamp3.SetRingtoneService.ERROR";

    // Broadcast Actions
    private static final String PLAYLIST_LOADED_ACTION =
            "com.bramemex.rhomairamamp3.Audio470935.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Together with the loaded action above, these five actions form PlaylistManagerReceiver's
     * filter: not-loaded leads to an expansion, loaded and expanded replace the playlist, saved is
     * received too, and an expansion error stops the refresh spinner.
     */
    private static final String PLAYLIST_NOT_LOADED_ACTION =
            "com.bramemex.rhomairamamp3.Audio470935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED_ACTION =
            "com.bramemex.rhomairamamp3.Audio470935.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED_ACTION =
            "com.bramemex.rhomairamamp3.Audio470935.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_ERROR_ACTION =
            "com.bramemex.rhomairamamp3.Audio470935.PlaylistManager.broadcast.ERROR";

    // Data Members
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, or -1 for none. Whichever of
     * refreshAdapter and onServiceConnected first finds both a playlist and a service consumes it
     * and resets it to -1, whether or not playback actually started.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from the notification, asking for track 0 to start
     * once playlist and service are ready; when autoPlayTrack is set it is served instead and this
     * flag is cleared with it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu then applies the spinner. Carried across recreation in the saved state.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh menu item in the options menu; onCreate sets it only for expandable
     * playlists, and it is restored from the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Whether the track resource arrays need expanding by the playlist manager; expandable lists
     * arrive asynchronously, get a refresh item, are saved in onStop and have their manager status
     * re-checked in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is up; its OK button and cancel clear it, and
     * onPrepareDialog fills that dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in the next onPause.
     */
    private boolean retainingConfig;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved in
     * onSaveInstanceState and re-applied in onCreate; updatePlaybackUi compares it with the
     * no_track text.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    int appNameId = -1;
    private int toolbarColor;

    // Colors of the active and inactive icons in the media controls
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors start equal; applyToolbarColors replaces them with theme colors. The shuffle and
     * repeat indicators use activeColor when their mode is on and inactiveColor when it is off,
     * while play, pause, previous, next and the texts use activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // Intent receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * and onStop unregisters it and sets it back to null, so a second onStart cannot register
     * twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;


    // Track Info dialog
    int trackInfoScrollY;
    /**
     * Track info dialog contents, set by the metadata callback or fillTrackInfo, read by
     * onPrepareDialog and written to the saved state so the dialog can be refilled after
     * recreation; trackInfoScrollY restores the description's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    // Metadata Temporaries
    AudioItem pendingItem;
    /**
     * The metadata fetch in flight and the item it is for. A result, an asset open failure or
     * cancelling the progress dialog clears both; pendingItem is also saved and, on restore, makes
     * onCreate treat track info as pending when choosing the playlist age.
     */
    MetadataTask metadataTask;
    /**
     * Address whose stream metadata hasNewHtml skips; volatile, so a write from any thread is seen
     * by the UI thread that reads it, and it is carried through the saved state under
     * LAST_BAD_7_HTML_KEY.
     */
    volatile String lastBadHtml;

    // Cache Helpers
    private AudioCacheListener pendingTask;
    /**
     * Background reconciliation of cache entries with the playlist, started when the cache service
     * connects and cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheSyncTask;
    private AudioCacheService cacheService;
    /**
     * Connection to AudioCacheService; the bind happens in onStart and the unbind in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceName,
                                             IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // Unwraps the service instance held by the ServiceBinder and marks the cache as bound.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Set up the cache to use
            cacheService.setCurrentFile("audio_cache.dat");
            // After choosing the shared cache file above, asks the service to merge in and delete
            // this screen's legacy cache file, then starts the sync task that compares cache
            // entries with the playlist.
            cacheService.requestMergeAndDelete(getLegacyCacheFileName());
            cacheSyncTask = new PlaylistCacheTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            // Drops the bound flag and any pending cache listener; the cacheService reference
            // itself is only cleared in onStop.
            cacheBound = false;
            pendingTask = null;
        }
    };
    /**
     * Set from bindService's return value in onStart and by the callbacks above; onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;

    // Blinker
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time text between visible and invisible, giving the
            // blink shown while paused; stopBlinking leaves it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Audio Service
    private AudioService audioService;
    /**
     * Reconciles the screen with AudioService each time the binding completes: refreshes the
     * controls, resumes blinking when paused on this playlist, shares or adopts the playlist, runs
     * any pending auto-play and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName serviceName,
                                             IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Do UI update
            updatePlaybackUi();

            // Restart the blink timer if needed
            if ((audioService != null)
                    && isPlayingCurrentPlaylist()
                    && (audioService.getState()
                    == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Update the current playlist
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or no tracks takes this playlist without starting
                // playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                } else {
                    // When the service already holds the same playlist, this screen switches to
                    // the service's instance so the adapter shows the index and order the service
                    // advances, instead of a separate copy that would drift from it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }

                    }
                }

                // And if we need to auto-play, do that now. As in refreshAdapter, it only starts
                // when the service is stopped, or paused on a different playlist.
                boolean isIdle = audioService.isStopped()
                        || ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())));
                // Example: launched with AutoPlayTrack 3 while the service is stopped, isIdle is
                // true and track 3 plays; if the service is paused on this same playlist, nothing
                // starts. Either way the request is cleared, so a later rebind does not replay it.
                if (autoPlayTrack >= 0) {
                    // Auto-play a particular track
                    if (isIdle) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Auto-play the first track
                    if (isIdle) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }

            // Runs even when no playlist is set yet, so the indicators show the stored modes.
            updateModeIndicators();

        }

        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            // Only the flag changes; audioService still refers to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * serviceBinding marks a bind that has been requested but has not connected yet, so onStart
     * does not bind twice; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private Playlist playlist;

    /**
     * Feature switches checked when building and handling the context menu and, for
     * shareMenuEnabled, the toolbar share item; all of them start true.
     */
    private boolean ringtoneEnabled    = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled        = true;
    private boolean shareEnabled        = true;
    private boolean shareMenuEnabled    = true;

    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Menu group id for Share. The group of each context menu entry chooses the action in
     * onContextItemSelected, while the item id carries the track index.
     */
    private static final int SEND_ITEM = 4;

    // Ringtone type constants
    private static final int SET_RINGTONE = 1;
    /**
     * Sound types sent as RINGTONE_TYPE to SetRingtoneService; getSoundTypeName turns each into a
     * label and rejects any other value.
     */
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 4;

    // Permission-related variables
    private static final int REQUEST_WRITE_RINGTONE_PERMISSION = 1;
    /**
     * Request codes shared by the runtime storage permission request and pendingRequestCode;
     * REQUEST_WRITE_SETTINGS_PERMISSION marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_WRITE_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * The sound action waiting on a permission: its request code and the track index, both -1 when
     * nothing waits. They are set before any prompt and reset once the prompt is declined or the
     * sound has been handed to setSoundOfType.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * One Toast reused by showToast, so rapid mode changes replace the text of the shown toast
     * instead of queueing new ones.
     */
    private Toast toast = null;

    // Blinker
    private boolean blinkOn = false;

    // Playlist box
    private MenuItem refreshItem;

    /**
     * Builds the share text for an item: the title with album, artist and year in parentheses,
     * plus the address for remote items. Example: title "Song", album "Best", no artist, year
     * "1990" gives "Song (Best, 1990)", which is then wrapped by the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            // Without a title only the item's address is used, and with neither the result is the
            // empty string, which callers replace with the app name.
            if ((title != null) && (title.length() > 0)) {
                // We have something. Let's append extras
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum  = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear   = (year != null) && (year.length() > 0);

                // Only present parts are listed, each after a comma except the first: artist "X"
                // alone gives "Song (X)".
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            // We have album and artist
                            title += ", " + artist;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                // Remote items get a space and their address after the title; local items keep the
                // title alone.
                description = (item.isRemote())
                        ? ((title.length() > 0) ? (title + " ") : title) + item.uri
                        : title;

            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                description = item.uri;
            }
        }

        // A non-empty result goes through the listening_to format; an empty one is returned as is.
        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Inflates the music controls, wires their buttons, sets up the list, restores saved dialog,
     * title and menu state, then either builds the playlist from resources or asks the manager to
     * load it. The auto-play request is taken from the launching intent only on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio470935_activity_title);

        //----------------
        // Music Controls
        //----------------
        ViewStub ms = (ViewStub) findViewById(R.id.music_controls);

        // The controls come from a ViewStub; when inflation yields no view, the stub is hidden.
        if (ms != null) {
            ms.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id its own layout gives it.
            ms.setInflatedId(-1);

            View musicControlsView = ms.inflate();
            if (musicControlsView == null) {
                ms.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayPauseButtons repeats the same lookup
        // while they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up RecyclerView
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size, letting it skip
        // a full relayout when rows change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            // -1 marks appNameId unset. It is filled once here and later passed to
            // AppDefaults.getAppName.
            appNameId = AppDefaults.getAppNameId(this);
        }

        // Restore state
        boolean wasShowingTrackInfo = false;
        // Restores the state written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            //---------------------
            // Saved instance data
            //---------------------
            // Track Info Dialog
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            // Did the last metadata fail?
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);

            // A saved pending item means a metadata fetch was under way, which counts as showing
            // track info when choosing the playlist age below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Re-applies the last status title to the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Action bar
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // Playlist data
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        // Set up the playlist
        boolean notificationPending = false;
        // Intent data
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does not
        // request playback again; fromNotification suppresses the default auto-play of track 0.
        if (intent != null) {
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            notificationPending = intent.getBooleanExtra(
                    "fromNotification",
                    false);
        }

        // Example: a plain launch gives true; a launch from the notification, or any recreation,
        // gives false.
        autoPlayPending = (savedInstanceState == null) &&
                (!notificationPending);

        // When the manager is not already loading, decide between the asynchronous expandable path
        // and a list built directly from the resource arrays.
        if (!Audio470935_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio470935_track_types,
                    R.array.Audio470935_track_files);

            // Not Expandable? Make it ready now. Expandable list is made ready after
            // load/expand
            if (playlistExpandable) {
                // The playlist arrives later through PlaylistManagerReceiver; 86400000 ms, one
                // day, or 0 is sent as the maximum age of the LOAD request.
                refreshNeeded = true;
                // Skip the cached playlist while track info is being shown
                loadPlaylist((!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L);

            } else {
                // Non-expandable so no refresh
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Builds the list from the parallel file, title, description and type arrays, with
                // the stored shuffle and repeat modes and this class's name as id, as
                // expandPlaylist also does.
                builder.path = PLAYLIST_ID;
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio470935_track_files,
                        R.array.Audio470935_track_titles,
                        R.array.Audio470935_track_descriptions,
                        R.array.Audio470935_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // Installs the adapter and may start auto-play if the service is already bound.
                refreshAdapter();
            }

        } else {

            // A load is already running: only a fresh start recomputes whether the list is
            // expandable, since recreation restored that value from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio470935_track_types,
                        R.array.Audio470935_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows the refresh spinner, or marks it pending until the menu exists.
            if (Audio470935_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //----
        // Ads
        //----
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the control colors from the toolbar theme.
        applyToolbarColors(-1);

    }

    /**
     * Saves dialog, metadata, menu, playlist and title state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Track Info Dialog
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Did the last metadata fail?
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        // Track Info Dialog

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Action bar
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        // Playlist data
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status Text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Plays the tapped row; negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for the track at position. Each entry uses its group id to choose
     * the action and the track index as item id, so onContextItemSelected can recover both;
     * nothing is added when there is no playlist or the index is invalid.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog; without an item only a generic header is
                // set.
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }


            // Ringtone
            if ((ringtoneEnabled) && hasCellularPhone()) {
                // Group 1, offered only where hasCellularPhone accepts the device; groups 2 and 3
                // follow for notification and alarm sounds.
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            // Notification sound
            if (notificationEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            // Alarm sound
            if (alarmEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        SEND_ITEM,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
            // Download actions appear only for cacheable items that are not live streams: 11
            // download and play, 12 download, 13 cancel, 19 delete.
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Dispatches a context menu choice: the group id picks the action and the item id is the track
     * index set in onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Items with id -1 carry no track index and go to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        boolean proceedWithRingtoneSave = false;
        Intent intent = null;

        int group = item.getGroupId();
        switch (group) {
            case SEND_ITEM:
                // Share sends plain text through ACTION_SEND; an item with no title and no address
                // falls back to listening_to with the app name, and a missing item or playlist
                // shows an error toast instead.
                if (shareEnabled) {
                    String description = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description =
                                        getString(
                                                R.string.listening_to,
                                                AppDefaults.getAppName(
                                                        this,
                                                        appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }

                }

                break;

            // Sound actions: with write-settings access, or below Android M, go straight to the
            // storage permission step; otherwise ask for access first. Example: group 2 on track 5
            // calls setSoundWithPermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, 5).
            case 1:     // Ringtone
                proceedWithRingtoneSave = ringtoneEnabled;

                if (proceedWithRingtoneSave) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_RINGTONE_PERMISSION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE_PERMISSION, id);
                    }
                    return true;
                }
                break;
            case 2:     // Notification sound
                proceedWithRingtoneSave = notificationEnabled;

                if (proceedWithRingtoneSave) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, id);
                    }
                    return true;
                }
                break;
            case 3:     // Alarm sound
                proceedWithRingtoneSave = alarmEnabled;

                if (proceedWithRingtoneSave) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_ALARM_PERMISSION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_ALARM_PERMISSION, id);
                    }
                    return true;
                }
                break;

            case 6: // Track Info
                // Show Track Info for this item
                if (playlist != null) {
                    // Stores the item and opens the progress dialog; onPrepareDialog then starts
                    // the metadata fetch that matches the item kind.
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }

                }
                break;

            case 11:    // Download
                // Download item for caching
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(id);
                    if ((audioItem != null)
                            && audioItem.isCacheable()
                            && (!audioItem.type.isLiveStream())) {

                        // A fresh id per download keeps each PendingIntent distinct, since
                        // PendingIntents whose intents differ only in extras and share a request
                        // code are treated as one.
                        int operationId = IdGenerator.next();

                        Playlist cachePlaylist = playlist;
                        String description = audioItem.title;

                        // The PLAY intent handed to the cache service for auto-play: track index,
                        // player type, playlist id, manager action prefix and, when present, the
                        // title.
                        Intent serviceIntent
                                = new Intent(
                                "com.bramemex.rhomairamamp3.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        serviceIntent.putExtra(
                                "com.bramemex.rhomairamamp3.extra.TRACK_INDEX",
                                id);
                        serviceIntent.putExtra(
                                "com.bramemex.rhomairamamp3.extra.PLAYER_TYPE",
                                0);

                        if (cachePlaylist != null) {
                            serviceIntent.putExtra(
                                    "com.bramemex.rhomairamamp3.extra.PLAYLIST_ID",
                                    cachePlaylist.id);
                        }
                        serviceIntent.putExtra(
                                "com.bramemex.rhomairamamp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio470935_PlaylistManager.getActionPrefix());
                        if (description != null
                                && !description.isEmpty()) {
                            serviceIntent.putExtra(
                                    "com.bramemex.rhomairamamp3.extra.TITLE",
                                    description);
                        }

                        // A manager LOAD request for the playlist file travels along as a
                        // PendingIntent extra, with its own fresh request code.
                        Intent loadIntent = Audio470935_PlaylistManager.createLoadIntent(
                                this,
                                "Audio470935_playlist.json");

                        serviceIntent.putExtra(
                                "com.bramemex.rhomairamamp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));

                        // Flags 0 would reuse a matching PendingIntent with its old extras; the
                        // unique operationId keeps a new one from matching.
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                operationId,
                                serviceIntent,
                                0);

                        // With the cache service bound the download starts directly; otherwise an
                        // explicit DOWNLOAD intent with AUTOPLAY true starts AudioCacheService,
                        // and the result is reported as handled either way.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent
                                        = new Intent(
                                        "com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.bramemex.rhomairamamp3.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.bramemex.rhomairamamp3.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                }

                return true;

            case 12:    // Queue

                // Save the item for caching
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(id);
                    if ((audioItem != null)
                            && audioItem.isCacheable()
                            && (!audioItem.type.isLiveStream())) {
                        // Queues a download without auto-play, directly when bound, otherwise
                        // through a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 13:    // Stop Download
                if (playlist != null) {
                    // Stop and delete the item
                    if (cacheService != null) {
                        // Cancelling needs the bound service; without a binding the choice does
                        // nothing but is still reported as handled.
                        AudioItem audioItem =
                                playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                return true;

            // Stream and play both start the track through playTrack.
            case 14:    // Stream
            case 15:    // Play
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;


            // Pause and stop act only when the service holds this playlist and the chosen track is
            // its current one; otherwise the case breaks out to the handled return below.
            case 16:    // Pause
                if ((audioService != null)
                        && (playlist != null)) {
                    boolean isCurrentPlaylist
                            = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist
                            && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;


            case 17:    // Stop
                if ((audioService != null)
                        && (playlist != null)) {
                    boolean isCurrentPlaylist
                            = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist
                            && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Rewind: for the current track of this playlist, seek the service to 0 and reset the
            // cached progress; for another track only the cached progress is reset. The list is
            // then redrawn so the row shows the new position.
            case 18:    // Rewind
                if ((audioService != null)
                        && (playlist != null)) {

                    boolean needUpdate = false;

                    boolean isCurrentPlaylist
                            = playlist.isSameAs(audioService.getPlaylist());

                    if (isCurrentPlaylist
                            && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(
                                    playlist.getUri(id),
                                    0);
                        }

                        needUpdate = true;

                    } else if (cacheService != null) {
                        cacheService.setProgress2(
                                playlist.getUri(id),
                                0);

                        needUpdate = true;
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Removes the cached copy, directly when bound, otherwise through a DELETE intent to
            // AudioCacheService.
            case 19:    // Delete from Cache
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);

                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }


        // Cases that break end here and count as handled; only the default branch and id -1 reach
        // the superclass.
        return true;
    }

    /**
     * Managed dialog ids: 3 is the progress dialog shown while metadata loads, 2 is the track info
     * dialog.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Creates the two managed dialogs; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds a fresh one.
                progDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });

                dialog = progDialog;
                break;
            }

            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and its scroll view.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so the dialog is neither refilled nor
                // saved as open afterwards.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                // Create the AlertDialog
                dialog = builder.create();
                break;
        }


        // Return generated dialog
        return ((dialog != null)) ? dialog : super.onCreateDialog(id);
    }

    /**
     * Runs on each showDialog. For the progress dialog it starts a metadata fetch chosen by item
     * kind: live stream, asset or local file. For the info dialog it fills each section from the
     * trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {

                    // Live streams: fetch server data unless this address is the one in
                    // lastBadHtml, in which case the dialog opens with empty stream data.
                    if (item.type.isLiveStream()) {

                        // Do metadata for live streams
                        if (hasNewHtml(item.uri)) {
                            // The stream task is kept in metadataTask so cancelling the progress
                            // dialog can stop it; its listener receives the result.
                            pendingItem = item;
                            MetadataTask2.ResultListener listener = new Audio470935MetadataListener(this, item);

                            FetchMetadataTask streamTask = new FetchMetadataTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});

                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        break;
                    }

                    pendingItem = item;
                    // Shared callback for asset and file fetches: it copies the results, clears
                    // the fetch state and posts the dialog swap to the handler, which was created
                    // with the activity on the main thread.
                    DialogCallback listener = new DialogCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            final String title = (info != null) ? info.title : null;
                            final String album = (info != null) ? info.album : null;
                            final String artist = (info != null) ? info.artist : null;
                            final String year = (info != null) ? info.year : null;
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        // An empty or missing fetched title falls back to the
                                        // playlist title; the shoutcast section stays empty for
                                        // items that are not streams.
                                        trackInfoTitle = ((title != null) && (title.length() > 0))
                                                ? title
                                                : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened by name, prefixed with the playlist folder when one is
                    // set: folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {

                        // Do metadata for local assets
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String assetName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null)
                                    && (!"".equals(folder))) {
                                assetName = folder + "/" + assetName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException ioex) {
                            // Opening the asset failed, so the dialog opens with only the playlist
                            // title and description.
                            ioex.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }

                        }
                        break;
                    }

                    // Do metadata for local files
                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    // Any other item is read as a local file at its address.
                    metadataTask = fileTask;
                    fileTask.execute(new String[]{item.uri});

                } else {
                    // Nothing to show, so dismiss the progress dialog and say so
                    if (handler != null) {
                        handler.post(new Audio470935ErrorRunnable(this));
                    }
                }
                break;

            }

            case 2: {
                // Fills the info dialog only while it is marked as showing.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv;
                        // A missing or empty title shows the track_has_no_title string.
                        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            tv.setText(
                                    ((trackInfoTitle == null)
                                            || (trackInfoTitle.length() == 0))
                                            ? getString(R.string.track_has_no_title)
                                            : trackInfoTitle);
                        }

                        // Each of the artist, album, year, shoutcast and description sections
                        // shows its heading, divider and text only when the value is non-empty,
                        // and hides all three otherwise.
                        View v0 = trackInfoView.findViewById(R.id.artist_heading);
                        View v1 = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null)
                                && (trackInfoArtist.length() > 0)) {
                            if (v0 != null) {
                                v0.setVisibility(View.VISIBLE);
                            }
                            if (v1 != null) {
                                v1.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v0 != null) {
                                v0.setVisibility(View.GONE);
                            }
                            if (v1 != null) {
                                v1.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }


                        v0 = trackInfoView.findViewById(R.id.album_heading);
                        v1 = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null)
                                && (trackInfoAlbum.length() > 0)) {
                            if (v0 != null) {
                                v0.setVisibility(View.VISIBLE);
                            }
                            if (v1 != null) {
                                v1.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (v0 != null) {
                                v0.setVisibility(View.GONE);
                            }
                            if (v1 != null) {
                                v1.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        v0 = trackInfoView.findViewById(R.id.year_heading);
                        v1 = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null)
                                && (trackInfoYear.length() > 0)) {
                            if (v0 != null) {
                                v0.setVisibility(View.VISIBLE);
                            }
                            if (v1 != null) {
                                v1.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (v0 != null) {
                                v0.setVisibility(View.GONE);
                            }
                            if (v1 != null) {
                                v1.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        v0 = trackInfoView.findViewById(R.id.shoutcast_heading);
                        v1 = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null)
                                && (trackInfoShoutcast.length() > 0)) {
                            if (v0 != null) {
                                v0.setVisibility(View.VISIBLE);
                            }
                            if (v1 != null) {
                                v1.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (v0 != null) {
                                v0.setVisibility(View.GONE);
                            }
                            if (v1 != null) {
                                v1.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }


                        v0 = trackInfoView.findViewById(R.id.description_heading);
                        v1 = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null)
                                && (trackInfoDescription.length() > 0)) {
                            if (v0 != null) {
                                v0.setVisibility(View.VISIBLE);
                            }
                            if (v1 != null) {
                                v1.setVisibility(View.VISIBLE);
                            }

                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the new text is laid out;
                                // before that the content may be too short to accept the offset.
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }

                            }

                        } else {
                            if (v0 != null) {
                                v0.setVisibility(View.GONE);
                            }
                            if (v1 != null) {
                                v1.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }


                    }


                }

                break;
            }


            default:
                break;
        }
    }

    /**
     * Private preferences file holding the shuffle and repeat modes; the list scroll position
     * lives in getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.bramemex.rhomairamamp3.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The stored mode name is parsed with valueOf, so it must match a RepeatMode constant; a
     * missing key reads as OFF. Without a preferences object the playlist's mode is used, then the
     * service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString(
                            PLAYLIST_REPEAT_MODE_KEY,
                            Playlist.RepeatMode.OFF.name()
                    ));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default name and
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(
                            PLAYLIST_SHUFFLE_MODE_KEY,
                            Playlist.ShuffleMode.SEQUENTIAL.name()
                    ));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Inflates the options menu: the share item is pinned to the toolbar or removed, and the
     * refresh item is kept only when refreshNeeded, receiving a pending spinner at once.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh handling
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the radio entries that match the stored modes: any shuffle mode other than SEQUENTIAL
     * checks "on", and repeat maps ONE_TRACK and ALL_TRACKS to their entries and anything else to
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the content ad again when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh stores the list scroll position, then asks the manager to rebuild the
            // playlist from the resource arrays.
            case R.id.refresh:
                // Get the playlist again
                savePlaylistPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shows the no_current_track message whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices apply only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share text: while the service has a track, its now-playing text unless it is the
            // no_track text, plus the address of a remote item; otherwise the current item of this
            // playlist; else the app name. Example: playing "Song" from a remote address gives
            // listening_to("Song"), a space and the address.
            case R.id.share:

                String description = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    // This is playing
                    String title = audioService.getNowPlayingText();
                    if ((title != null)
                            && (title.length() > 0)
                            && (!title.equals(getString(R.string.no_track)))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                } else {
                    // Nothing is playing
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        // Nothing playing: describes this playlist's current item when one is set.
                        description = describeItem(playlist.getCurrentItem());
                    }
                }

                // An empty description falls back to listening_to with the app name resolved
                // through appNameId.
                if (description.length() == 0) {
                    description =
                            getString(
                                    R.string.listening_to,
                                    AppDefaults.getAppName(
                                            this,
                                            appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(intent);
                handled = true;
                break;

            // Stop sends the service's stop action; without a service it is still reported as
            // handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }


        // Returns true when handled here, otherwise whatever the superclass returns.
        return (handled)
                ? true
                : (super.onOptionsItemSelected(item))
                ? true
                : false;
    }

    /**
     * False for a null address and for the address stored in lastBadHtml, so a stream whose
     * metadata is marked bad is not fetched again.
     */
    private boolean hasNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Sets the dialog fields for a stream. Stream data other than the instance returned by
     * StreamInfo.empty(), compared by reference, adds the song title and a block of server
     * figures; otherwise only the playlist title and description are used.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;

        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            // Stream server data
            String newline = System.getProperty("line.separator");

            // Example: playlist title "Radio" and song "Tune" give "Radio", two line separators,
            // then "Tune"; an empty song title leaves "Radio".
            trackInfoTitle = (streamInfo.getSongTitle().length() > 0)
                    ? item.title + newline + newline + streamInfo.getSongTitle()
                    : item.title;
            // One line each for online or offline (a non-zero status counts as online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = getString(
                    (streamInfo.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners,
                    streamInfo.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners,
                    streamInfo.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners,
                    streamInfo.maxListeners) + newline
                    + getString(R.string.metadata_bitrate,
                    streamInfo.bitrate);
        } else {
            // No stream data
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        // Stream info carries no artist, album or year, so those sections are emptied and hidden
        // by onPrepareDialog.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a fetch for a stream item: clears the fetch state, then on the handler swaps the
     * progress dialog for the info dialog filled by fillTrackInfo and scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows a message with OK and Cancel; both buttons reach confirmListener, which tells them
     * apart by its which argument, while dismissing by back or an outside touch reaches
     * cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, confirmListener)
                        .setNegativeButton(android.R.string.cancel, confirmListener)
                        .setOnCancelListener(cancelListener);
        builder.create().show();

    }

    /**
     * True only when a service is known, this screen has a playlist and the service holds the same
     * playlist; most control updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows pause while playing and play otherwise; playback of some other playlist counts as not
     * playing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // Exactly one of these is visible and receiving presses
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Per-screen legacy cache file, merged into the shared cache when the cache service connects.
     */
    private static final String AUDIO_CACHE_FILENAME_LEGACY = "Audio470935_cache.dat";

    private String getLegacyCacheFileName() {
        return AUDIO_CACHE_FILENAME_LEGACY;
    }

    /**
     * Records the text even when the view cannot be found, so it can be saved and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Like setTotalTime below, looks the view up lazily and ignores the call while it is missing.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Only user drags seek; progress set in code also fires this callback but is skipped. The time
     * label follows the drag even when the service is on another playlist, though no seek is sent
     * then.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if ((fromUser) && (audioService != null)) {
                        // Only seek when the service is playing this playlist
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            };

    /**
     * Starts blinking the current time, used while paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping requires the time view; the text ends visible whichever phase the blink was in.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            // Stop the blinker and make sure the text is actually visible at the end
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Refreshes seek bar, times, title and buttons from the service. When it plays this playlist,
     * the bar's maximum is the duration and, while playing, progressUpdater is scheduled a second
     * later. Otherwise everything resets to 0:00 with the no_track title and the list is redrawn.
     */
    private void updatePlaybackUi() {
        final int timeUpdate = 1000;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            // Without a track the bar stays enabled but sits at zero.
            if (audioService.hasTrack()) {
                // Update total time in seekbar
                seekBar.setMax(audioService.getDuration());

                String newStatus;
                // Update text status
                if ((trackTitleView == null)
                        || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                    // The service text replaces the title only when no title view is cached, no
                    // title is set or the no_track text is shown. Example: after playTrack clears
                    // trackTitleView, the next call takes the service text even if a title was
                    // shown.
                    newStatus = audioService.getNowPlayingText();

                    setTrackTitle(newStatus);
                }

                // Set the current progress in the seekbar
                int position = audioService.getCurrentPosition();
                // A position of -1 means none is known: the bar goes to 0 and the label shows
                // 0:00; the same rule applies to the duration below.
                if (position != -1) {
                    seekBar.setProgress(position);
                    newStatus = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    newStatus = "0:00";

                }
                setCurrentTime(newStatus);

                position = audioService.getDuration();
                if (position != -1) {
                    newStatus = TimeFormatter.format(position);
                } else {
                    newStatus = "0:00";

                }
                setTotalTime(newStatus);

                // Update progress in progress bar
                if (audioService.isPlaying()) {
                    // Starts the once-a-second update loop; progressUpdater reposts itself while
                    // the service keeps playing.
                    seekBar.postDelayed(progressUpdater, timeUpdate);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(seekBarListener);
            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            // Service absent or on another playlist: controls reset and blinking stops.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the progress spinner into the refresh item or, when the menu is not built yet, leaves
     * refreshPending set for onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Removes the spinner from the refresh item and clears any pending spinner request.
     */
    private void stopProgressUpdates() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshPending = false;
    }

    /**
     * Settings.System.canWrite exists from Android M; earlier versions report true here.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Without a telephony service, assume the device can take calls
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks the user to grant write-settings access. The pending request is stored first; OK opens
     * the system screen for this package, whose result returns to onActivityResult, and Cancel or
     * dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingSoundType = id;

        DialogInterface.OnClickListener confirmListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bramemex.rhomairamamp3"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };

        String title = getString(R.string.write_settings_permission_request);
        showConfirmDialog(title, confirmListener, cancelListener);
    }

    /**
     * Second step of setting a sound, the storage permission. Without it, either a rationale
     * dialog whose OK requests it or a direct request; the answer arrives in
     * onRequestPermissionsResult under the same request code. With permission already granted, the
     * sound is set at once and the pending values cleared.
     */
    private void setSoundWithPermission(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingSoundType = id;

        if (ContextCompat
                .checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // See if we need to display rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The request uses pendingRequestCode as read when OK is tapped.
                DialogInterface.OnClickListener confirmListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio470935.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        };

                String title = getString(R.string.file_save_permission_request);
                showConfirmDialog(title,
                        confirmListener,
                        cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Already have permission
            switch (requestCode) {
                // Maps the request code to the sound type; pendingSoundType holds the track index
                // stored above.
                case REQUEST_WRITE_RINGTONE_PERMISSION:
                    setSoundOfType(pendingSoundType, SET_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION_PERMISSION:
                    setSoundOfType(pendingSoundType, SET_NOTIFICATION_SOUND);
                    break;
                case REQUEST_WRITE_ALARM_PERMISSION:
                    setSoundOfType(pendingSoundType, SET_ALARM_SOUND);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }

    }


    /**
     * Checks that external storage is mounted, the index is valid, the item is not a live stream
     * and, for ringtones, that the device takes calls, showing a toast naming the sound type on
     * each failure; then hands item, folder and type to SetRingtoneService.
     */
    private void setSoundOfType(int id, int type) {
        // onCreateContextMenu() added the index as the context menu item ID

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // we can not read the media
            String text = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this,
                    text,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            // An index outside the playlist leaves the item null and shows the could-not-get
            // toast.
            if (playlist.isValidIndex(id)) {
                audioItem = playlist.getItem(id);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Can't set this item
                    String text = getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(type));
                    Toast.makeText(this,
                            text,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // A ringtone needs a phone; notification and alarm sounds do not.
                if (!hasCellularPhone()
                        && (type == SET_RINGTONE)) {
                    String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this,
                            text,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_TYPE", type);


                startService(intent);

            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Label for a sound type used in error toasts; any value other than the three SET_ constants
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case SET_NOTIFICATION_SOUND:
                resId = R.string.notification_sound;
                break;

            case SET_RINGTONE:
                resId = R.string.ringtone;
                break;
            case SET_ALARM_SOUND:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Registered between onStart and onStop for the two ringtone result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_SET_ACTION.equals(action)) {


            } else if (RINGTONE_ERROR_ACTION.equals(action)) {
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.STATE");
                intent.getIntExtra(
                        "com.bramemex.rhomairamamp3.extra.PLAYER_TYPE",
                        0);

                // The state extra must name an AudioService.PlaybackState constant for valueOf;
                // the player type extra is read but not used.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing: full refresh, pause button shown, no blink.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused: play button and the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // Stopped: bar and time reset, and a real title is blanked while the no_track
                    // text stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            // Set the current progress in the seekbar
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing counts as playing for the buttons, with the title taken from the
                    // service and the time reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show it
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Set the current progress in the seekbar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                // Update display
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // The list is redrawn after each state change so its rows reflect the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates move the bar and time only when the seek bar has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bramemex.rhomairamamp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // View now playing
                String description = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a text other than no_track clears
                // the title instead of replacing it.
                if ((description == null)
                        || (description.length() == 0)) {
                    description = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    // Clear the text while stopped
                    if ((statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        description = "";
                    }
                }
                setTrackTitle(description);

            } else if ("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes

            } else if ("com.bramemex.rhomairamamp3.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message when one is supplied.
                String error = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Runs off the UI thread after the cache service connects, reconciling each playlist item's
     * cache entry with the files on disk and, when a playback service is known, with playback.
     * Returns true when any entry changed, so onPostExecute redraws the list. Items without a
     * cache entry are skipped.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected final Object doInBackground(Object... unused) {
            // Fields are read once into locals, so the loop keeps working on these references even
            // if the activity's fields change meanwhile.
            final AudioCacheService cacheService = Audio470935.this.cacheService;
            final Playlist playlist = Audio470935.this.playlist;
            final AudioService audioService = Audio470935.this.audioService;
            boolean playlistChanged = false;

            if ((playlist != null)
                    && (cacheService != null)) {
                // Results of checks
                boolean isCacheSyncWantedLocal = NetworkUtils.isCacheEnabled();
                // The first flag gates the file checks below, the second gates starting queued
                // downloads.
                boolean isCacheSyncWantedRemote = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, so no item matches it.
                    AudioItem currentItem = (isCurrentPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

                    final int count = playlist.size();
                    for (int index = 0; (index < count) && (!isCancelled()); ++index) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String id = item.uri;

                            boolean isCurrentItem = item.matches(currentItem);

                            // If the file's not in the cache, do not make any updates
                            if (cacheService.hasEntry(id)) {
                                CacheItem cacheItem = cacheService.getCacheItem(id);
                                CacheItem.CacheStatus status;

                                // Entry flagged downloaded: when the local check is off, the file
                                // name is empty or the file is gone, the flag is cleared and the
                                // list marked changed.
                                if (cacheItem.downloaded) {
                                    // Update final status if the file is missing

                                    File localFile = null;
                                    if ((isCacheSyncWantedLocal)
                                            && (cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        localFile = new File(cacheService.getCachePath(cacheItem.fileName));
                                    }
                                    if ((localFile == null) || (!localFile.exists())) {
                                        // The file is missing, so remove it
                                        cacheService.setDownloadedFlag(id, false);
                                        playlistChanged = true;
                                    }

                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Update final status if the file is there now

                                    File localFile = null;
                                    if ((isCacheSyncWantedLocal)
                                            && (cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        localFile = new File(cacheService.getCachePath(cacheItem.fileName));
                                    }

                                    // Status says downloaded but the flag is not set: a present
                                    // file sets the flag, a missing one resets the status to NONE;
                                    // either way the list is marked changed.
                                    if ((localFile == null) || (!localFile.exists())) {
                                        // The file is gone, so change this item's status to none
                                        cacheService.setItemStatus(id,
                                                CacheItem.CacheStatus.NONE);

                                    } else {
                                        cacheService.setDownloadedFlag(id, true);
                                    }
                                    playlistChanged = true;
                                }

                                status = cacheItem.status;
                                // Queued entries start downloading when downloads are allowed and
                                // the item is cacheable and not live.
                                if ((isCacheSyncWantedRemote) && (status == CacheItem.CacheStatus.QUEUED)) {
                                    // Need to start the download
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else {


                                    // Example: an entry left as PLAYING for track 2 while the
                                    // service now plays track 5 is reset to STOPPED.
                                    if (((status == CacheItem.CacheStatus.PLAYING)
                                            || (status == CacheItem.CacheStatus.STREAMING))
                                            && ((!isCurrentPlaylist) || (!isCurrentItem))) {
                                        // We don't count it as being in progress anymore, so
                                        // we set it to stopped
                                        cacheService.setItemStatus(id,
                                                CacheItem.CacheStatus.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }


                            // Update streaming status on current item
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The current item's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, untouched otherwise.
                                CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
                                if (audioService.isPlaying()) {
                                    status = (audioService.isStreaming())
                                            ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING;
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                if (status != CacheItem.CacheStatus.NONE) {
                                    // Update the status
                                    cacheService.setItemStatus(id, status);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; playback statuses are
                    // left alone.
                    final int count = playlist.size();

                    for (int index = 0; (index < count) && (!isCancelled()); ++index) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String id = item.uri;

                            // If the file's not in the cache, do not make any updates
                            if (cacheService.hasEntry(id)) {
                                CacheItem cacheItem = cacheService.getCacheItem(id);

                                if (cacheItem.downloaded) {
                                    // Update final status if the file is missing

                                    File localFile = null;
                                    if ((isCacheSyncWantedLocal)
                                            && (cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        localFile = new File(cacheService.getCachePath(cacheItem.fileName));
                                    }
                                    if ((localFile == null) || (!localFile.exists())) {
                                        // The file is missing, so remove it
                                        cacheService.setDownloadedFlag(id, false);
                                        playlistChanged = true;
                                    }

                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Update final status if the file is there now

                                    File localFile = null;
                                    if ((isCacheSyncWantedLocal)
                                            && (cacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)) {
                                        localFile = new File(cacheService.getCachePath(cacheItem.fileName));
                                    }

                                    if ((localFile == null) || (!localFile.exists())) {
                                        // The file is gone, so change this item's status to none
                                        cacheService.setItemStatus(id,
                                                CacheItem.CacheStatus.NONE);

                                    } else {
                                        cacheService.setDownloadedFlag(id, true);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Wrapped as a Boolean to fit the Object result type of the task.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean result = (Boolean) resultObj;
            // Redraws only for a completed run that changed something while the list exists.
            if ((!isCancelled()) && (result) && (recycler != null)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts the track at index on this playlist: sets the current index, fetches the item from
     * the adapter, gives the playlist to the service and sends its play action with the index.
     * Nothing is sent without an adapter item or a service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if ((audioItem != null)
                && (audioService != null)) {
            // The service takes this playlist before the play intent, so the index refers to it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", index);

            startService(intent);

            // Forces the next updatePlaybackUi to take the service's now-playing text as title.
            trackTitleView = null;


            // Binding with the play intent connects this screen to the service if it is not yet;
            // once bound, the controls refresh directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            } else {
                // Service already bound
                updatePlaybackUi();
            }
        }
    }

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            // Stops quietly when there is no service or seek bar; onStop clears seekBar, which
            // ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the progress bar
                    int progress = audioService.getCurrentPosition();

                    String newStatus = null;

                    // Set the current progress in the seekbar
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        newStatus = TimeFormatter.format(progress);

                    } else {
                        seekBar.setProgress(progress);
                        newStatus = "0:00";
                    }
                    setCurrentTime(newStatus);

                    if (audioService.isPlaying()) {
                        // Specification says postDelayed will run in the UI thread,
                        // so we can call ourselves back
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
            }
        }
    };

    /**
     * Sets the shuffle indicator: SEQUENTIAL resets the icon and uses inactiveColor, SHUFFLE keeps
     * the icon and uses activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat indicator: OFF uses the plain icon in inactiveColor, ONE_TRACK the
     * single-track icon in activeColor, ALL_TRACKS the plain icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, redraws the indicator,
     * stores the mode in preferences and shows the message, if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's copy is reshuffled only when its order differs from this playlist's; when
        // onServiceConnected adopted the service instance both are one list, so it is shuffled
        // once.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_SHUFFLE_MODE_KEY, shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the next read.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same steps as setShuffleMode for repeat, with the service told directly rather than through
     * its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Ignores empty messages; reusing the one Toast shows each new message in place of the
     * previous one.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Supplies the layout that the superclass sets as content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service; previous and next go to
     * the service when it holds this playlist, otherwise they move this playlist's index and
     * redraw the list; shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        Intent intent = null;
        // Play resumes this playlist's current index, or 0 without a playlist; unlike playTrack it
        // leaves the service's auto-play setting and the binding alone.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "com.bramemex.rhomairamamp3.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.bramemex.rhomairamamp3.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist it steps; otherwise only this screen's index moves
            // and the list is redrawn, without playing anything.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Example: sequential switches to shuffle with the shuffle-on toast; any other mode
            // returns to sequential with the shuffle-off toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Installs the playlist in the adapter, creating it on the first call with this activity as
     * its listeners, restores the saved scroll position and serves a pending auto-play if the
     * service is known; otherwise auto-play waits for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio470935
            ));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

            }

        }

        // Scroll position written by savePlaylistPosition in the activity's own preferences; 0
        // when never saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(SAVED_LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Same idle test as onServiceConnected: start only when the service is stopped, or paused
        // on a different playlist.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
                    // Auto-play a particular track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
                    // Auto-play the first track
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Keys in the activity's own preferences, written by savePlaylistPosition.
     */
    private static final String SAVED_LIST_INDEX_KEY = "listIndex";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";


    /**
     * Set in onCreate and used to register and unregister the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's player state and
     * current index; called on pause and before a refresh.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX_KEY, position);
                    if (playlist != null) {
                        editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing expirationMillis
     * as its maximum age; the outcome comes back as a loaded or not-loaded broadcast, and
     * not-loaded leads to expandPlaylist.
     */
    private void loadPlaylist(long expirationMillis) {
        Intent intent = new Intent(
                "com.bramemex.rhomairamamp3.Audio470935.PlaylistManager.action.LOAD",
                null,
                this,
                Audio470935_PlaylistManager.class);

        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",
                "Audio470935_playlist.json");
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationMillis);

        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A playlist built only
     * from this screen's path, modes and id is set as the manager's current one first, the array
     * ids and target file go as extras with saving after expansion, and the refresh spinner
     * starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.bramemex.rhomairamamp3.Audio470935.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio470935_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_ID;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio470935_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio470935_track_files);
        intent.putExtra(
                "com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio470935_track_titles);
        intent.putExtra(
                "com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio470935_track_descriptions);
        intent.putExtra(
                "com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio470935_track_types);

        // The "other" data
        intent.putExtra(
                "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",
                "Audio470935_playlist.json");
        intent.putExtra(
                "com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // Start the expand operation
        startService(intent);

        // The spinner stays until an expanded or expansion-error broadcast calls
        // stopProgressUpdates.
        updateRefreshItem();

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Colors the controls. With -1, activeColor becomes the toolbar theme's text color when that
     * theme resolves; any other value is used as given. inactiveColor is the theme's secondary
     * text color derived from activeColor, or activeColor itself without a theme.
     */
    private void applyToolbarColors(int color) {
        // Set the appropriate icon coloring
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(
                    this,
                    R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                Context primary = ThemeUtils.createThemedContext(
                        this,
                        toolbarTheme
                );

                // Update the colors
                int base = ThemeUtils.getTextColor(primary);
                color = base;
                activeColor = base;

            }
        } else {
            activeColor = color;
        }


        inactiveColor = activeColor;

        int titleTheme = ThemeUtils.resolveResourceId(
                this,
                R.attr.toolbar_theme);

        if (titleTheme != 0) {
            Context primary = ThemeUtils.createThemedContext(
                    this,
                    titleTheme
            );

            inactiveColor = ThemeUtils.getSecondaryTextColor(primary, activeColor);
        }

        // Update toolbar button colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update text colors
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in inactiveColor; updateShuffleIndicator and updateRepeatIndicator
        // switch them to activeColor when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Called with the toolbar swatch: a toolbar color other than -1 paints the music controls
     * background, and the title color recolors the controls, -1 meaning theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    /**
     * Applies manager results. Loaded and expanded lists replace the playlist, keep the stored
     * modes, are given to the service and adapter and redraw the indicators; a loaded list is also
     * saved. A missing list triggers expansion, and an expansion result or expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // Computed before the playlist field is replaced, because the comparison is
                // against the old list: the service follows the new list when it holds none or the
                // old one.
                boolean serviceUsesPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio470935_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Example: a service still playing the old copy of this list gets the new
                    // copy, with its current track carried over by assignPlaylistToService.
                    assignPlaylistToService(playlist);
                    refreshAdapter();

                    updateModeIndicators();

                    savePlaylist();

                    // Sets the list again after any index carry-over and resets the start
                    // position.
                    if (serviceUsesPlaylist) {
                        // Update the service with the new list
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Restart the blink timer if needed
                    if ((audioService != null)
                            && isPlayingCurrentPlaylist()
                            && (audioService.getState()
                            == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // A not-loaded result falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                boolean serviceUsesPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio470935_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    assignPlaylistToService(playlist);
                    refreshAdapter();

                    updateModeIndicators();

                    if (serviceUsesPlaylist) {
                        // Update the service with the new list
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Ends the spinner started by expandPlaylist, whether or not a list came back.
                stopProgressUpdates();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                // The status extra must name a PlaylistStatus constant; only an expansion error
                // stops the spinner.
                String statusName = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgressUpdates();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives assignedPlaylist to the service unless the service holds a different playlist. When
     * the service's list is the same playlist but not equal to this screen's, the current track is
     * carried over; the player state is copied from the service before setPlaylist.
     */
    private void assignPlaylistToService(Playlist assignedPlaylist) {
        if ((audioService != null) && (assignedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Equality with this screen's list skips the carry-over; a list that is not even
                // the same playlist leaves the service untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(assignedPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is -1, or points at a different item than the one
                    // playing; the playing item is then searched in the new list by value, then by
                    // address, and set as current if found, say at index 6.
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = assignedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = assignedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (assignedPlaylist.isValidIndex(index)) {
                        assignedPlaylist.setCurrentIndex(index);
                    }
                }
                assignedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(assignedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets this screen's playlist as the manager's current one and asks the manager to save it to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.bramemex.rhomairamamp3.Audio470935.PlaylistManager.action.SAVE",
                null,
                this,
                Audio470935_PlaylistManager.class);

        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",
                "Audio470935_playlist.json");

        Audio470935_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the playback service with a START intent unless already bound or binding, binds the
     * cache service, registers the three receivers and refreshes the controls; onStop reverses
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the music service
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent serviceIntent = new Intent(
                        "com.bramemex.rhomairamamp3.audio.action.START",
                        null,
                        this,
                        AudioService.class);

                serviceIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        // bindService returns false when the service cannot be bound, leaving cacheBound false so
        // onStop skips the unbind.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        if (audioServiceReceiver == null) {
            // Playback service broadcasts: state, now-playing text, position, track change and
            // error.
            IntentFilter filter = new IntentFilter(
                    "com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED");
            filter.addAction("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.bramemex.rhomairamamp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls from any service reference still held; the connection callback
        // refreshes again once bound.
        updatePlaybackUi();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * For expandable lists, reads the manager's stored status: EXPANDED re-expands, SAVED reloads
     * with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio470935_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the list scroll position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingConfig = false;
    }

    /**
     * Mirrors onStart: saves an expandable list unless a save is running, cancels the cache sync,
     * unbinds both services, unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable
                && (!Audio470935_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A requested bind that has not connected yet is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are looked up again after the next start; a null seekBar also halts
        // progressUpdater.
        trackTitleView = null;
        seekBar = null;
        stopProgressUpdates();
    }

    /**
     * Cancels a running metadata fetch and the blinker before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Return from the write-settings screen: with access granted, the stored sound request
     * continues to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1)
                            && (pendingSoundType != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    // Permission to modify settings is denied
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Answer to the storage permission request: the request code picks the sound type and
     * pendingSoundType the track; a denial sets nothing. Both pending values are cleared
     * afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE_PERMISSION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundOfType(pendingSoundType, SET_RINGTONE);
                }
                break;
            case REQUEST_WRITE_NOTIFICATION_PERMISSION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundOfType(pendingSoundType, SET_NOTIFICATION_SOUND);
                }
                break;

            case REQUEST_WRITE_ALARM_PERMISSION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundOfType(pendingSoundType, SET_ALARM_SOUND);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Marks that a configuration change is retaining state; the next onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
