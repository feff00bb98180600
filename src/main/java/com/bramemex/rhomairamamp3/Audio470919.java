/*
 * A screen that lists a playlist of audio tracks and drives playback through a bound AudioService,
 * with a second bound AudioCacheService for downloads and cache state. onCreate either builds the
 * playlist at once from resource arrays or asks the playlist manager service to load or expand it,
 * and that result returns as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver
 * keeps the play controls, seek bar and title in step with the player, but only while the service
 * holds this screen's playlist. onStart binds both services and registers three receivers, and
 * onStop unbinds and unregisters them again. Track info is looked up behind progress dialog 3 and
 * shown in dialog 2 from the trackInfo* fields, which are saved across recreation. Shuffle and
 * repeat modes persist in shared preferences, and setting a track as a sound passes through
 * write-settings and storage permission steps.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio470919
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.TrackClickListener,
               PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Holds the playlist rows. Once refreshList has run, its adapter is a PlaylistAdapter, and
     * other methods cast it to that type when they need to hand it a new playlist.
     */
    protected RecyclerView recyclerView;
    /**
     * Also read by savePlaylistState to find the first fully visible row, and by refreshList to
     * scroll back to the saved row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Stream URL that is not queried again. isNewHtml returns false for a URL equal to it, so
     * onPrepareDialog then shows the empty stream info without starting a task. It is saved and
     * restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be on screen. It is raised just before showDialog(2), cleared by
     * the dialog's OK button or by cancelling, and saved. A recreated activity that finds it true
     * passes a max age of 0 instead of 24 hours when it loads the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated once for dialog 2 in onCreateDialog. onPrepareDialog fills its
     * sections, and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

    /**
     * Item whose info is being looked up. It is set before showDialog(3), read by onPrepareDialog
     * to start the task, and saved so a recreated activity knows a lookup was running. It is
     * cleared when the lookup ends, is cancelled, or its asset cannot be opened.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Lookup task now running. It is cancelled when dialog 3 is cancelled and in onDestroy, and
     * dropped when showTrackInfoDialog runs.
     */
    MetadataTask trackInfoTask;

    /**
     * Texts shown by dialog 2. A null or empty artist, album, year, stream or description hides
     * that section completely, and an empty title shows the no-title string instead. Every one of
     * them is written to and read from the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of dialog 2's scroll view. It is captured in onSaveInstanceState
     * while the dialog shows, reapplied by a posted scrollTo when the description is shown, and
     * reset to 0 for each new lookup.
     */
    int trackInfoScrollY;

    /**
     * Set when the refresh spinner is wanted but the refresh menu item does not exist yet.
     * onCreateOptionsMenu then calls showRefreshing. It is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true only together
     * with an expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * selects between loading through the manager and building in place, and makes onRestart and
     * onStop work with the manager.
     */
    private boolean playlistExpandable;
    /**
     * The refresh item of the current options menu, or null when the menu has not been built or
     * the item was removed. showRefreshing and hideRefreshing only touch it when it is non-null.
     */
    private MenuItem refreshMenuItem;
    private static boolean initialFlag = true;
    private boolean retainingInstance;

    /**
     * The three receivers below are registered with this manager in onStart only when their field
     * is null, and are unregistered and nulled in onStop, so each is registered at most once per
     * start.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These views are found by id on first use and then cached. onStop drops trackTitleView and
     * seekBar, so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found. It is saved
     * across recreation and compared with the no_track string to decide whether the title still
     * needs a real value.
     */
    private String statusText;

    /**
     * Playlist shown in the list. On service connect it may be replaced by the service's own equal
     * playlist, and the manager's loaded or expanded playlist replaces it in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Set when the playback connection arrives and nulled in onDestroy. Until then every use
     * checks it for null.
     */
    private AudioService audioService;
    /**
     * -1 until onCreate reads the app name id. The share actions use it to name the app when there
     * is nothing else to share.
     */
    int appNameId = -1;
    private int toolbarColor;

    /**
     * Set when the cache connection arrives and nulled in onStop. Download, cancel, start-over and
     * delete actions call it directly when it is set, and otherwise send intents to the service.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheListener pendingPlaylistLoader;

    /**
     * True on a fresh launch that did not come from the notification. The first place that has
     * both playlist and service, either the service connect or refreshList, starts track 0 if the
     * player is idle and then clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index asked for by the launching intent, or -1 for none. It takes precedence over
     * autoPlayOnStart and is reset to -1 once it has been acted on, whether or not playback
     * started.
     */
    private int autoPlayTrack = -1;

    /**
     * Sound action (1 ringtone, 2 notification, 3 alarm) and track index, parked while a
     * permission dialog or the system settings screen is open, and -1 when nothing is pending. The
     * action number is also the request code given to requestPermissions.
     */
    private int pendingPermissionAction = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One toast is reused by showToast, so a new message replaces the one on screen instead of
     * waiting behind it.
     */
    private Toast toast = null;

    /**
     * Tints for the control bar, both recomputed by applyToolbarTheme from the toolbar theme.
     * defaultTint colors play, pause, previous, next and the time and title texts, and activeTint
     * colors the shuffle and repeat indicators.
     */
    private int defaultTint = 0xDFFFFFFF;
    private int activeTint = 0xDFFFFFFF;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only if neither is set, and onStop unbinds if either is and then
     * clears both, so one bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switch the ringtone, notification, alarm and share entries of the track menu, and the share
     * item of the options menu. Every one starts true.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;

    /**
     * Started each time the cache connection arrives and cancelled in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Next visibility for the current-time text. The blinker's runnable shows the text when it is
     * true, hides it when false, then flips it, so the text alternates on each tick.
     */
    private boolean blinkState = false;

    /**
     * Created while the activity is built on the main thread, so runnables posted from lookup
     * callbacks run on that thread and may touch dialogs and views.
     */
    final Handler handler = new Handler();

    /**
     * Rotation of the default display at creation, or -1 when no display is returned.
     */
    private int displayRotation = -1;

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service. The checks below allow audioService
            // to still be null after this assignment.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Redraws the controls as soon as the service is known, before playlists are
            // reconciled.
            updateServiceUi();

            // A player paused on this very playlist makes the current time start blinking, as on a
            // Paused broadcast.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. A service with no tracks takes this one, and a service
            // holding an equal playlist keeps its own, which this screen and its adapter then
            // adopt so both refer to one object with one current index. A service holding some
            // other playlist is left alone.
            if ((playlist != null) && (audioService != null))
            {
                Playlist l = audioService.getPlaylist();
                if ((l == null) || (l.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSameAs(l))
                    {
                        playlist = l;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                        {
                            ((PlaylistAdapter) a).setPlaylist(l);
                        }
                    }
                }

                // The player counts as idle when it is stopped, or paused on a different playlist.
                // Only then is an autoplay request carried out, so a track already playing here is
                // not restarted. Example: launched with AutoPlayTrack 4 while the service is
                // stopped, track 4 starts; if it is playing this playlist, nothing starts and the
                // request is dropped.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    if (idle)
                        playTrackAt(autoPlayTrack);
                    // Both requests are cleared whether or not they started playback, so each one
                    // acts at most once.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (idle)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }

            // The icons follow the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences before looking at any playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cache reference comes from the binder the same way as the playback service's
            // does.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Sets the cache's current file, passes this screen's own cache file name to
            // requestMergeAndDelete, and only then starts a CacheUpdateTask that checks each
            // playlist item against the cache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio470919_cache.dat");
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio470919.this;
            cacheUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The pending loader is dropped together with the service.
            cacheServiceBound = false;
            pendingPlaylistLoader = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Before the view has been found nothing flips, so the first visible tick after that
            // still starts from the stored blinkState.
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and the current time once, then posts itself again one second later
     * while the player is playing. When playback stops the chain ends, and updateServiceUi starts
     * a new one.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the position is unknown. The bar is still given that value and the
                    // time reads "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // The runnable is posted on the seek bar, so it runs on the main thread
                        // like the other view updates.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio470919_activity_title);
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Shared by every instance of this screen. isParentReachable asks it about this activity with
     * the "material" string.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The order of steps matters here: the controls stub is inflated before its buttons are looked
     * up, the list and its layout manager exist before any playlist is shown, and the saved state
     * is read before the way of loading the playlist is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio470919_activity_title);

        // Inflating the stub adds the music control bar. -1 as the inflated id leaves the inflated
        // view with the id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The button fields may already hold views, so they are looked up only when null. Every
        // button sends its clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip measuring itself again when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name's id as not read yet.
        if (appNameId == -1)
            appNameId = AppDefaults.getAppNameId(this);

        // True when dialog 2 was showing or a lookup was running at save time. A true value makes
        // the playlist load below pass a max age of 0 instead of 24 hours.
        boolean showingOrGettingInfo;
        if (savedInstanceState != null)
        {
            showingOrGettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrGettingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a lookup was in progress, which counts the same as showing the
            // dialog.
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                showingOrGettingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing scroll key reads as 0, because onSaveInstanceState writes it only while
            // dialog 2 is showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text goes back onto the title view at once, before any service has
            // connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // The spinner, refresh and expandable flags come back from the saved state; a fresh
            // launch works them out below.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingOrGettingInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // -1 means no track was requested. A restored instance does not take it again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // A launch from the notification never autoplays track 0, and a restored instance
            // never autoplays at all.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // If the manager is already loading, the playlist will arrive by broadcast, so nothing is
        // loaded or built here.
        if (!Audio470919_PlaylistManager.isLoading(this))
        {
            // An expandable playlist is loaded from the saved JSON file by the manager service,
            // whose broadcast then fills the list. Any other playlist is built at once from the
            // four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio470919_track_types, R.array.Audio470919_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Reuse a saved playlist for up to 24 hours unless track info is being restored
                loadPlaylistWithMaxAge(!showingTrackInfo && !showingOrGettingInfo ? 86400000L : 0L);
            }
            else
            {
                // Built with the same path, load mode and id that expandPlaylist uses, and with
                // the shuffle and repeat modes stored in preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio470919/playlist_898883_657132_470919";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Audio470919_track_files,
                    R.array.Audio470919_track_titles,
                    R.array.Audio470919_track_descriptions,
                    R.array.Audio470919_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // refreshList installs the adapter and, if the service has already connected, may
                // start the autoplay.
                refreshList();
            }
        }
        else
        {
            // While the manager is loading, a fresh launch still works out whether the playlist
            // can expand so the refresh item appears. A restored instance keeps the values it read
            // from the saved state.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio470919_track_types, R.array.Audio470919_track_files);
            }
            // An expansion already under way shows the spinner, or defers it until the menu
            // exists.
            if (Audio470919_PlaylistManager.isExpanding(this))
                showRefreshing();
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 makes applyToolbarTheme take the tint from the toolbar theme; onToolbarSwatchReady
        // calls it again with a real color.
        applyToolbarTheme(-1);
    }

    @Override
    public void onTrackClick(int i)
    {
        // Negative positions are ignored, and any other position starts that track through
        // playTrackAt.
        if (i < 0) return;

        playTrackAt(i);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text: the title, then album, artist and year in brackets, then the URI if
     * it may be shared. Example: title "Song", album "Best", no artist, year "1999" gives "Song
     * (Best, 1999)". Without a title the URI is used alone, and with neither, the text is empty.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String s = "";
        if (item != null)
        {
            String itemName = item.title;
            if (itemName != null && itemName.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                StringBuilder metadata;
                if (haveAlbum || haveArtist || haveYear)
                {
                    metadata = new StringBuilder();
                    metadata
                        .append(itemName)
                        .append(" (");

                    // Parts are joined with ", " in the fixed order album, artist, year. Missing
                    // parts are skipped, so no stray commas appear; artist "Ann" and year "2001"
                    // alone give "(Ann, 2001)".
                    if (haveAlbum)
                    {
                        metadata.append(album);
                        if (haveArtist)
                            metadata.append(", ").append(artist);
                        if (haveYear)
                            metadata.append(", ").append(year);
                    }
                    else if (haveArtist)
                    {
                        metadata.append(artist);
                        if (haveYear)
                            metadata.append(", ").append(year);
                    }
                    else if (haveYear)
                    {
                        metadata.append(year);
                    }

                    metadata.append(")");
                    itemName = metadata.toString();
                }

                // A remote item's URI is appended after a space, so the shared text holds both the
                // description and the address of the stream.
                if (item.isRemote())
                {
                    if (itemName.length() > 0)
                        itemName += " ";
                    itemName += item.uri;
                }

                s = itemName;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    s = item.uri;
            }
        }
        // A non-empty result is wrapped in the listening_to string. An empty one stays empty so
        // callers can fall back to the app name.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Marks track i as current, then asks the service to play that index through a start intent.
     * Nothing is played when the adapter has no item at i or the service has not connected, but
     * the current index is set in both cases.
     */
    private void playTrackAt(int i)
    {
        if (playlist != null)
            playlist.setCurrentIndex(i);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(i) : null);
        if (item == null) return;

        if (audioService != null)
        {
            // The service gets this playlist before the intent arrives, so the index in the intent
            // refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", i);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If the connection was lost, the same intent is used to bind again, and
            // updateServiceUi then runs on connect instead of now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateServiceUi();
            }
        }
    }

    /**
     * The item id carries the track position and the group id the action, as added by
     * onCreateTrackContextMenu. A case that breaks out of the switch still returns true at the
     * bottom, so only id -1 and unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        switch (item.getGroupId())
        {
            case 1: // Ringtone
                if (showRingtoneAction)
                {
                    // From API 23 writing system settings needs the user's grant on a settings
                    // screen. Without it the action and track are parked and a confirm dialog
                    // leads there; with it the storage permission step follows.
                    if (canWriteSettings())
                        setAsSoundWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;
            case 2: // Notification Sound
                if (showNotificationAction)
                {
                    if (canWriteSettings())
                        setAsSoundWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;
            case 3: // Alarm Sound
                if (showAlarmAction)
                {
                    if (canWriteSettings())
                        setAsSoundWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;
            case 4: // Share
                if (showShareAction)
                {
                    // The share text describes the chosen row, not the track that is playing.
                    String s = "";
                    if (playlist != null)
                    {
                        AudioItem i = playlist.getItem(position);
                        if (i != null)
                        {
                            s = getNowPlayingText(i);
                            // With nothing to describe, the text names the app instead.
                            if (s.length() == 0)
                                s = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Stores the item and opens dialog 3, whose onPrepareDialog starts the lookup. It
            // returns true even when the position has no item.
            case 6: // Track info
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        item2.type.isLiveStream();

                        gettingTrackInfoItem = item2;
                        showDialog(3);
                    }
                }
                return true;
            case 11: // Download and autoplay when downloaded
            case 12: // Download
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    // Only cacheable items that are not live streams can be downloaded, the same
                    // test that decides whether the menu offers these entries.
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream())
                    {
                        if (item.getGroupId() == 11)
                        {
                            // A fresh request code keeps this PendingIntent distinct from ones
                            // made for other downloads, so the system does not match and reuse an
                            // earlier one.
                            int autoPlayCode = IdGenerator.next();

                            Playlist p = playlist;
                            String scope = item2.title;

                            // The play intent carries all the service needs to play the track
                            // later without this screen: the index, player type 0, the playlist
                            // id, the manager's action prefix, the title and a PendingIntent that
                            // reloads the saved playlist.
                            Intent playIntent = new Intent("com.bramemex.rhomairamamp3.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                            if (p != null)
                                playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_ID", p.id);
                            playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_MANAGER_PREFIX", Audio470919_PlaylistManager.getActionPrefix());
                            if (scope != null && !scope.isEmpty())
                                playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TITLE", scope);
                            Intent loadIntent = Audio470919_PlaylistManager.createLoadIntent(this, "Audio470919_playlist.json");
                            playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // When the cache service is bound it is called directly; otherwise the
                            // same download request goes to it as a start intent holding the
                            // autoplay PendingIntent.
                            PendingIntent autoPlay = PendingIntent.getService(this, autoPlayCode, playIntent, 0);
                            if (autoPlay != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(item2.uri, false, true, autoPlay);
                                }
                                else
                                {
                                    intent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT", autoPlay);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        else
                        {
                            // A plain download has no autoplay intent and is sent with autoplay
                            // false.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(item2.uri);
                            }
                            else
                            {
                                intent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service. Without it the case breaks out, which
                // still returns true.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                        audioCacheService.cancelDownload(item2.uri);
                    return true;
                }
                break;
            case 14:
            // Both group ids play the track at the chosen position.
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // Player -> Pause
                // Pause and stop act only when the chosen row is the service's current track on
                // this playlist; otherwise they do nothing.
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17: // Player -> Stop
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // For the track now loaded in the service, playback seeks to 0 and its saved progress
            // in the cache is set to 0. For any other track only the saved progress is reset,
            // which needs the cache service. Either way the rows are then redrawn.
            case 18: // Player -> Start Over
                if ((audioService != null) && (playlist != null))
                {
                    boolean update = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            String uri = playlist.getUri(position);
                            audioCacheService.setProgress2(uri, 0);
                        }
                        update = true;
                    }
                    else if (audioCacheService != null)
                    {
                        String uri = playlist.getUri(position);
                        audioCacheService.setProgress2(uri, 0);
                        update = true;
                    }

                    if (update)
                    {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                        {
                            a.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: // Delete from Cache
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        if (audioCacheService != null)
                        {
                            // Deletion goes directly to the bound cache service, or as a DELETE
                            // intent when it is not bound.
                            audioCacheService.deleteCached(item2.uri);
                        }
                        else
                        {
                            intent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The group ids used here must match the cases in onContextItemSelected, and each entry's item
     * id is the position it acts on. An invalid position gives no entries at all, while a position
     * whose item is null still offers the sound and share entries under a generic title.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // Download, cancel and delete entries appear only for cacheable items that are not
            // live streams.
            if (item.isCacheable() && !item.type.isLiveStream())
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices that hasTelephony reports as having a phone
        // radio.
        if (showRingtoneAction && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationAction)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmAction)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareAction)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The shuffle cases leave handled false, so the superclass also receives them and its answer
     * decides the result. The repeat cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String s;

        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list can scroll back to the
                // same row.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Prefers the service's now-playing text when it has a track, skipping the no_track
            // placeholder and adding a remote item's URI. It falls back to the playlist's current
            // item, then to the app name.
            case R.id.share:
                s = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        s = getString(R.string.listening_to, title);

                    AudioItem mediaItem = audioService.getCurrentItem();
                    if (mediaItem != null && mediaItem.isRemote())
                    {
                        if (s.length() > 0)
                            s += " ";
                        s += mediaItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem mediaItem = playlist.getCurrentItem();
                    s = getNowPlayingText(mediaItem);
                }

                if (s.length() == 0)
                    s = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);

                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled)
        {
            // An item neither handled here nor by the superclass returns false.
            if (!super.onOptionsItemSelected(item)) return false;
        }

        return true;
    }

    /**
     * Shows the spinner on the refresh item. With no menu yet it sets progressActive so
     * onCreateOptionsMenu calls back here later; once the item exists the flag is cleared.
     */
    private void showRefreshing()
    {
        boolean wasActive;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            wasActive = false;
        }
        else
        {
            // Remember to start the progress once the refresh action exists
            wasActive = true;
        }
        progressActive = wasActive;
    }

    /**
     * Clears the spinner and the pending flag together, so a later menu build does not show it
     * again.
     */
    private void hideRefreshing()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressActive = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Audio470919.this, contentAdLayout);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position, player state and current track each time the screen leaves
        // the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // The lookup task is cancelled so its result is not delivered after the activity is
        // destroyed, and the blinker is stopped so its runnable no longer changes the time view.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The item is written only while a lookup is running. A restore that finds it treats the
        // info as in progress, and preparing dialog 3 again starts a new lookup for it.
        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while dialog 2 is showing;
        // otherwise no key is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh state is saved so the menu and the spinner come back the same after
        // recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action when there is room, with its own icon; if sharing
        // is switched off it is removed.
        if (showShareMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Only an expandable playlist keeps the refresh item. A spinner requested before the menu
        // existed is shown now that refreshMenuItem is set.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                showRefreshing();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu submenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound actions that setAsSoundWithPermission uses. A
        // grant sets the parked track as that kind of sound, and a denial or empty result does
        // nothing.
        switch (requestCode)
        {
            case 1: // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared afterwards in every case, including codes passed on to the
        // superclass.
        pendingPermissionAction = -1;
        pendingPermissionTrack = -1;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime grant for writing settings, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        switch (requestCode)
        {
            // Request 50 returns from the write-settings screen. The grant is checked with
            // canWriteSettings rather than from the result code.
            case 50:
                if (canWriteSettings())
                {
                    // Both parts must still be set; either one at -1 means the request was dropped
                    // meanwhile.
                    if (pendingPermissionAction != -1 && pendingPermissionTrack != -1)
                        setAsSoundWithPermission(pendingPermissionAction, pendingPermissionTrack);
                }
                else
                {
                    // Without the grant the parked request is dropped, so no sound is set.
                    pendingPermissionAction = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * On return to the screen an expandable playlist follows the manager's saved status. EXPANDED
     * starts a new expansion, SAVED reloads from file if it is under 24 hours old, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio470919_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 3600 × 1000 × 24 gives 86,400,000 ms, the same age onCreate uses.
                long maxShortAge = (3600L * 1000L) * 24L; // 24 hours, in millisecs
                loadPlaylistWithMaxAge(maxShortAge);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog progressDialog;
        Dialog dlg;
        switch (id)
        {
            // Dialog 2 is built once around trackInfoView and refilled by onPrepareDialog each
            // time it is shown. Its OK button and a cancel both clear showingTrackInfo, so it is
            // not reshown after recreation.
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dlg = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dlgInterface, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dlgInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            // Dialog 3 is an indeterminate progress dialog whose cancel stops a running lookup.
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlgInterface)
                    {
                        // Cancel acts only while a task exists. removeDialog drops the managed
                        // dialog, so it is neither reused nor restored after recreation.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = progressDialog;
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Runs on every showDialog, so dialog 2 always shows the current trackInfo* fields and dialog
     * 3 starts a lookup for the current gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        if (id == 2)
        {
            // Every section below follows one rule: a non-empty value shows its heading, divider
            // line and text, and a null or empty one hides all three with GONE so no blank space
            // is left.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View serverHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View serverLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView serverView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (serverHeadingView != null)
                        serverHeadingView.setVisibility(View.VISIBLE);
                    if (serverLineView != null)
                        serverLineView.setVisibility(View.VISIBLE);
                    if (serverView != null)
                    {
                        serverView.setText(trackInfoShoutcast);
                        serverView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (serverHeadingView != null)
                        serverHeadingView.setVisibility(View.GONE);
                    if (serverLineView != null)
                        serverLineView.setVisibility(View.GONE);
                    if (serverView != null)
                        serverView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // ScrollView clamps a scroll to the content height it has at that moment.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null)
            {
                // Live streams query stream info by URL unless the URL equals the last bad one, in
                // which case the empty info is shown at once. Other items read their tags from an
                // asset descriptor or a file path.
                if (item.type.isLiveStream())
                {
                    String url = item.uri;
                    boolean isNew = isNewHtml(url);
                    if (isNew)
                    {
                        gettingTrackInfoItem = item;
                        // The task is kept in trackInfoTask so a cancel of dialog 3 or onDestroy
                        // can stop it.
                        FetchMetadataTask task = new FetchMetadataTask(new Audio470919MetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(url);
                    }
                    else
                    {
                        showTrackInfoDialog(item, StreamInfo.empty());
                    }
                }
                else
                {
                    gettingTrackInfoItem = item;
                    DialogCallback listener = new Audio470919TrackInfoCallback(this, item);

                    // Both task kinds share one Audio470919TrackInfoCallback for the item.
                    boolean isAsset = item.isAsset();
                    if (isAsset)
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // An asset lives under the playlist's folder when it has one: folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                            // opens "a.mp3".
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened clears the lookup state and posts an
                            // Audio470919ShowTrackRunnable for the item to the handler, instead of
                            // starting a task.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null)
                                handler.post(new Audio470919ShowTrackRunnable(this, item));
                        }
                    }
                    else
                    {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no item, dialog 3 is removed from a posted runnable, which runs after this
                // prepare call has returned.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Null is never new. Any other URL is new unless it equals lastBadHtml; with lastBadHtml null,
     * every non-null URL is new.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNew;
        if (html == null)
            isNew = false;
        else
            isNew = !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Ends a stream lookup. The task and item are cleared at once, then on the handler's thread
     * dialog 3 is closed and dialog 2 is opened with the title and a status block built from the
     * result.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo result)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String description;

                    // StreamInfo.empty() is compared by identity, so only that shared instance
                    // counts as no data.
                    if (result != null && result != StreamInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        String song = result.getSongTitle();
                        // Item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune";
                        // an empty song leaves just "Radio".
                        trackInfoTitle = song.length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;
                        // Status 0 reads as offline and any other value as online. The five lines
                        // below come in a fixed order: status, current and unique listeners, peak,
                        // maximum and bitrate.
                        boolean isOnline = (result.status != 0);
                        description = getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so refreshList can
     * scroll back to it. With a playlist, its player state and current index are stored as well.
     */
    private void savePlaylistState()
    {
        int position;

        if (layoutManager == null)
            return;

        position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1)
            position = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putInt("listIndex", position);
        if (playlist != null)
        {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes synchronously, so the values are on disk before the screen goes on.
        editor.commit();
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the max age in
     * milliseconds. PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
     */
    private void loadPlaylistWithMaxAge(long maxShortAge)
    {
        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470919.PlaylistManager.action.LOAD", null, Audio470919.this, Audio470919_PlaylistManager.class);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470919_playlist.json");
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxShortAge);
        startService(intent);
    }

    /**
     * Hands the manager a base playlist built like onCreate's, plus the four resource array ids,
     * and asks it to expand and then save to the same JSON file that loading reads. The spinner
     * started here is hidden by the expanded broadcast or an expansion error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470919.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio470919_PlaylistManager.class);

        Playlist.PlaylistBuilder e = new Playlist.PlaylistBuilder(this);
        e.path = "Audio470919/playlist_898883_657132_470919";
        e.loadMode = Playlist.LoadMode.AUTOMATIC;
        e.shuffleMode = getShuffleMode();
        e.repeatMode = getRepeatMode();
        e.id = this.getClass().getName();
        Audio470919_PlaylistManager.setCurrentPlaylist(e.build());

        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470919_track_files);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470919_track_titles);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470919_track_descriptions);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470919_track_types);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470919_playlist.json");
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshing();
    }

    /**
     * Applies playlists made by the manager service. Loaded and expanded results follow the same
     * path: keep the stored modes, carry over the service's current track, show the list, and give
     * the service the playlist only if it had none or was on the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean repopulated;
            Playlist l;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.bramemex.rhomairamamp3.Audio470919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service only if it has none or is using this one
                repopulated = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // repopulated was computed against the old playlist, before the field is replaced
                // below, so it must stay ahead of that assignment.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                l = Audio470919_PlaylistManager.getCurrentPlaylist();
                if (l != null)
                {
                    playlist = l;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeExpanded receives the new playlist after the field already points to
                    // it.
                    mergeExpanded(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is placed in the manager's current slot and saved back to
                    // the JSON file.
                    savePlaylist();

                    if (repopulated)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateServiceUi();

                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.bramemex.rhomairamamp3.Audio470919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no usable saved playlist exists, it is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.bramemex.rhomairamamp3.Audio470919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                repopulated = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                l = Audio470919_PlaylistManager.getCurrentPlaylist();
                if (l != null)
                {
                    playlist = l;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeExpanded(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (repopulated)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist came back.
                hideRefreshing();
            }
            else if ("com.bramemex.rhomairamamp3.Audio470919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.bramemex.rhomairamamp3.Audio470919.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String sError = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS");
                if (sError != null)
                {
                    // Only an expansion error changes the screen, by hiding the spinner; load and
                    // save errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(sError);
                    if (status == PlaylistStatus.ERROR_SAVING ||
                        status == PlaylistStatus.ERROR_LOADING)
                    {
                    }
                    else if (status == PlaylistStatus.ERROR_EXPANDING)
                    {
                        hideRefreshing();
                    }
                }
            }
        }
    }

    /**
     * True when the service is bound to this screen and holds a playlist that isSameAs this one.
     * It gates the broadcast updates, the seek listener, and the previous and next buttons.
     */
    private boolean isPlayingPlaylist()
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Receives the ringtone service's result broadcasts and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the player's broadcasts in the controls, but only while the service holds this
     * screen's playlist; broadcasts about any other playlist are dropped before the action is
     * examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.STATE");
                intent.getIntExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(s))
                {
                    // Preparing shows the pause button, stops the blinking and resets the bar and
                    // the time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        hideCurrentTime();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar may have been dropped in onStop, so it is looked up again here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideCurrentTime();
                        // A stopped player blanks the title unless it already shows the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // Playing runs a full refresh, which also restarts the one-second progress
                        // updater.
                        updateServiceUi();
                        updatePlayPauseButtons(true);
                        hideCurrentTime();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // All rows are redrawn after each state change.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
            else if ("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.bramemex.rhomairamamp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.NOW_PLAYING_TEXT");

                // An empty text means no track. A non-empty text becomes "" while the player is
                // stopped and the title is not no_track, matching the Stopped case above.
                if (message == null || message.length() == 0)
                    message = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        message = "";
                }

                setTrackTitle(message);
            }
            else if ("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.bramemex.rhomairamamp3.broadcast.ERROR".equals(action))
            {
                // Errors replace the track title with the service's message.
                String message = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Installs the adapter the first time and otherwise hands it the playlist, then scrolls back
     * to the row saved by savePlaylistState. When both playlist and service exist, a pending
     * autoplay request runs under the same idle rule as on service connect.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a == null)
        {
            a = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470919);
            recyclerView.setAdapter(a);
        }
        else
        {
            a = recyclerView.getAdapter();
            if (a != null)
                ((PlaylistAdapter) a).setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The default 0 scrolls to the top when nothing was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        if ((playlist == null) || (audioService == null))
            return;

        if (autoPlayTrack >= 0)
        {
            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
            {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlayOnStart)
        {
            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
            {
                playTrackAt(0);
            }
        }
        else
        {
            // With no request pending, autoPlayOnStart is left as it is.
            return;
        }

        // Reached after either request, whether it started playback or not, so each one acts at
        // most once.
        autoPlayOnStart = false;
    }

    /**
     * Reads the mode from preferences, defaulting to OFF when the key is absent. Since valueOf
     * never returns null, the playlist and service fallbacks below are reached only when prefs is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPreferences();

        Playlist.RepeatMode v = null;
        if (prefs != null)
        {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            v = Playlist.RepeatMode.valueOf(s);
        }

        if (v == null)
        {
            if (playlist != null)
                v = playlist.repeatMode;
            else if (audioService != null)
                v = audioService.getRepeatMode();
            else
                v = Playlist.RepeatMode.OFF;
        }

        return v;
    }

    /**
     * Same scheme as getRepeatMode: preferences first with SEQUENTIAL as the default, and the
     * fallbacks only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPreferences();

        Playlist.ShuffleMode v = null;
        if (prefs != null)
        {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            v = Playlist.ShuffleMode.valueOf(s);
        }

        if (v == null)
        {
            if (playlist != null)
                v = playlist.shuffleMode;
            else if (audioService != null)
                v = audioService.getShuffleMode();
            else
                v = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return v;
    }

    /**
     * A named shared file for the modes, separate from the Activity's own getPreferences(int) file
     * that holds the list position and player state.
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences("com.bramemex.rhomairamamp3.AudioActivity", Context.MODE_PRIVATE);
    }

    // Keeps the service's current track when it is playing an equivalent playlist
    private void mergeExpanded(Playlist expandedPlaylist)
    {
        // When the service's playlist is not equal to the new one but isSameAs it, the new
        // playlist takes over the service's current track. The service's own index is kept if its
        // item is the one playing; otherwise the playing item is searched for, then its URI. The
        // player state is copied, and the service is switched to the new playlist.
        if (audioService != null && expandedPlaylist != null)
        {
            Playlist l = audioService.getPlaylist();
            if (l != null)
            {
                Playlist.checkConsistency();
                if (!l.isEqualTo((Object) playlist))
                {
                    // A service on some other playlist is left alone.
                    if (!l.isSameAs(expandedPlaylist))
                        return;

                    int index = l.getCurrentIndex();
                    // An index of -1, or an item at it that is not what the service plays, means
                    // the stored index is stale. Example: the service plays X at index 3, but in
                    // the expanded list X is at 5; indexOf finds 5 and that becomes current.
                    if (index == -1 || !AudioItem.areSame(l.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = expandedPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = expandedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) leaves the new playlist's current index
                    // unchanged.
                    if (expandedPlaylist.isValidIndex(index))
                        expandedPlaylist.setCurrentIndex(index);
                }
                expandedPlaylist.playerState = audioService.getState();
            }
            // Reached both when the service had no playlist and after the checks above pass.
            audioService.setPlaylist(expandedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Puts the playlist in the manager's current slot, then asks the manager to save it to the
     * JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470919.PlaylistManager.action.SAVE", null, this, Audio470919_PlaylistManager.class);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470919_playlist.json");
        Audio470919_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * SEQUENTIAL resets the drawable and uses activeTint. SHUFFLE keeps the drawable and uses
     * defaultTint, the color of the main buttons.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        int tint;
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (b != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = activeTint;
                    break;
                case SHUFFLE:
                    tint = defaultTint;
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            b.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, shuffling each on SHUFFLE;
     * the service's copy is not shuffled again when it already has the same order as this one. The
     * mode is then stored under PLAYLIST_MODE, and a toast appears if there is a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist l = null;
        if (audioService != null)
            l = audioService.getPlaylist();
        if (l != null)
        {
            l.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !l.hasSameOrder(playlist))
                    l.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain icon in activeTint, ONE_TRACK the repeat-one icon in defaultTint, and
     * ALL_TRACKS the plain icon, which ends in defaultTint through the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView b = (ImageView) findViewById(R.id.indicator_repeat);
        int tint;
        if (b != null)
        {
            switch (mode)
            {
                case OFF:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = activeTint;
                    break;
                case ONE_TRACK:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = defaultTint;
                    break;
                case ALL_TRACKS:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    b.setColorFilter(colorPrimary);
                    tint = defaultTint;
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            b.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, redraws the icon, and stores it under
     * REPEAT_MODE so getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The view is found on first use and cached; with no view the text is dropped.
     */
    private void setCurrentTime(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    /**
     * statusText is updated even when no view is found, so the text survives until the view exists
     * and across recreation.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    /**
     * Empty messages are skipped. One toast is reused, so quick taps replace the message instead
     * of queueing several.
     */
    private void showToast(String s)
    {
        if (s == null || s.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(s);
            toast.show();
        }
    }

    // Stops the blinking and leaves the current time visible
    private void hideCurrentTime()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is asked for and the
     * service is on this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean mute;
        if (playing && isPlayingPlaylist())
            mute = true;
        else
            mute = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (mute)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (mute)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        Intent intent = null;
        switch (v.getId())
        {
            // Play gives the service this playlist and asks for the playlist's current index, or 0
            // with no playlist.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // With the service on this playlist, previous and next go to the service.
                // Otherwise only the list's current index moves and the rows are redrawn; nothing
                // plays.
                if (isPlayingPlaylist())
                {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between its two modes. Repeat cycles from OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, each step with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Redraws the whole control bar from the service. Without the service on this playlist, every
     * part is reset to zero and the no_track title. Otherwise the bar's range is the track
     * duration, the title is refreshed only when it shows nothing useful, and the one-second
     * updater starts while playing.
     */
    private void updateServiceUi()
    {
        // The seek bar is looked up fresh on each call, because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideCurrentTime();

            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null)
                a.notifyDataSetChanged();
        }
        else
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                // The duration sets the bar's range, so the progress and seek values share the
                // units the service reports for position.
                int seekMax = audioService.getDuration();
                seekBar.setMax(seekMax);

                // The service's text replaces the title only when there is no view yet, no text,
                // or the no_track placeholder, so a newer text from a broadcast is not
                // overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    String status = audioService.getNowPlayingText();
                    setTrackTitle(status);
                }

                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // An unknown duration (-1) shows "0:00" as the total.
                seekPosition = audioService.getDuration();
                String s;
                if (seekPosition != -1)
                    s = TimeFormatter.format(seekPosition);
                else
                    s = "0:00";
                setTotalTime(s);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                seekBar.setProgress(0);
            }

            // The listener is installed anew on each call. Only user drags seek the player, and
            // only on this playlist, but the time text follows any drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (!fromUser || audioService == null)
                        return;

                    if (isPlayingPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // The buttons finally follow the player's real playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Binds the playback service with the START action and player type 0 unless it is bound or
     * binding, binds the cache service, registers the three receivers once each, then redraws the
     * controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.bramemex.rhomairamamp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            // Each filter includes the default category along with its actions.
            IntentFilter intentFilter = new IntentFilter("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.bramemex.rhomairamamp3.Audio470919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.Audio470919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.Audio470919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.Audio470919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.Audio470919.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateServiceUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache check,
     * unbinds both services and unregisters the receivers. The cached title view and seek bar are
     * dropped so the next start finds fresh ones, and the spinner is hidden, which also clears
     * progressActive.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio470919_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshing();
    }

    /**
     * -1 means no swatch: the bar's background stays as it was, and applyToolbarTheme still
     * receives the text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int primaryText)
    {
        if (primarySwatch != -1)
        {
            toolbarColor = primarySwatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(primaryText);
    }

    /**
     * A -1 argument takes the text color of the toolbar theme, when one resolves, as defaultTint;
     * any other value is used as it is. activeTint starts equal to defaultTint and becomes the
     * theme's secondary text color when the theme resolves. The controls are then tinted:
     * defaultTint for play, pause, previous, next and texts, activeTint for shuffle and repeat.
     */
    private void applyToolbarTheme(int toolbarTheme)
    {
        if (toolbarTheme == -1)
        {
            int defaultTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (defaultTheme != 0)
            {
                Context themedContext = ThemeUtils.createThemedContext(this, defaultTheme);
                toolbarTheme = ThemeUtils.getTextColor(themedContext);
                defaultTint = toolbarTheme;
            }
        }
        else
        {
            defaultTint = toolbarTheme;
        }

        activeTint = defaultTint;
        int defaultTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (defaultTheme != 0)
        {
            Context themedContext = ThemeUtils.createThemedContext(this, defaultTheme);
            activeTint = ThemeUtils.getSecondaryTextColor(themedContext, defaultTint);
        }


        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(defaultTint);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(defaultTint);

        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);


        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(defaultTint);
    }

    /**
     * Parks the action and track, then needs WRITE_EXTERNAL_STORAGE. When it is granted the sound
     * is set at once and the parked request cleared; otherwise permission is asked for, first
     * through an explanation dialog when the system says one should be shown.
     */
    private void setAsSoundWithPermission(int action, int trackIndex)
    {
        pendingPermissionAction = action;
        pendingPermissionTrack = trackIndex;

        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            switch (whichButton)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The parked action is the request code, which
                                    // onRequestPermissionsResult maps back to a sound type.
                                    ActivityCompat.requestPermissions(Audio470919.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionAction);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionAction = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionAction = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
        else
        {
            // Actions 1, 2 and 3 map to the ringtone, notification and alarm types; any other
            // action sets nothing.
            switch (action)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionAction = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button value it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Only the three RingtoneManager types are valid; any other throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String s;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return s;
    }

    private static String getEventName()
    {
        // Always "audio_event": "Audio" lower-cased plus "_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks in order that external storage is mounted, the item is valid, it is not a live
     * stream, and for a ringtone that the device has a phone radio; each failure shows a toast
     * naming the sound type. On success the item, playlist folder and type go to
     * SetRingtoneService.
     */
    private void setAsSound(int selectedPosition, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = (playlist.isValidIndex(selectedPosition) ? playlist.getItem(selectedPosition) : null);
            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isLiveStream())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A device whose phone type is NONE has no radio; a missing TelephonyManager is treated as
     * having one.
     */
    private boolean hasTelephony()
    {
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = (t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * OK opens the system write-settings screen for this package with request 50, which
     * onActivityResult handles. Cancel or dismissal drops the parked request.
     */
    private void requestWriteSettingsPermission(int action, int trackIndex)
    {
        pendingPermissionAction = action;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    switch (whichButton)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.bramemex.rhomairamamp3"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionAction = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionAction = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }

    /**
     * False for a missing cache, or a null or empty name; otherwise tests the file at the cache's
     * path for that name.
     */
    private boolean cachedFileExists(AudioCacheService cache, String fileName)
    {
        return cache != null && fileName != null && fileName.length() > 0
            && new File(cache.getCachePath(fileName)).exists();
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheUpdateTask
        extends AsyncTask
    {
        /**
         * Set before execute. The task reads the services and the playlist through it on the
         * background thread.
         */
        Audio470919 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Returns whether any cache entry changed, so onPostExecute knows to redraw. With no
         * player, only downloaded flags are brought in line with the files on disk. With a player,
         * queued items are downloaded when downloading all is allowed, stale PLAYING and STREAMING
         * marks become STOPPED, and the playing item of this playlist is marked STREAMING, PLAYING
         * or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] items)
        {
            // The references are copied once at the start; later changes to the activity's fields
            // are not seen by this run.
            final AudioCacheService cache = activity.audioCacheService;
            final Playlist list = activity.playlist;
            final AudioService player = activity.audioService;
            if (list == null || cache == null)
            {
                return new Boolean(false);
            }

            boolean changed = false;
            // With caching off, every file counts as absent, so each downloaded flag is cleared.
            boolean cacheEnabled = NetworkUtils.isCacheEnabled();
            boolean downloadAll = NetworkUtils.isDownloadAllowed();
            boolean activePlaylist;
            AudioItem item;

            if (player != null)
            {
                activePlaylist = list.isSameAs(player.getPlaylist());
                // When this playlist is not the player's, items are compared with
                // AudioItem.empty() instead of the player's current item.
                item = (activePlaylist ? player.getCurrentItem() : AudioItem.empty());

                int count = list.size();
                AudioItem i = null;
                for (int index = 0; index < count; index++)
                {
                    // Checked once per item, so a cancel from onStop ends the loop between items.
                    if (isCancelled())
                        break;

                    i = list.getItem(index);
                    if (i == null)
                        continue;

                    String uri = i.uri;
                    boolean isCurrentItem = i.matches(item);

                    if (cache.hasEntry(uri))
                    {
                        CacheItem cacheItem = cache.getCacheItem(uri);
                        // A downloaded flag whose file is gone is cleared. A DOWNLOADED status
                        // without the flag gets the flag back when the file exists, and otherwise
                        // drops to NONE.
                        if (cacheItem.downloaded)
                        {
                            boolean isCached = cacheEnabled && activity.cachedFileExists(cache, cacheItem.fileName);
                            if (!isCached)
                            {
                                cache.setDownloadedFlag(uri, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                        {
                            boolean isCached = cacheEnabled && activity.cachedFileExists(cache, cacheItem.fileName);
                            if (isCached)
                                cache.setDownloadedFlag(uri, true);
                            else
                                cache.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                            changed = true;
                        }

                        CacheItem.CacheStatus status = cacheItem.status;
                        // The status read before the updates above decides this step.
                        if (downloadAll && status == CacheItem.CacheStatus.QUEUED)
                        {
                            if (i.isCacheable() && !i.type.isLiveStream())
                                cache.downloadFile(i.uri);
                        }
                        else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) &&
                                    (!activePlaylist || !isCurrentItem))
                        {
                            // A row still marked playing or streaming that is no longer the
                            // player's current item on this playlist is set to STOPPED.
                            cache.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                            changed = true;
                        }
                    }

                    // The current item's status follows the player. A stopped player leaves it
                    // untouched and does not count as a change.
                    if (activePlaylist && isCurrentItem)
                    {
                        if (player.isPlaying())
                        {
                            if (player.isStreaming())
                                cache.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                            else
                                cache.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                        }
                        else if (player.isPaused())
                            cache.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                        else
                            continue;

                        changed = true;
                    }
                }
            }
            else
            {
                int count = list.size();
                AudioItem i = null;
                for (int index = 0; index < count; index++)
                {
                    if (isCancelled())
                        break;

                    i = list.getItem(index);
                    if (i == null)
                        continue;

                    String uri = i.uri;

                    if (cache.hasEntry(uri))
                    {
                        CacheItem cacheItem = cache.getCacheItem(uri);
                        // Without a player only the downloaded flag and the DOWNLOADED status are
                        // reconciled; a flag whose file still exists is no change.
                        if (cacheItem.downloaded)
                        {
                            boolean isCached = cacheEnabled && activity.cachedFileExists(cache, cacheItem.fileName);
                            if (!isCached)
                                cache.setDownloadedFlag(uri, false);
                            else
                                continue;
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                        {
                            boolean isCached = cacheEnabled && activity.cachedFileExists(cache, cacheItem.fileName);
                            if (isCached)
                                cache.setDownloadedFlag(uri, true);
                            else
                                cache.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                        }
                        else
                        {
                            continue;
                        }

                        changed = true;
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object changed)
        {
            // A cancelled task changes nothing.
            if (isCancelled())
                return;

            // The rows are redrawn only when an entry changed and the list still exists.
            if (((Boolean) changed).booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
        }
    }
}
