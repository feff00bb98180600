/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, and drives playback through a bound AudioService and download state through a bound
 * AudioCacheService. onCreate either builds the playlist from resource arrays or asks
 * Audio470878_PlaylistManager to load or expand it. The manager answers with local broadcasts
 * handled by PlaylistManagerReceiver, while AudioServiceReceiver copies player state into the
 * controls. Services are bound and receivers registered in onStart and released in onStop, so
 * playerService and cacheService are null outside a bound period. Shuffle and repeat modes live in
 * shared preferences and are pushed to both the local and the service's playlist, and track
 * context menu actions set sounds after permission prompts, share text, manage downloads or open a
 * metadata dialog.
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

/**
 * Registers itself as the click listener for each control button found in the layout, and passes
 * itself to PlaylistAdapter as both the track click listener and the context menu listener.
 */
public class Audio470878 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	private static boolean defaultFlag = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * The last text given to setTitleText, recorded even when the title view is missing. It is
	 * saved across recreation and compared with R.string.no_track to decide whether the title may
	 * be overwritten or cleared.
	 */
	private String statusText;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They are
	 * separate from the context menu group ids declared further down.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The track info fields are written by the metadata callbacks and applyStreamMetadata, read by
	 * onPrepareDialog, and saved in onSaveInstanceState. A recreated activity can therefore show
	 * the same dialog content without fetching it again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is up; OK and cancel both reset it. When restored as true,
	 * onCreate loads an expandable playlist with a max age of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose metadata is being fetched. onContextItemSelected sets it before showDialog
	 * because onPrepareDialog reads it to start the fetch. A non-null value at save time means the
	 * progress dialog was up.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. It is kept so the progress dialog's cancel and onDestroy can
	 * cancel it, and every result path sets it back to null.
	 */
	MetadataTask trackInfoTask;
	/**
	 * isDifferentHtml compares a stream uri with this value, and only a different uri starts a
	 * network fetch; otherwise an empty StreamInfo is shown. It is saved and restored with the
	 * instance state.
	 */
	volatile String lastHtml;
	private View trackInfoView;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio470878_activity_title);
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    int appNameId = -1;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist manager must expand the track resources. It chooses between loading
     * through the manager and building the list directly in onCreate, and it makes onStop save the
     * list and onRestart reload it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. The first place that has
     * both a playlist and a connected service plays track 0 if allowed and clears the flag, so
     * auto-play happens at most once per launch.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity is retained across a configuration change, and cleared in the next
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Records a refresh spinner request made before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it is true. The value is saved across
     * recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;

    private Playlist playlist;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, or -1 for none. It wins over
     * autoPlayOnStart and is reset to -1 after one attempt, whether or not the player's state
     * allowed playing it.
     */
    private int autoPlayTrack = -1;
    private AudioCacheListener playbackHelper;

    private AudioService playerService;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarColor;
    /**
     * Placeholder tints until applyToolbarColors resolves the toolbar theme. activeColor tints the
     * playback controls and any mode that is on; inactiveColor tints the shuffle and repeat
     * indicators while their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver playerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceStarted marks a bindService call made before onServiceConnected sets serviceBound, so
     * onStart does not bind again while a connection is pending. onStop unbinds when either flag
     * is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Created together with the activity, so posted runnables run on the activity's thread; the
     * metadata callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    // Blinks the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
	    @Override
		public void run() {
	        // blinkOn starts false, so the first tick hides the label and the next one shows it;
	        // stopBlinking makes it visible again after stopping.
	        if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
	    }});

	/**
	 * Polls the service once a second and re-posts itself only while the service reports playing,
	 * so it stops by itself after a pause or stop. updatePlayerControls posts it again whenever
	 * playback is running.
	 */
	private Runnable progressUpdater = new Runnable() {
	    @Override
	    public void run() {
	        if (playerService != null && seekBar != null) {
	        	int position = playerService.getCurrentPosition();
	        	// A position of -1 from the service means none is known, and the label then shows
	        	// 0:00.
	        	if (position != -1) {
	                seekBar.setProgress(position);
	        		setCurrentTimeText(TimeFormatter.format(position));
	        	} else {
	                seekBar.setProgress(position);
	        		setCurrentTimeText("0:00");
	        	}
		        if (playerService.isPlaying()) {
		        	seekBar.postDelayed(progressUpdater, 1000L);
		        }
	        }
	    }
	};

	private boolean blinkOn = false;

    private int rotation = -1;

    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

	/**
	 * A single toast is reused, so a new shuffle or repeat message replaces the visible one
	 * instead of queuing behind it.
	 */
	private Toast toast = null;

    /**
     * Group ids for the track context menu. onCreateTrackContextMenu adds ID_TRACK_INFO by name
     * and the download actions with the literals 11, 12, 13 and 19, which equal ID_AUTOPLAY,
     * ID_BACKGROUND, ID_CANCEL and ID_REMOVE. Groups 1 to 4 are ringtone, notification, alarm and
     * share.
     */
    private static final int ID_TRACK_INFO = 6;
    private static final int ID_AUTOPLAY = 11;
    private static final int ID_BACKGROUND = 12;
    private static final int ID_CANCEL = 13;
    private static final int ID_PLAY = 14;
    private static final int ID_EXPAND = 15;
    private static final int ID_PAUSE = 16;
    private static final int ID_STOP = 17;
    private static final int ID_RESET = 18;
    private static final int ID_REMOVE = 19;

    /**
     * Null or empty messages are ignored. The toast is created once with empty text, and after
     * that only its text changes.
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
     * Both buttons share one listener, which tells them apart by its button argument. The cancel
     * listener covers back or an outside tap, so callers reset their pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonHandler)
            .setNegativeButton(android.R.string.cancel, buttonHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		// The binder must be a ServiceBinder whose serviceRef holds the service; any other
    		// binder type fails the cast.
    		playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
    		serviceBound = true;
    		// The controls are refreshed first, and if the service is paused on this playlist the
    		// time label starts blinking.
    		updatePlayerControls();
    		if ((playerService != null) && isPlayingPlaylist()) {
    			if (playerService.getState() == AudioService.PlaybackState.Paused) {
			        if (blinker != null) {
	    	            blinker.start();
	    			}
    			}
    		}
    		if ((playlist != null) && (playerService != null)) {
    			Playlist pl = playerService.getPlaylist();
    			// Computed before the playlist is adopted. Auto-play is allowed only when the
    			// service is stopped, or paused on a different playlist, so reopening a screen
    			// whose list is already playing or paused does not restart it. Example: service
    			// paused on another list and AutoPlayTrack 3 gives playTrackAt(3).
    			boolean canAutoPlay = playerService.isStopped() ||
    			    (playerService.isPaused() && !playlist.isSameAs(pl));
    			// If the service already holds a non-empty list that is the same as this one, the
    			// service's instance replaces the local one, so the current index and state come
    			// from the service, and the adapter shows it. A service with no list or an empty
    			// one receives the local list. A non-empty different list is left in the service.
    			if ((pl != null) && (pl.size() != 0)) {
    				if (playlist.isSameAs(pl)) {
    					playlist = pl;
                		playerService.startPosition = 0;
                		playerService.setAutoPlay(false);
                		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    	if (adapter != null) {
    	                    adapter.setPlaylist(pl);
                    	}
    				}
    			} else {
    				playerService.setPlaylist(playlist);
    				playerService.startPosition = 0;
    				playerService.setAutoPlay(false);
    			}
    			// The explicit track wins over auto start, and both flags are cleared here so
    			// refreshPlaylistView does not try again.
    			if (autoPlayTrack >= 0) {
	    			if (canAutoPlay) {
	    				playTrackAt(autoPlayTrack);
	    			}
	    			autoPlayTrack = -1;
	    			autoPlayOnStart = false;
    			} else if (autoPlayOnStart) {
    				if (canAutoPlay) {
    					playTrackAt(0);
    				}
    				autoPlayOnStart = false;
    			}
    		}
    		// Icons are set from the stored modes even when no playlist exists yet.
    		updateShuffleIcon(getShuffleMode());
    		updateRepeatIcon(getRepeatMode());
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName className) {
    		serviceBound = false;
    	}
    };

    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		// The current file must be set and the merge requested before CacheSyncTask runs,
    		// because the task reads activity.cacheService and the entries it holds.
    		cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
    		cacheBound = true;

			String currentFile = "audio_cache.dat";
			cacheService.setCurrentFile(currentFile);
			cacheService.requestMergeAndDelete("Audio470878_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio470878.this;
			cacheTask.execute();
    	}

    	@Override
    	public void onServiceDisconnected(ComponentName className) {
    		cacheBound = false;
    		// Only the flag and the helper are reset here; onStop is what sets cacheService to
    		// null.
    		playbackHelper = null;
    	}
    };
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Ads load both here and in onCreate, into the same contentAdLayout.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first because it sets the content view, and every findViewById
        // below depends on that.
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio470878_activity_title);
        
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
        	// set the layout resource id
        	controls.setLayoutResource(R.layout.music_controls);
        	// set/change the ViewStub's inflated id
        	controls.setInflatedId(-1);
        	// inflate the ViewStub, hiding it if nothing was inflated
        	if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
        	}
        }
        
        // The button fields are null on first creation and filled lazily; updatePlayPauseButtons
        // uses the same lazy lookup.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
            prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
            nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
    
        // The layout must contain R.id.recycler, because trackList is used without null checks
        // here and in several later methods.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 marks the id as not read yet, so AppDefaults is asked once per instance.
        if (appNameId == -1) {
        	appNameId = AppDefaults.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        boolean showingTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState; a missing key yields
        // null, false or 0.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	this.showingTrackInfo = showingTrackInfo;
        	lastHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null) {
        		gettingTrackInfo = true;
        	}

        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTitleText(statusText);
        	}

        	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // auto start means that the first track is started automatically if
        // the activity was not restarted.
        boolean autoStart = false;
        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The extra counts only on a fresh creation. After recreation it is -1, so a rotation
            // does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // not restarted and not from notification
        autoStart = (savedInstanceState == null && !fromNotification);
        
        this.autoPlayOnStart = autoStart;

        // When the manager is idle, an expandable list is requested from the saved file with a max
        // age of 86,400,000 ms (24 x 60 x 60 x 1000, one day), or 0 while a track info dialog is
        // involved. A plain list is built at once from the four resource arrays with the stored
        // modes and this class's name as id, then shown.
        if (!Audio470878_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(
	            this, R.array.Audio470878_track_types, R.array.Audio470878_track_files);
	        if (playlistExpandable) {
                refreshNeeded = true;
	        	loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24*60*60*1000);
	        } else {
		    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		    	builder.path = "Audio470878/playlist_898883_657132_470878";
		    	builder = builder.fromResources(this,
                    R.array.Audio470878_track_files, R.array.Audio470878_track_titles,
                    R.array.Audio470878_track_descriptions, R.array.Audio470878_track_types);
		    	builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		    	builder.shuffleMode = this.getShuffleMode();
		        builder.repeatMode = this.getRepeatMode();
		        builder.id = this.getClass().getName();
		        playlist = builder.build();
		        refreshPlaylistView();
	        }
        } else {
            if (savedInstanceState == null) {
                // if expanding or loading, the correct refreshNeeded is set when
                // the broadcast is handled.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio470878_track_types, R.array.Audio470878_track_files);
            }
            if (Audio470878_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
    
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    	// get the ordinal for the current device rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int statusBarColor) {
        // -1 means the swatch has no vibrant color, and the controls background then stays as it
        // is.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
        	LinearLayout controlsContainer =
        	    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
            	controlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(statusBarColor);
    }

    private void applyToolbarColors(int statusBarColor) {

    	// With -1 the active color is the toolbar theme's text color; if the theme attribute does
    	// not resolve, activeColor keeps its earlier value. inactiveColor starts as activeColor
    	// and becomes the theme's secondary text color derived from it. Playback buttons, the
    	// title and both times get the active color, and shuffle and repeat start with the
    	// inactive one until their icons are updated.
    	if (statusBarColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                statusBarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                activeColor = statusBarColor;
            }
    	} else {
            activeColor = statusBarColor;
    	}
    	inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), activeColor);
        }

    	ImageView play = (ImageView) findViewById(R.id.play);
    	if (play != null) {
    		play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView pause = (ImageView) findViewById(R.id.pause);
    	if (pause != null) {
    		pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    	}
    	TextView track_title = (TextView) findViewById(R.id.track_title);
    	if (track_title != null) {
    		track_title.setTextColor(activeColor);
    	}
    	TextView currentTime = (TextView) findViewById(R.id.time_current);
    	if (currentTime != null) {
    		currentTime.setTextColor(activeColor);
    	}
    	ImageView prev = (ImageView) findViewById(R.id.prev);
    	if (prev != null) {
    		prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView next = (ImageView) findViewById(R.id.next);
    	if (next != null) {
    		next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView shuffleIndicator =
    		(ImageView) findViewById(R.id.indicator_shuffle);
    	if (shuffleIndicator != null) {
    		shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView repeatIndicator =
    		(ImageView) findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null) {
    		repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    	}
    	TextView totalTime = (TextView) findViewById(R.id.time_total);
    	if (totalTime != null) {
    		totalTime.setTextColor(activeColor);
    	}
	}

    private Dialog getTrackInfoDialog() {
    	// A new view is inflated each time the dialog is created and kept in trackInfoView, which
    	// onPrepareDialog fills and onSaveInstanceState reads the scroll offset from.
    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    	
    	return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	// Clearing the flag keeps the dialog from being treated as open after recreation.
            	showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	showingTrackInfo = false;
            }
    	}).create();
    }
    
    private Dialog getGettingTrackInfoDialog() {
    	ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.getting_track_info));
		dialog.setIndeterminate(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel acts only while a task exists. removeDialog discards the dialog so the
				// next showDialog builds a fresh one, and clearing pendingItem keeps saved state
				// from restarting the fetch.
				if (trackInfoTask != null) {
					trackInfoTask.cancel(true);
					trackInfoTask = null;
					pendingItem = null;
					
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		});

    	return dialog;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
    	case DIALOG_TRACK_INFO:
    		return getTrackInfoDialog();
    	case DIALOG_GETTING_TRACK_INFO:
    		return getGettingTrackInfoDialog();
    	default:
    		return super.onCreateDialog(id);
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing in the action bar the item is pinned and gets the share icon; otherwise it
        // is removed.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A spinner requested earlier starts
        // now that the item exists, and startRefreshAnimation then clears progressPending.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks come from the stored modes. Any repeat mode other than ONE_TRACK or
        // ALL_TRACKS checks the off item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
	        break;
        // Shuffle items leave handled false, so after the mode changes the result comes from
        // super.onOptionsItemSelected. Repeat items count as handled only when a playlist exists.
        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	        break;
        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	        break;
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
        case R.id.refresh:
            // The list position and playback state are saved before the expansion replaces the
            // playlist.
            savePlaybackState();

            expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

            return true;
        case R.id.share:
        {
			// The share text is chosen in this order: the service's now-playing text, unless it
			// equals R.string.no_track, followed by the uri of a remote item; otherwise the local
			// current item through buildNowPlayingText; otherwise the app name. Example:
			// now-playing "Song" on a remote item with uri u gives listening_to("Song"), a space,
			// then u.
			String nowPlayingText = "";
			if ((playerService != null) && playerService.hasTrack()) {
				String title = playerService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) &&
					!title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				AudioItem info = playerService.getCurrentItem();
				if ((info != null) && info.isRemote()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += info.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			handled = true;
        }
        	break;
        case R.id.stop:
        	if (playerService != null) {
        		// Stop is a service command sent with startService, not a direct call.
        		Intent intent = new Intent(playerService.getStopAction(),
                    null, this, playerService.getClass());
                startService(intent);
			}
        	handled = true;
        	break;
        default:
	        break;
        }
        
        if (!handled) {
        	if (super.onOptionsItemSelected(item)) {
        		return true;
        	}
        	return false;
        } else {
        	return true;
        }
    }

	/**
	 * Selects the track at the given index and asks the audio service to play it.
	 */
	private void playTrackAt(int index) {

		// The index is set on the playlist first, but the item is taken from the adapter. Without
		// an adapter, with a null item or with a null service, nothing is sent.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem info = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (info != null) {
			if (playerService != null) {
	    		// The service receives this playlist, start position 0 and auto-play off before
	    		// the play command that carries the index.
	    		playerService.setPlaylist(playlist);
	    		playerService.startPosition = 0;
	    		playerService.setAutoPlay(false);
				Intent intent = new Intent(playerService.getPlayAction(),
				    null, this, playerService.getClass());
				intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", index);
                startService(intent);
                
    			// Clearing titleView makes setTitleText look the view up again, and
    			// updatePlayerControls treats a null titleView as a reason to rewrite the title.
    			titleView = null;
				
				// When not yet bound, the play intent is also used to bind, and the controls
				// update later in onServiceConnected.
				if (!serviceBound) {
					serviceStarted = true;
	    			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    		} else {
	    			updatePlayerControls();
	    		}
			}
		}
	}

	@Override
	public void onClick(View target) {
		if (target == null) return;
		// Send the correct intent to the audio service, depending
		// on the user's action.
		int id = target.getId();
		// Play sends the whole playlist again with the current index, or 0 without a playlist, and
		// player type 0.
		if (id == R.id.play) {
			if (playerService != null) {
	    		playerService.setPlaylist(playlist);
	    		playerService.startPosition = 0;
		        Intent intent = new Intent(playerService.getPlayAction(),
                    null, this, playerService.getClass());
		        intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
			    startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (playerService != null) {
		        Intent intent = new Intent(playerService.getPauseAction(),
                    null, this, playerService.getClass());
                startService(intent);
			}
		} else if (id == R.id.stop) {
			if (playerService != null) {
		        Intent intent = new Intent(playerService.getStopAction(),
                    null, this, playerService.getClass());
                startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist, it moves to the previous track itself.
			// Otherwise only the local selection moves and the list is redrawn.
			if (isPlayingPlaylist()) {
	        	Intent intent = new Intent(playerService.getPrevAction(),
                    null, this, playerService.getClass());
	        	startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
	                RecyclerView.Adapter adapter = trackList.getAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
				} else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
	        	Intent intent = new Intent(playerService.getNextAction(),
                    null, this, playerService.getClass());
	        	startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.TrackAdvance.MANUAL);
	                RecyclerView.Adapter adapter = trackList.getAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
				} else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
        } else if (id == R.id.indicator_shuffle) {
        	// Toggles between SEQUENTIAL and SHUFFLE and shows the matching message.
        	Playlist.ShuffleMode sortMode = getShuffleMode();
        	if (sortMode == Playlist.ShuffleMode.SEQUENTIAL) {
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	} else {
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	}
        } else if (id == R.id.indicator_repeat) {
        	// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        	Playlist.RepeatMode repeatMode = getRepeatMode();
        	switch (repeatMode) {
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
        }
    }

    /**
     * True only when this activity's playlist is the same as the service's. The receivers and the
     * controls use it to ignore playback of other lists.
     */
    private boolean isPlayingPlaylist() {
    	return (playerService != null) && (playlist != null) && playlist.isSameAs(playerService.getPlaylist());
    }

    private boolean canWriteSettings() {
    	// Before API 23 (M) there is no write-settings permission to ask for, so the result is
    	// true.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		return Settings.System.canWrite(this);
    	} else {
    		return true;
    	}
    }

    /**
     * The item id carries the track index and the group id carries the action, as added in
     * onCreateTrackContextMenu. Groups 1 to 3 set a ringtone, notification or alarm sound and need
     * write-settings access first. Group 4 shares the track. ID_TRACK_INFO opens the metadata
     * dialog. Any index other than -1 returns true, even when an enabled check fails and the
     * switch only breaks. Unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			if (groupId != ID_TRACK_INFO) {
				switch (groupId) {
					case 1:
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(1, index);
								return true;
							}
							requestWriteSettingsPermission(1, index);
							return true;
						}
						break;
					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(2, index);
								return true;
							}
							requestWriteSettingsPermission(2, index);
							return true;
						}
						break;
					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								setSoundWithPermission(3, index);
								return true;
							}
							requestWriteSettingsPermission(3, index);
							return true;
						}
						break;
					case 4:
						if (shareEnabled) {
							Intent intent = null;
							if (playlist != null) {
								AudioItem info = playlist.getItem(index);
								if (info != null) {
									String nowPlayingText = buildNowPlayingText(info);
									if (nowPlayingText.length() == 0) {
										nowPlayingText = getString(R.string.listening_to,
										    AppDefaults.getAppName(this, appNameId));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					// Download and play: the play command is wrapped in a PendingIntent with a
					// fresh IdGenerator request code, so it is not taken for an earlier one, and
					// it carries a second PendingIntent that loads the saved playlist file. Both
					// travel to the cache service with the track's uri, directly when it is bound
					// or inside a DOWNLOAD intent otherwise.
					case ID_AUTOPLAY:
						if (playlist != null) {
							AudioItem bltTrack = playlist.getItem(index);
							if ((bltTrack != null) && bltTrack.isCacheable() &&
							    !bltTrack.type.isLiveStream()) {
							    int requestCode = IdGenerator.next();

							    Playlist serviceList = playlist;
							    String title = bltTrack.title;
								Intent playIntent = new Intent("com.bramemex.rhomairamamp3.audio.action.PLAY",
								    null, this, AudioService.class);
								playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
								if (serviceList != null) {
									playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_ID", serviceList.id);
								}
				                playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_MANAGER_PREFIX",
				                    Audio470878_PlaylistManager.getActionPrefix());
								if ((title != null) && !title.isEmpty()) {
						        	playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TITLE", title);
						        }

								Intent loadIntent = Audio470878_PlaylistManager.createLoadIntent(
								    this, "Audio470878_playlist.json");
								playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_LOAD_INTENT",
								    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

								PendingIntent autoplayIntent = PendingIntent.getService(this,
								    requestCode, playIntent, 0);
								if (autoplayIntent != null) {
									if (cacheService != null) {
										cacheService.startDownload(bltTrack.uri, false, true, autoplayIntent);
									} else {
		                                Intent downloadIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD",
		                                    null, getApplicationContext(), AudioCacheService.class);
		                                downloadIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", bltTrack.uri);
		                                downloadIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", true);
		                                downloadIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT", autoplayIntent);
		                                startService(downloadIntent);
		                            }
									getEventName();
									getActivityTitleForAnalytics();
									return true;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
		        								Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;
					// Background download applies only to cacheable tracks that are not live
					// streams. A bound cache service is called directly; otherwise a DOWNLOAD
					// intent with AUTOPLAY false starts it.
					case ID_BACKGROUND:
						if (playlist != null) {
							AudioItem bltTrack = playlist.getItem(index);
							if ((bltTrack != null) && bltTrack.isCacheable() &&
							    !bltTrack.type.isLiveStream()) {
							    if (cacheService != null) {
				                    cacheService.downloadFile(bltTrack.uri);
				                    return true;
				                }
	                            Intent intent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD",
	                                null, getApplicationContext(), AudioCacheService.class);
	                            intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", bltTrack.uri);
	                            intent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);
	                            startService(intent);
								return true;
							}
						}
						break;
					// Cancel needs the bound cache service, and no intent is sent in its place.
					case ID_CANCEL:
						if ((playlist != null) && (cacheService != null)) {
							AudioItem bltTrack = playlist.getItem(index);
							if (bltTrack != null) {
							    cacheService.cancelDownload(bltTrack.uri);
							    return true;
							}
						}
						break;
					// Both play and expand start the chosen track the same way a tap on the row
					// does.
					case ID_PLAY:
					case ID_EXPAND:
						playTrackAt(index);
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					// Pause and stop act only when this playlist is the one in the player and the
					// index is the current track. Otherwise nothing is sent.
					case ID_PAUSE:
						// The index must be the current track of the list the service plays. Start
						// position and auto-play are reset before the command.
						if ((playerService != null) && (playlist != null) &&
							playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							playerService.startPosition = 0;
							playerService.setAutoPlay(false);
							Intent intent = new Intent(playerService.getPauseAction(),
							    null, this, playerService.getClass());
							startService(intent);
							return true;
						}
						break;
					case ID_STOP:
						if ((playerService != null) && (playlist != null) &&
							playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							playerService.startPosition = 0;
							playerService.setAutoPlay(false);
							Intent intent = new Intent(playerService.getStopAction(),
							    null, this, playerService.getClass());
							startService(intent);
							return true;
						}
						break;
					// Reset clears the stored progress for the track's uri. If it is the current
					// track of the list the service plays, the player also seeks to 0. The method
					// returns true only after the list has been redrawn.
					case ID_RESET:
						if ((playerService != null) && (playlist != null)) {
							boolean refresh = false;
							if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
								playerService.startPosition = 0;
								playerService.setAutoPlay(false);
								playerService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress2(playlist.getUri(index), 0);
								}
								refresh = true;
							} else if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(index), 0);
								refresh = true;
							}
							if (refresh) {
								RecyclerView.Adapter adapter = trackList.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					// Remove deletes the cached copy, directly through a bound cache service or by
					// starting it with a DELETE intent.
					case ID_REMOVE:
						if (playlist != null) {
							AudioItem bltTrack = playlist.getItem(index);
							if (bltTrack != null) {
								if (cacheService != null) {
									cacheService.deleteCached(bltTrack.uri);
									return true;
								}
	                            Intent intent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DELETE",
	                                null, getApplicationContext(), AudioCacheService.class);
	                            intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", bltTrack.uri);
	                            startService(intent);
								return true;
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				// pendingItem must be set before showDialog, because onPrepareDialog reads it to
				// start the fetch.
				AudioItem info = playlist.getItem(index);
				if (info != null) {
					info.type.isLiveStream();
					pendingItem = info;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
    	return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		// An invalid index gives an empty menu. Each entry's id is the track index and its group
		// is the action, which onContextItemSelected decodes. The ringtone entry also needs
		// telephony, and the download entries need a cacheable item that is not a live stream.
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				menu.add(ID_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            if (ringtoneEnabled && isTelephonyAvailable()) {
		    	menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
			if (this.notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

    /**
     * Example: title "T", artist "A", album "B", year "Y" gives "T (A, B, Y)". Album and year only
     * give "T (B, Y)". Year only gives "T (Y)". Streams append their url after a space. Without a
     * title the url alone is used. A non-empty result goes through R.string.listening_to; an empty
     * one is returned as is.
     */
    private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String author = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasAuthor = (author != null) && (author.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				title = item.title;
				if (hasAuthor || hasAlbum || hasYear) {
					title += " (";
					if (hasAuthor) {
						title += author;
						if (hasAlbum) {
	    					title += ", " + album;
	    				}
	    				if (hasYear) {
							title += ", " + year;
	    				}
					} else if (!hasAlbum) {
    					if (hasYear) {
    						title += year;
    					}
    				} else {
    					title += album;
    					if (hasYear) {
							title += ", " + year;
    					}
    				}
    				title += ")";
    			}
				if (item.isRemote()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
			} else {
				String itemLocation = item.uri;
				if ((itemLocation != null) && (itemLocation.length() > 0)) {
					title = item.uri;
				}
			}
		}
		return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
	}

    @Override
    protected void onStart() 
    {
    	// The player is bound with a START intent and player type 0 only when no binding is live
    	// or pending. The result of bindService becomes cacheBound, so a refused cache binding is
    	// tried again on the next start.
    	super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.bramemex.rhomairamamp3.audio.action.START",
			    null, this, AudioService.class);
			intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
        if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is registered with the local broadcast manager only while its field is
        // null. onStop unregisters it and sets the field to null, so registrations stay paired.
        if (playerReceiver == null) {
			IntentFilter playerFilter = new IntentFilter("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.bramemex.rhomairamamp3.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playerReceiver = new AudioServiceReceiver();
			if (playerReceiver != null) {
				broadcastManager.registerReceiver(playerReceiver, playerFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.bramemex.rhomairamamp3.Audio470878.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.bramemex.rhomairamamp3.Audio470878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.bramemex.rhomairamamp3.Audio470878.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.bramemex.rhomairamamp3.Audio470878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.bramemex.rhomairamamp3.Audio470878.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

        // Until the service connects, this shows the no-track state.
        updatePlayerControls();
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        // Saving here covers every way of leaving the screen, recreation included.
        savePlaybackState();

        retainingConfig = false;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

    	// pendingItem marks an unfinished metadata fetch. The scroll offset is read from the live
    	// dialog only while it is showing.
    	if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
        outState.putString("LastBad7Html", lastHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo) {
    		if (trackInfoView != null) {
    			View scroller = trackInfoView.findViewById(R.id.scrollview);
    			if (scroller != null) {
    				trackInfoScrollY = scroller.getScrollY();
    				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    			}
    		}
    	}

    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
    	outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    	outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() 
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio470878_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }

        // The sync task is cancelled before unbinding, so its loops stop at the next isCancelled
        // check. Each binding and receiver is then released, and cached views are dropped so they
        // are looked up again after a restart.
        if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }

        if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
        }
        if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
        }

        if (playerReceiver != null) {
			broadcastManager.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}

        if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

        if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On restart an expanded list is expanded again and a saved one is reloaded with a one-day
        // max age; any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio470878_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }
    
    @Override   
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
    	return super.onRetainCustomNonConfigurationInstance();    	
    }
    
    @Override
    protected void onDestroy() {
        // The task is cancelled and the blinker stopped, so neither touches the views after
        // destruction.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        playerService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Handles the result of the write settings screen.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 50 is the request code that requestWriteSettingsPermission passes to the write-settings
    	// screen. If access is now granted, the stored action continues through
    	// setSoundWithPermission; otherwise it is dropped.
    	if (requestCode == 50) {
    		if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
    		} else {
    			pendingRequestCode = -1;
    			pendingTrackIndex = -1;
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if (id == DIALOG_TRACK_INFO) {
    		// Filled only while showingTrackInfo is true. Each section's heading, divider and text
    		// appear only when the value is non-empty, and a null or empty title shows
    		// R.string.track_has_no_title.
    		if (showingTrackInfo && (trackInfoView != null)) {
		        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
		        if (titleText != null) {
		        	titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : 
		        		getString(R.string.track_has_no_title));
		        }
		        
		        View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
		        View artistLine = trackInfoView.findViewById(R.id.artist_line);
		        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
		        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
		        	if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
		        	if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
		        	if (artistText != null) {
		        		artistText.setText(trackInfoArtist);
		        		artistText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (artistLabel != null) artistLabel.setVisibility(View.GONE);
		        	if (artistLine != null) artistLine.setVisibility(View.GONE);
		        	if (artistText != null) artistText.setVisibility(View.GONE);
		        }
		        
		        View albumLabel = trackInfoView.findViewById(R.id.album_heading);
		        View albumLine = trackInfoView.findViewById(R.id.album_line);
		        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
		        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
		        	if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
		        	if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
		        	if (albumText != null) {
		        		albumText.setText(trackInfoAlbum);
		        		albumText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (albumLabel != null) albumLabel.setVisibility(View.GONE);
		        	if (albumLine != null) albumLine.setVisibility(View.GONE);
		        	if (albumText != null) albumText.setVisibility(View.GONE);
		        }
		        
		        View yearLabel = trackInfoView.findViewById(R.id.year_heading);
		        View yearLine = trackInfoView.findViewById(R.id.year_line);
		        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
		        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
		        	if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
		        	if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
		        	if (yearText != null) {
		        		yearText.setText(trackInfoYear);
		        		yearText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (yearLabel != null) yearLabel.setVisibility(View.GONE);
		        	if (yearLine != null) yearLine.setVisibility(View.GONE);
		        	if (yearText != null) yearText.setVisibility(View.GONE);
		        }
		        
		        View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        	if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
		        	if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
		        	if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
		        	if (shoutcastText != null) {
		        		shoutcastText.setText(trackInfoShoutcast);
		        		shoutcastText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
		        	if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
		        	if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
		        }
		        
		        View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
		        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
	        	if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
		        	if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
		        	if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
		        	if (descriptionText != null) {
		        		descriptionText.setText(trackInfoDescription);
		        		descriptionText.setVisibility(View.VISIBLE);
			        	final ScrollView scrollView =
			        	    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			        	if (scrollView != null) {
    			        	// The scroll is posted so it runs after the dialog has laid out its
    			        	// content. trackInfoScrollY is 0 for new content and the saved offset
    			        	// after recreation.
    			        	scrollView.post(new Runnable() {
				        		@Override
				        		public void run() {
				                    scrollView.scrollTo(0, trackInfoScrollY);
				        		}
			        		});
			        	}	
		        	}
		        } else {
		        	if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
		        	if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
		        	if (descriptionText != null) descriptionText.setVisibility(View.GONE);
		        }
    		}
    	} else if (id == DIALOG_GETTING_TRACK_INFO) {
    		// Live streams fetch their metadata from the stream server,
    		// other tracks read it from the asset or file itself.
    		final AudioItem item = pendingItem;
    		if (item != null) {
    			if (item.type.isLiveStream()) {
    				// A stream uri equal to lastHtml skips the network fetch and shows the dialog
    				// with empty stream info.
    				if (isDifferentHtml(item.uri)) {
    					pendingItem = item;
    					MetadataTask2.ResultListener listener =
    					    new MetadataTask2.ResultListener() {
    				            @Override
    				            public void onResult(StreamInfo metadata) {
    				            	showTrackInfo(item, metadata);
    					        }

    				            @Override
    				            public void onError(String streamUrl, int code) {
    				            	// On error the fallback callback is told, the task references
    				            	// are cleared, and an error runnable is posted to the handler.
    				            	new TrackInfoFetchCallback(Audio470878.this, item).onError(streamUrl, code);
    				            	trackInfoTask = null;
    				            	pendingItem = null;
    				            	handler.post(new ShowTrackInfoErrorRunnable(Audio470878.this));
    					        }
    						};
    					FetchMetadataTask task = new FetchMetadataTask(listener);
    					trackInfoTask = task;
    					task.execute(new String[] { item.uri });
    				} else {
						showTrackInfo(item, StreamInfo.empty());
    				}
    			} else {
					pendingItem = item;

					DialogCallback listener =
					    new DialogCallback() {
				            @Override
				            public void onTrackInfo(final TrackInfo metadata) {
                                // The task references are cleared right away, and the dialog work
                                // is posted to the handler. Without metadata or a title tag, the item's
                                // title is used, and artist, album and year are left empty.
                                trackInfoTask = null;
                                pendingItem = null;
					        	if (handler != null) {
					        		handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											trackInfoTitle = metadata != null && metadata.title != null ? metadata.title : item.title;
											trackInfoArtist = metadata != null ? metadata.artist : "";
											trackInfoAlbum = metadata != null ? metadata.album : "";
											trackInfoYear = metadata != null ? metadata.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
					        		});
                                }
					        }
						};
    				// Assets are opened relative to the playlist folder; files are read by their
    				// uri.
    				if (item.isAsset()) {
                        AssetMetadataTask task =
                            new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            // Asset path example: folder "music" and url "a.mp3" give
                            // "music/a.mp3". A null or empty folder, or no playlist yet, uses the
                            // url alone.
                            String folder = (playlist != null) ? playlist.folder : null;
                            String filename = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task =
                            new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
    			}
    		} else {
            	// With no pending item, the progress dialog is removed on the handler's next turn.
            	if (handler != null) {
            		handler.post(new Runnable() {
						@Override
						public void run() {
		                    removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
            		});
                }
    		}
    	}
    }	 
    
	private boolean isDifferentHtml(String newHtml) {
		// Null never counts as different. Example: lastHtml null and uri "a" gives true; lastHtml
		// "a" and uri "a" gives false.
		return (newHtml != null) && !newHtml.equals(lastHtml);
	}

    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
		// Raise the metadata dialog
		trackInfoTask = null;
		pendingItem = null;
    	if (handler != null) {
    		handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyStreamMetadata(item, metadata);
    				trackInfoScrollY = 0;
    				showingTrackInfo = true;
    				showDialog(DIALOG_TRACK_INFO);
			        isDifferentHtml(item.uri);
				}
    		});
	    }
	}

    /**
     * StreamInfo.empty() is compared by identity. It, or null, leaves the stream lines empty. A
     * non-empty description goes after the title, separated by a blank line. An online value of 0
     * shows the offline status.
     */
    private void applyStreamMetadata(AudioItem item, StreamInfo metadata) {
		String shoutcast;
		if ((metadata != null) && (metadata != StreamInfo.empty())) {
			String newline = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
			    trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			} else {
			    trackInfoTitle = item.title;
			}

			// The stream block has a status line (online when status is non-zero), then current
			// and unique listeners, peak, maximum and bitrate, each on its own line. Artist, album
			// and year are cleared because no stream value fills them here.
			shoutcast =
				getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
				getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners) + newline +
				getString(R.string.metadata_peak_listeners,
				    metadata.peakListeners) + newline +
				getString(R.string.metadata_max_listeners,
				    metadata.maxListeners) + newline +
				getString(R.string.metadata_bitrate,
				    metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
    }

    private String getRingtoneTypeName(int rt) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        int str;
        switch (rt) {
        case RingtoneManager.TYPE_RINGTONE:
            str = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            str = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            str = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + rt);
        }

        return getString(str);
    }

	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE reports no telephony.
		boolean isPhone = (telephonyManager == null) ||
			(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return isPhone;
	}

	@Override
	public void onTrackClick(final int position) 
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
	    }

	    playTrackAt(position);

        getEventName();
		getActivityTitleForAnalytics();
    }

	// True if the cache service holds an existing local file at the given path
	private boolean isCachedFileAvailable(String path) {
		// The cache service turns the stored file name into a path before the existence check.
		AudioCacheService service = cacheService;
		return (service != null) && (path != null) && (path.length() > 0) &&
		    new File(service.getCachePath(path)).exists();
	}

	/**
	 * Reconciles the cache service's entries with the files on disk and with the player's state,
	 * off the main thread. It reads playlist, cacheService and playerService from the activity
	 * once at the start and returns a Boolean saying whether any entry changed. onPostExecute
	 * redraws the list only for true and only if not cancelled, and onStop cancels the task, which
	 * the loops check once per track.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio470878 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
        	Playlist playlist = activity.playlist;
        	AudioCacheService cacheService = activity.cacheService;
        	AudioService playerService = activity.playerService;
        	boolean changed = false;
			if ((playlist != null) && (cacheService != null)) {
            	// isWiFi holds NetworkUtils.isCacheEnabled(). When it is false, the file check is
            	// skipped and every downloaded flag is cleared.
            	boolean isWiFi = NetworkUtils.isCacheEnabled();
            	boolean canDownload = NetworkUtils.isDownloadAllowed();
            	if (playerService != null) {
        	    	boolean inPlayer = playlist.isSameAs(playerService.getPlaylist());
        	    	AudioItem currentTrack = inPlayer ? playerService.getCurrentItem() : AudioItem.empty();
        	    	int size = playlist.size();
            		for (int index = 0; index < size && !isCancelled(); index++) {
    					AudioItem info = playlist.getItem(index);
    		            if (info != null) {
    		            	String url = info.uri;
        	            	boolean inList = info.matches(currentTrack);
    		            	if (cacheService.hasEntry(url)) {
	        	                CacheItem item = cacheService.getCacheItem(url);
        	                	// A downloaded flag stays only when the cached file exists. An
        	                	// entry with status DOWNLOADED but no flag gets the flag back if
        	                	// its file exists; otherwise its status becomes NONE.
        	                	if (item.downloaded) {
	    		            		// Ensure that the local file for any
        	                		// downloaded track actually exists
	    		            		if (!(isWiFi && activity.isCachedFileAvailable(item.fileName))) {
	    		            			cacheService.setDownloadedFlag(url, false);
        	                    		changed = true;
	    		            		}
        	                	} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
	    		            		if (isWiFi && activity.isCachedFileAvailable(item.fileName)) {
	    		            			cacheService.setDownloadedFlag(url, true);
	    		            		} else {
	    		            			cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
	    		            		}
        	                    	changed = true;
        	                	}

	    		            	// Status comes from the item fetched above. A QUEUED track is
	    		            	// submitted again when downloads are allowed. A PLAYING or
	    		            	// STREAMING mark on any track that is not the player's current
	    		            	// track of this list becomes STOPPED.
	    		            	CacheItem.CacheStatus status = item.status;
	    		            	if (canDownload && (status == CacheItem.CacheStatus.QUEUED)) {
	    		            		if (info.isCacheable() && !info.type.isLiveStream()) {
	    	                            cacheService.downloadFile(info.uri);
	    		            		}
	    		            	} else if (((status == CacheItem.CacheStatus.PLAYING) ||
	    		            		(status == CacheItem.CacheStatus.STREAMING)) && (!inPlayer || !inList)) {
	    			            	cacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
	        	                    changed = true;
	    		            	}
	        	            }
							// The current track of the list the player uses is then marked
							// STREAMING or PLAYING while playing, or PAUSED while paused.
							if (inPlayer && inList) {
    			            	if (playerService.isPlaying()) {
    			            		if (playerService.isStreaming()) {
	    				            	cacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
    			            		} else {
	    				            	cacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
    			            		}
	    				            changed = true;
        			            } else if (playerService.isPaused()) {
		    			            cacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
		    				        changed = true;
		    				    }
        			        }
	    				}
        			}
            	} else {
            		// Without a player only the file checks run.
            		int size = playlist.size();
        			for (int index = 0; index < size && !isCancelled(); index++) {
    					AudioItem info = playlist.getItem(index);
    		            if (info != null) {
    		            	String url = info.uri;
    		            	if (cacheService.hasEntry(url)) {
        	                	CacheItem item = cacheService.getCacheItem(url);
 	        	                if (item.downloaded) {
 		    		            	if (!(isWiFi && activity.isCachedFileAvailable(item.fileName))) {
 		    		            		cacheService.setDownloadedFlag(url, false);
 	        	                    	changed = true;
 		    		            	}
 	        	                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
 		    		            	if (isWiFi && activity.isCachedFileAvailable(item.fileName)) {
 		    		            		cacheService.setDownloadedFlag(url, true);
 		    		            	} else {
 		    		            		cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
 		    		            	}
 	    		            		changed = true;
 	        	                }
        	                }
        		        }
        			}
            	}
			}
   	        return new Boolean(changed);
		}

		@Override
        protected final void onPostExecute(Object result)
        {
            Boolean synced = (Boolean) result;
            // doInBackground returns a Boolean on every path, so the unboxing here never meets
            // null.
            if (!isCancelled() && synced && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
        }

		@Override
        protected final void onCancelled()
		{
        }
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
	public class AudioServiceReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	// Broadcasts are ignored unless this activity's playlist is the one the service is
        	// playing.
        	if (!isPlayingPlaylist()) {
        		return;
        	}

            if ("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED".equals(action)) {
            	String state = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.STATE");
            	intent.getIntExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
		        // The STATE extra must be the name of a PlaybackState constant, because
		        // Enum.valueOf throws for null or any other text.
		        switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
		    			updatePlayPauseButtons(false);
		    			stopBlinking();
		    			
		                // On stop the title is blanked unless it already shows the no-track text.
		                boolean clear = (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track));
		                if (clear) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        if (playerService != null) {
                            setTitleText(playerService.getNowPlayingText());
                        }
		    			updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
		    			// Playing refreshes all controls, which posts the progress updater again
		    			// while playback runs.
		    			updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
		    			updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
		        }
                // Every state change redraws the list, so row indicators follow the player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.bramemex.rhomairamamp3.extra.SEEK_POSITION", 0);
		        	seekBar.setProgress(seekPosition);
        			setCurrentTimeText(TimeFormatter.format(seekPosition));
            	}
            } else if ("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.NOW_PLAYING_TEXT");
                // Empty text shows R.string.no_track. Non-empty text is blanked while the service
                // is stopped and the title shows something else, in line with the stop handling
                // above.
                if ((nowPlaying == null) || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
				    if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped &&
				    	statusText != null && !statusText.equals(getString(R.string.no_track))) {
				    	nowPlaying = "";
				    }
                }
                setTitleText(nowPlaying);
            } else if ("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bramemex.rhomairamamp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }    
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			
			if ("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    private void setRingtone(int trackIndex, int type) {
		
    	// The checks run in order: storage mounted, a playlist, a valid index, not a live stream,
    	// and telephony for the ringtone type; each failure shows a toast and returns. Otherwise
    	// SetRingtoneService receives the item, the playlist folder and the type.
    	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
	      	Toast.makeText(this,  
	      		this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
	      		Toast.LENGTH_LONG).show(); 
	      	return;
		}
		
    	if (playlist != null) {
    		AudioItem info = null;
    		if (playlist.isValidIndex(trackIndex)) {
    			info = playlist.getItem(trackIndex);
    		}

            if (info != null) {
            	if (info.type.isLiveStream()) {
                    Toast.makeText(this,  
                        this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
                        Toast.LENGTH_LONG).show(); 
                    return;
            	} else if (!isTelephonyAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
		    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
					return;
            	}
	            Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_ITEM", info);
                intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	            intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_TYPE", type);
	            startService(intent);
            } else {
        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
    }

    private void setSoundWithPermission(int itemID, int trackIndex) {
        // The pending action is stored first so the permission callbacks can finish it. itemID 1
        // to 3 doubles as the permission request code, which onRequestPermissionsResult maps back
        // to ringtone, notification or alarm.
        pendingRequestCode = itemID;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // Provide an additional rationale to the user. This would happen if the user
            // denied the request previously, but didn't check the "Never ask again" check box
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                // Cancel button
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                // Ok button
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // pendingRequestCode still holds itemID when OK is tapped, so
                                    // the system prompt uses the same request code as the direct
                                    // path.
                                    ActivityCompat.requestPermissions(Audio470878.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;
                                }
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // Without a rationale to show, the system prompt appears at once.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    itemID);
            }            
        } else {
            // With storage permission already granted, the action runs at once and the pending
            // state is cleared.
            switch (itemID) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int itemID, int trackIndex) {
        // The pending action stays stored while the system write-settings screen is open, and
        // onActivityResult with request code 50 resumes it. Cancel, back or any other button
        // clears it.
        pendingRequestCode = itemID;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        // Cancel button
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        // Ok button
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.bramemex.rhomairamamp3"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingTrackIndex. An empty grantResults array, as when the request
        // is interrupted, or a denial does nothing, and the pending state is cleared in every
        // case.
        int type;
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingTrackIndex, type);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingTrackIndex, type);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingTrackIndex, type);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Hands the given playlist to the player, keeping the player's current track selected
    private void syncPlayerPlaylist(Playlist newList) {
		// Both callers assign the new list to playlist first, so the equality check compares the
		// player's list with the new one. If they are equal the index is not touched; if they
		// differ and are not the same list, nothing is handed over.
		if ((playerService != null) && (newList != null)) {
			Playlist playerList = playerService.getPlaylist();
			if (playerList != null) {
				Playlist.checkConsistency();
				if (!playerList.isEqualTo(playlist)) {
					if (!playerList.isSameAs(newList)) {
						return;
					}
					// The player's own index is kept when its item matches the service's current
					// item. Otherwise the new list is searched for that item, then for its uri.
					// Example: player on track B with index -1, and B at position 5 in the new
					// list, gives current index 5. Only a valid index is applied.
					int index = playerList.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(
					        playerList.getItem(index),
					        playerService.getCurrentItem())) {
					    AudioItem playerTrack = playerService.getCurrentItem();
						if (playerTrack != null) {
							index = newList.indexOf(playerTrack);
							if (index == -1) {
							    index = newList.indexOfUri(playerTrack.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// list with start position 0. When the service has no list, the new list is handed
				// over directly.
				newList.playerState = playerService.getState();
			}
            playerService.setPlaylist(newList);
			playerService.startPosition = 0;
		}
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.bramemex.rhomairamamp3.Audio470878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is replaced, so it compares the service's list with the
				// old one; a service without a list also counts.
				boolean updatePlayer = (playerService != null) &&
					((playerService.getPlaylist() == null) || playerService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList =
					Audio470878_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					// The loaded list takes the user's stored modes, is synced with the player,
					// shown and saved, and the blinker restarts if the service is paused on it.
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlayerPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (updatePlayer) {
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
					updatePlayerControls();
					if ((playerService != null) && isPlayingPlaylist()) {
						if (playerService.getState() == AudioService.PlaybackState.Paused) {
    				        if (blinker != null) {
    	    		            blinker.start();
    	    				}
						}
					}
				}
			} else if ("com.bramemex.rhomairamamp3.Audio470878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.bramemex.rhomairamamp3.Audio470878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updatePlayer = (playerService != null) &&
					((playerService.getPlaylist() == null) || playerService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList =
					Audio470878_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Same steps as the loaded case, but nothing is saved here, because
					// expandPlaylist asks the manager to save after expanding. The spinner stops
					// either way.
					syncPlayerPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updatePlayer) {
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
				}
                stopRefreshAnimation();
			} else if ("com.bramemex.rhomairamamp3.Audio470878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.bramemex.rhomairamamp3.Audio470878.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be a PlaylistStatus name. Only an expansion error
					// changes the screen, by stopping the spinner.
					switch (PlaylistStatus.valueOf(status)) {
    					case ERROR_LOADING:
    						break;
    					case ERROR_SAVING:
    						break;
    					case ERROR_EXPANDING:
                            stopRefreshAnimation();
    						break;
    					default:
    						break;
					}
				}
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /* **************** List View Handling **************** */

    /**
     * Initialize the list's adapter and scroll position
     */
    private void refreshPlaylistView() {
        if (trackList == null) return;
        // The adapter is created once, with this activity as all three listeners, and later only
        // receives the new playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio470878));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
	    	int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
	    }
	    
	    // The auto-play rule matches onServiceConnected: an explicit track first, then track 0 on
	    // auto start, and only if the service is stopped or paused on another list. Whichever of
	    // the two runs first with both a playlist and a service clears the flags.
	    if ((playlist != null) && (playerService != null)) {
	    	if (autoPlayTrack >= 0) {
			    boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
		            playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
	    	} else {
	    		if (!autoPlayOnStart) {
	    			return;
	    		}
			    boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
		            playTrackAt(0);
                }
	    	}
	    	autoPlayOnStart = false;
	    }
    }
    
    /*
     * Called from onPause. Saves the list position and the playlist's
     * playback state and current track.
     */
    protected void savePlaybackState() 
    {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. commit writes synchronously, so
            // the value is on disk before a restart.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
            	listPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
            	SharedPreferences.Editor editor = prefs.edit();
                if ((editor != null)) {
	           		editor.putInt("listIndex", listPosition);
	
	            	if (playlist != null) {
	                   // The player state is stored by name together with the current index, which
	                   // is -1 when nothing is selected.
	                   editor.putString("playerState", playlist.playerState.name());
			           editor.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	                editor.commit();
                }
            }
        }
    }

    
    /* **************** Audio Player Handling **************** */

    private void startRefreshAnimation() {

        // start now if the refresh item exists, otherwise once the options menu is created
        boolean doNow = (refreshItem == null);
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        progressPending = doNow;
    }

    private void stopRefreshAnimation() {
        // Clearing progressPending keeps onCreateOptionsMenu from restarting a spinner that has
        // been stopped.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    private SharedPreferences getPrefs() {
    	// A named file, separate from the activity's own getPreferences, that holds PLAYLIST_MODE
    	// and REPEAT_MODE.
    	SharedPreferences prefs =
            getSharedPreferences("com.bramemex.rhomairamamp3.AudioActivity", MODE_PRIVATE);
    	return prefs;
    }

    private void updatePlayerControls() {
        // The seek bar is looked up again on every call because onStop drops it. When the service
        // is not on this playlist, everything resets to the no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
	    if (seekBar != null) {
	    	if ((playerService == null) || !isPlayingPlaylist()) {
	        	seekBar.setEnabled(false);
		        seekBar.setProgress(0);
		        updatePlayPauseButtons(false);
		    	setCurrentTimeText("0:00");
		        setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
		        stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
	    	} else {
                seekBar.setEnabled(true);
	    		// With a track loaded, the bar's max is the duration. The title is rewritten only
	    		// when no title view is cached, no text was set, or it shows the no-track text. A
	    		// position or duration of -1 shows 0:00.
	    		if (playerService.hasTrack()) {
		        	seekBar.setMax(playerService.getDuration());
		        	if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
		        		setTitleText(playerService.getNowPlayingText());
		        	}
		        	
		        	int position = playerService.getCurrentPosition();
		        	if (position != -1) {
                        seekBar.setProgress(position);
			        	setCurrentTimeText(TimeFormatter.format(position));
		        	} else {
                        seekBar.setProgress(0);
			        	setCurrentTimeText("0:00");
		        	}
		        	int duration = playerService.getDuration();
		        	if (duration != -1) {
		        		setTotalTimeText(TimeFormatter.format(duration));
		        	} else {
		        		setTotalTimeText("0:00");
		        	}
			        if (playerService.isPlaying()) {
			        	seekBar.postDelayed(progressUpdater, 1000L);
			        }
	    		} else {
		        	seekBar.setProgress(0);
	    		}
	            /* create a listener to change the playback position when the 
	             * user drags the progress indicator. */
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                @Override
	                public void onProgressChanged(
                        SeekBar seekBar2, int progress, boolean fromUser
                    ) {
	                    if (fromUser && playerService != null) {
	                    	if (isPlayingPlaylist()) {
	                            playerService.seekTo(progress);
	                    	}
		    	        	setCurrentTimeText(TimeFormatter.format(progress));
	                    }
	                }
	
	                @Override
	                public void onStartTrackingTouch(SeekBar seekBar2) {
	                }
	
	                @Override
	                public void onStopTrackingTouch(SeekBar seekBar2) {
	                }
		        });
                updatePlayPauseButtons(playerService.isPlaying());
	    	}
		}
    }
    
    private void updatePlayPauseButtons(boolean isPlaying) {
    	// Play and pause are shown alternately, and pause shows only while this playlist is
    	// playing.
    	boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (playing) {
                playButton.setVisibility(View.GONE);
        	} else {
                playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
        	} else {
                pauseButton.setVisibility(View.GONE);
        	}
        }
    }

    private void setTitleText(String msg) {
    	// statusText is recorded even when the view is missing, so the text is still saved in
    	// instance state.
    	statusText = msg;
        if (titleView == null) {
        	titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
	        titleView.setText(msg);
        }
    }

    /*
     * Sets the current player time
     * @param msg - time, formatted like 0:00
     */
    private void setCurrentTimeText(String msg) {
        if (currentTimeView == null) {
        	currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
	        currentTimeView.setText(msg);
        }
    }

    /*
     * Sets the total player time
     * @param msg - time, formatted like 0:00
     */
    private void setTotalTimeText(String msg) {
        if (totalTimeView == null) {
        	totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
	        totalTimeView.setText(msg);
        }
    }

    /*
     * Stops blinking the time label and leaves it visible.
     */
    private void stopBlinking() {
        if (blinker != null) {
            // The blinker is stopped only once the time label has been looked up.
            if (currentTimeView != null) {
            	blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    	// SHUFFLE reorders the local list. The service's list is shuffled only when its order
    	// differs from the local one, and SEQUENTIAL only sets the mode field on both lists. The
    	// mode is stored under PLAYLIST_MODE.
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    		if (mode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}

    	Playlist serviceList = playerService != null ? playerService.getPlaylist() : null;
    	if (serviceList != null) {
    		serviceList.shuffleMode = mode;
    		if (mode == Playlist.ShuffleMode.SHUFFLE) {
    			if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
    				serviceList.shuffle();
    			}
    		}
    	}

    	updateShuffleIcon(mode);
    	SharedPreferences prefs = getPrefs();
        if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("PLAYLIST_MODE", mode.name());
		        editor.commit();
	        }
        }
        if ((message != null) && (message.length() > 0)) {
		    showToast(message);
        }
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
    	SharedPreferences prefs = getPrefs();
    	Playlist.ShuffleMode mode = null;
        if (prefs != null) {
        	// The stored name defaults to SEQUENTIAL. The fallbacks to the playlist, the service
        	// and SEQUENTIAL apply only when no preferences object is returned.
        	String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        	mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
        	if (playlist != null) {
        		return playlist.shuffleMode;
        	}
        	if (playerService != null) {
        		return playerService.getShuffleMode();
        	}
        	mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    	// The repeat mode goes to the service through a setter and to the local list as a field,
    	// then is stored under REPEAT_MODE.
    	if (playerService != null) {
    		playerService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}
    	updateRepeatIcon(repeatMode);
    	SharedPreferences prefs = getPrefs();
        if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("REPEAT_MODE", repeatMode.name());
		        editor.commit();
	        }
        }
        if ((message != null) && (message.length() > 0)) {
	        showToast(message);
        }
    }
    
    private Playlist.RepeatMode getRepeatMode() {
    	SharedPreferences prefs = getPrefs();
    	Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // Same lookup as getShuffleMode, with OFF as the default.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
        	if (playlist != null) {
        		return playlist.repeatMode;
        	}
        	if (playerService != null) {
        		return playerService.getRepeatMode();
        	}
        	mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    	ImageButton shuffleIndicator =
    		(ImageButton) findViewById(R.id.indicator_shuffle);
    	if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
						getResources().getDrawable(
						    R.drawable.ic_shuffle_black_24dp));
    		        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps the current drawable and only switches it to the active tint.
				case SHUFFLE:
    		        shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(
						getResources().getDrawable(
						    R.drawable.ic_shuffle_black_24dp));
    		        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
    	}
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    	ImageView repeatIndicator =
    		(ImageView) findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null) {
			switch (repeatMode) {
				// OFF uses the plain repeat icon with the inactive tint. ONE_TRACK uses the
				// repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    		        repeatIndicator.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
    	}
    }

    private void loadPlaylist(final long expirationTime) {
    	// expirationTime goes out as MAX_AGE_MILLISECS. The PLAYLIST_LOADED and
    	// PLAYLIST_NOT_LOADED broadcasts are handled by the receiver registered in onStart.
    	Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470878.PlaylistManager.action.LOAD",
    	    null, this, Audio470878_PlaylistManager.class);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470878_playlist.json");
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
        startService(intent);
    }

    private void savePlaylist() {
    	Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470878.PlaylistManager.action.SAVE",
    	    null, this, Audio470878_PlaylistManager.class);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470878_playlist.json");
        // The list is placed in the manager's shared slot before the SAVE command starts, so it is
        // there when the command is handled.
        Audio470878_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

   private void expandPlaylist() {
   	
        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470878.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio470878_PlaylistManager.class);
    	// Expansion starts from a playlist built with the same storage key, id and modes as in
    	// onCreate, but without fromResources. The resource arrays travel as extras, and the result
    	// is saved after expanding.
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.path = "Audio470878/playlist_898883_657132_470878";
    	builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    	builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio470878_PlaylistManager.setCurrentPlaylist(builder.build());

        // The resource arrays travel as ids, so the manager reads the track files, titles,
        // descriptions and types itself.
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470878_track_files);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470878_track_titles);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470878_track_descriptions);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470878_track_types);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470878_playlist.json");
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts now, or is queued through progressPending until the menu exists. It
        // stops on PLAYLIST_EXPANDED or on an expansion error.
        startRefreshAnimation();
    }

}
