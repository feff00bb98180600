/*
 * Runs an audio playlist screen that shows a Playlist in a RecyclerView with play, pause, seek,
 * previous, next, shuffle and repeat controls, and hands that playlist to AudioService. The
 * activity binds AudioService and AudioCacheService in onStart and unbinds them in onStop.
 * Playback changes come back as local broadcasts handled by AudioServiceReceiver.
 * Audio470770_PlaylistManager loads, expands and saves expandable playlists, passing them through
 * its static current-playlist slot and reporting to PlaylistManagerReceiver. Long-pressed rows
 * offer track info through managed dialogs 2 and 3, sharing, downloads through the cache service,
 * and setting a tone after the settings and storage permissions are granted. Shuffle and repeat
 * modes are kept in shared preferences and read back when the controls, menu or playlist need
 * them.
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

import com.bramemex.rhomairamamp3.AudioService.PlaybackState;
import com.bramemex.rhomairamamp3.CacheItem.CacheStatus;
import com.bramemex.rhomairamamp3.Playlist.LoadMode;
import com.bramemex.rhomairamamp3.Playlist.RepeatMode;
import com.bramemex.rhomairamamp3.Playlist.ShuffleMode;
import com.bramemex.rhomairamamp3.Playlist.TrackAdvance;

import java.io.File;
import java.io.IOException;

/**
 * An implementation of {@link AndromoActivity} that uses
 * {@link AudioService}. It supports playing any kind of track.
 */
public class Audio470770
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Decides whether the parent activity can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	/**
	 * A {@link LocalBroadcastManager} used to register BroadcastReceivers
	 * within this application.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * A {@link RecyclerView} for displaying a {@link Playlist}.
	 */
	protected RecyclerView recyclerView;
	
	/**
	 * A {@link LinearLayoutManager} for the {@link RecyclerView}.
	 */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The {@link MenuItem} for "Refresh".
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * A flag indicating that progress should be started when the action becomes
	 * available.
	 */
	private boolean refreshPending;
	
	/**
	 * A flag indicating whether the "Refresh" action is kept in the menu.
	 */
	private boolean refreshNeeded;
	
	/**
	 * The {@link Playlist} shown in the list.
	 */
	private Playlist playlist;
	
	/**
	 * An {@link AudioCacheListener} for listening to our {@link AudioCacheService}.
	 */
	private AudioCacheListener cacheConnection;
	
	/**
	 * A {@link SeekBar} that is updated by {@link #progressUpdater}, and allows
	 * seeking within playing tracks.
	 */
	private SeekBar seekBar;
	
	/**
	 * A {@link TextView} for the amount of the current track already played.
	 */
	private TextView currentTimeView;
	
	/**
	 * A {@link TextView} for the total length of the current track.
	 */
	private TextView totalTimeView;
	
	/**
	 * A {@link TextView} for the current track's title.
	 */
	private TextView trackTitleView;
	
	/**
	 * The text last shown in {@link #trackTitleView}. Used to tell "No Track"
	 * from an error message or similar.
	 */
	private String statusText;
	
	/**
	 * The {@link AudioService} whose binder we have received when connecting
	 * to it.
	 */
	private AudioService audioService;
	
	/**
	 * The {@link AudioServiceReceiver} used to listen for broadcast events
	 * sent by our service.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * The {@link SetRingtoneReceiver} used to listen for broadcast events
	 * sent by the SetRingtoneService.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * The {@link PlaylistManagerReceiver} used to listen for broadcast events
	 * sent by {@link Audio470770_PlaylistManager}.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The {@link AudioCacheService} whose binder we have received when connecting
	 * to it.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * A {@link CacheSyncTask} for bringing the state of our files and that of the
	 * cache into sync.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Indicates whether {@link #audioCacheService} is bound.
	 */
	private boolean cacheBound;

	/**
	 * Whether this activity was just paused because of a configuration change.
	 */
	private boolean pausedForConfigChange;
	
	/**
	 * The Handler for our various helper {@link Runnable}s. 
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * A {@link View} used as the contents of the track info dialog.
	 */
	View trackInfoView;
	
	/**
	 * An int containing the current scroll position for metadata. Updated in
	 * onSaveInstanceState.
	 */
	int trackInfoScrollY;
	
	/**
	 * The title string for the current metadata dialog. Used to update the
	 * dialog in onPrepareDialog.
	 */
	String trackInfoTitle;
	
	/**
	 * The album string for the current metadata dialog. Used to update the
	 * dialog in onPrepareDialog.
	 */
	String trackInfoAlbum;
	
	/**
	 * The artist string for the current metadata dialog. Used to update the
	 * dialog in onPrepareDialog.
	 */
	String trackInfoArtist;
	
	/**
	 * The year string for the current metadata dialog. Used to update the
	 * dialog in onPrepareDialog.
	 */
	String trackInfoYear;
	
	/**
	 * The Shoutcast info string for the current metadata dialog. Used to
	 * update the dialog in onPrepareDialog.
	 */
	String trackInfoShoutcast;
	
	/**
	 * A description string for the current metadata dialog. Used to update the
	 * dialog in onPrepareDialog.
	 */
	String trackInfoDescription;
	
	/**
	 * An {@link AudioItem} whose track info we are trying to retrieve.
	 */
	AudioItem pendingTrackItem;
	
	/**
	 * A {@link MetadataTask} retrieving the metadata for the current track.
	 */
	MetadataTask trackInfoTask;
	
	/**
	 * The URL that the track info was last requested for.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Indicates whether this playlist is expandable.
	 */
	private boolean playlistExpandable;
	
	/**
	 * A flag indicating whether track 0 should be automatically started when
	 * a service connection is set up.
	 */
	private boolean autoPlayPending;

	/**
	 * <code>true</code> if the current track info dialog is showing.
	 */
	boolean showingTrackInfo;
	
	/**
	 * A {@link PlayerType} describing the type of player to use for streams.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * The resource id of the app name put in the "listening to" text used when sharing.
	 */
	int appNameId = -1;
	
	/**
	 * The request code of the permission request in progress, -1 if there is
	 * none.
	 */
	private int pendingPermissionRequest = -1;
	
	/**
	 * The playlist position of the item waiting for a permission to be set as
	 * a ringtone, notification sound or alarm sound. -1 if there is none.
	 */
	private int pendingItemPosition = -1;
	
	/**
	 * Indicates whether this playlist allows ringtones to be set.
	 */
	private boolean ringtoneAllowed = true;
	
	/**
	 * Indicates whether this playlist allows notification sounds to be set.
	 */
	private boolean notificationAllowed = true;
	
	/**
	 * Indicates whether this playlist allows alarm sounds to be set.
	 */
	private boolean alarmAllowed = true;
	
	/**
	 * Indicates whether this playlist allows sharing.
	 */
	private boolean shareAllowed = true;
	
	/**
	 * Indicates whether the Share action should be shown or hidden.
	 */
	private boolean shareMenuVisible = true;
	
	/**
	 * Whether the current time is visible. Used for blinking.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * A {@link SeekBar} views play and pause buttons.
	 */
	private ImageButton playButton;
	/**
	 * Shown instead of playButton while our playlist is playing. Like playButton, it is looked up
	 * lazily in onCreate and updatePlayPauseButtons.
	 */
	private ImageButton pauseButton;
	
	/**
	 * A {@link Toast} that is re-used to show short messages.
	 */
	private Toast toast = null;
	
	/**
	 * An integer containing the toolbar's base icon color.
	 */
	private int toolbarIconColor = -0x20000001;
	
	/**
	 * An integer containing the toolbar's "active" icon color.
	 */
	private int activeIconColor = -0x20000001;

	/**
	 * An integer containing the toolbar's background color.
	 */
	private int toolbarColor;
	
	/**
	 * Whether the service is bound by calling bindService.
	 */
	private boolean serviceBound = false;
	/**
	 * Set once bindService has been called, before onServiceConnected has run. Together with
	 * serviceBound it keeps onStart and playTrack from binding twice, and it tells onStop that an
	 * unbind is owed.
	 */
	private boolean serviceBindRequested = false; 
	
	/**
	 * Indicates which rotation we are currently in.
	 */
	private int rotation = -1;
	
	/**
	 * Set this to the position of a track in the playlist to start automatically
	 * once the service has a playlist.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * The {@link ServiceConnection} corresponding to {@link #audioService}.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs on the main thread when a bind from onStart or playTrack completes. It refreshes
		// the controls first and then reconciles playlists: an empty service takes ours, a service
		// holding the same playlist replaces ours so both share one object, and a service on a
		// different playlist is left alone. Pending auto-play is consumed here once, whether or
		// not a track actually starts.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service instance. The null checks below guard
			// against get() yielding null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			refreshPlaybackUi();
			// A paused service on our playlist is shown by blinking the current time, as in the
			// Paused broadcast case.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
				startBlinking();
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by ours, set to start at
				// position 0 without auto-playing.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// Adopting the service's instance means the activity, the adapter and the
					// service all work on one Playlist object.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// This parses as isStopped() || (isPaused() && not the same playlist). A stopped
				// service may be auto-started, but a paused one only when it is paused on some
				// other playlist, so a track paused in this list is not restarted. A playing
				// service is never interrupted.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// An explicit track from the AutoPlayTrack extra takes precedence over the default
				// track 0. Both flags are cleared even when canAutoPlay is false, so a later
				// reconnection does not retry.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// The shuffle and repeat indicators are redrawn from the saved modes now that the
			// service can be consulted.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps pointing at the old instance until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};
	
	/**
	 * The {@link ServiceConnection} corresponding to {@link #audioCacheService}.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Once bound, the cache service is given its current data file and asked to merge and
		// delete a second cache file. A CacheSyncTask is then started to reconcile the cache
		// entries with our playlist; it holds the activity directly and is cancelled in onStop.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestMergeAndDelete("Audio470770_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio470770.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Clearing cacheBound here makes onStop skip unbindService for a connection the system
			// has already dropped.
			cacheBound = false;
			cacheConnection = null;
		}
	};
	
	/**
	 * A {@link Runnable} that toggles the visibility of the current time.
	 */
	private Runnable blinkRunnable = new Runnable() {
		// Each tick shows or hides the current-time text according to blinkVisible, then flips
		// that flag. BlinkTimer decides how often run() is called.
		@Override public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	};
	
	/**
	 * A {@link BlinkTimer} for blinking the current time while paused.
	 */
	private BlinkTimer blinkTicker = new BlinkTimer(blinkRunnable);
	
	/**
	 * A {@link Runnable} that gets {@link #seekBar} to display the current
	 * state of play.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Runs on the UI thread through seekBar.postDelayed. It re-posts itself every 1000 ms only
		// while the service reports that it is playing, so polling stops by itself on pause or
		// stop. A position of -1 means none is known, and the text then shows 0:00.
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Builds the "listening to" text for an item, with its artist, album and
	 * year and, for shareable items, its URL.
	 */
	private String describeItem(AudioItem item) {
		// Example with title T, artist A, album B and year Y: "T (A, B, Y)". Without an artist it
		// is "T (B, Y)", with only a year "T (Y)", and with none of them just "T". A shareable
		// item then gets a space and its URL appended. Without a title the URL alone is used, and
		// an empty URL leaves the description empty. A non-empty result is passed through
		// R.string.listening_to; an empty one is returned as is.
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}
	
	/**
	 * Wires up views and listeners, restores dialog and menu state from the saved bundle, and
	 * decides on auto-play. It then either builds the playlist directly from resource arrays or
	 * asks the playlist manager for it; in the second case the playlist arrives later through
	 * PlaylistManagerReceiver. Service binding is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The receivers are registered through this instance in onStart and unregistered through
		// it in onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
			
		setToolbarTitle(R.string.Audio470770_activity_title);

		// The stub is replaced by the music_controls layout. setInflatedId(NO_ID) leaves the
		// inflated root with the id it has in its own layout.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);

			View musicControlsView = musicControls.inflate();
			if (musicControlsView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		
		// Each control is looked up only if it is not already cached, and each listener is
		// attached only when the view exists. A layout without a given button leaves that control
		// inactive, and every attached click goes to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// recyclerView is not null-checked here. The layout must provide R.id.recycler, because
		// playTrack, refreshPlaybackUi and the receivers also dereference it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 marks "not read yet", so the id is fetched once.
		if (appNameId == -1) {
			appNameId = AppDefaults.getAppNameId(this);
		}
		
		// Restore the track info state after a rotation.
		boolean restoringTrackInfo;
		// A non-null bundle means the activity is being re-created. The metadata dialog fields,
		// the status line and the refresh-menu flags are restored under the keys
		// onSaveInstanceState writes. A saved pending item counts as restoring track info even if
		// no dialog was showing, because dialog 3's preparation reads pendingTrackItem.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			// Showing the restored text again keeps an error message or No Track visible across
			// re-creation, instead of waiting for the next broadcast.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		Intent intent = this.getIntent();
		boolean fromNotification;
		if (intent != null) {
			// The extra is honoured only on a fresh start, so re-creation after a configuration
			// change does not restart the requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		
		// A fresh launch arms auto-play of track 0 unless the intent carries the fromNotification
		// extra. Re-creation never arms it.
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		
		// If the manager is idle, an expandable playlist is requested from it; otherwise the
		// playlist is built synchronously from the four resource arrays and shown at once. If the
		// manager is already loading or expanding, no new request is sent. Only the flags are set
		// then, and the spinner is shown if it is expanding.
		if (!Audio470770_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio470770_track_types, R.array.Audio470770_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours, the maximum age passed to the manager on a normal
				// start. While a track info dialog is showing or being restored, 0 is passed
				// instead.
				loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo
					? 86400000L
					: 0L
				);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio470770/playlist_898883_657132_470770";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
					R.array.Audio470770_track_files,
					R.array.Audio470770_track_titles,
					R.array.Audio470770_track_descriptions,
					R.array.Audio470770_track_types
				);
				// The builder gets the saved modes, so a playlist built here starts with the last
				// shuffle and repeat choices. Its id is this class's name.
				resourceBuilder.loadMode = LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				
				// audioService is still null during onCreate, because binding happens in onStart.
				// refreshList therefore skips its auto-play branch, and onServiceConnected starts
				// any pending track.
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// The expandable flags are recomputed only on a fresh start; after re-creation the
				// restored values are kept.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio470770_track_types, R.array.Audio470770_track_files);
			}
			
			if (Audio470770_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Use the A/V volume control so it adjusts the correct stream. 
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			rotation = d.getRotation();
		}
		
		// -1 tells applyToolbarColors to read the icon colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColors(-1);
	}
	
	/**
	 * Creates the two managed dialogs for track info: id 2 is the info view itself, and id 3 is
	 * the indeterminate progress dialog shown while metadata is fetched. Their content is filled
	 * in onPrepareDialog, which runs on each showDialog call, so the builders here set up only the
	 * structure and the listeners that mark the dialogs closed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its text fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).
					setCancelable(true).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public final void onClick(DialogInterface dialog, int which) {
							// Mark the info dialog hidden.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public final void onCancel(DialogInterface dialog) {
							// Mark the info dialog hidden.
							showingTrackInfo = false;
						}
					}).
					create();
			}

			case 3: { // "Getting track info"
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						// Cancel whatever is getting track info.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		
		return super.onCreateDialog(id);
	}
	
	/**
	 * For dialog 2, fills the view from the trackInfo fields; for dialog 3, starts the task that
	 * gathers them. Each section's heading, divider and text are shown together only when that
	 * section's string is non-empty and set to GONE otherwise, so missing fields leave no gaps.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Nothing is filled unless showingTrackInfo is set and onCreateDialog has inflated the
		// view.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// An empty or missing title falls back to the track_has_no_title string.
					title.setText(
						(trackInfoTitle != null && trackInfoTitle.length() > 0)
						? trackInfoTitle
						: getString(R.string.track_has_no_title)
					);
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after the pending layout, once the
						// description has been measured and the offset saved by
						// onSaveInstanceState can be reached.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Queue up a scroll back to where we left off.
							scrollView.post(new Runnable() {
								@Override public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 starts the fetch: one of three tasks is chosen according to the
			// item, and trackInfoTask records it so the cancel listener can stop it. Only the
			// asset failure path below calls showTrackInfo directly; the other paths hand their
			// results to the listener passed to the task.
			final AudioItem itemToGet = pendingTrackItem; 
			if (itemToGet != null) {
				// Live streams have server metadata fetched from their URL, but only when that URL
				// differs from lastBadHtml. A repeated URL skips the fetch and shows the dialog
				// with empty stream info.
				if (itemToGet.type.isLiveStream()) {
					if (isNewHtml(itemToGet.uri)) {
						pendingTrackItem = itemToGet;
						FetchMetadataTask streamTask = new FetchMetadataTask(new Audio470770MetadataListener(this, itemToGet));
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { itemToGet.uri });
						return;
					}
					
					// Don't request metadata again for a URL that was already requested.
					showTrackInfo(itemToGet, StreamInfo.empty());
					return;
				}
				
				pendingTrackItem = itemToGet;
				
				DialogCallback metadataListener = new Audio470770TrackInfoCallback(this, itemToGet);
				
				// Assets are opened through an AssetFileDescriptor, with the playlist folder as a
				// prefix when there is one. For example, folder music and uri a.mp3 open
				// music/a.mp3, while a null or empty folder opens a.mp3.
				if (itemToGet.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
					trackInfoTask = assetTask;

					try {
						String name = itemToGet.uri;
						String folderName = playlist != null ? playlist.folder : null;
						String filename = (folderName != null && !"".equals(folderName)) ? (folderName+"/"+name) : name;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override public void run() {
									showTrackInfo(itemToGet, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}
				
				// Every other item passes its uri string to FileMetadataTask.
				FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[] { itemToGet.uri });
				return;
			}
			
			// With no item to fetch, the dialog is closed again, posted for the same reason, and the
			// lookup is reported as failed.
			if (uiHandler != null) {
				uiHandler.post(new Audio470770ErrorRunnable(this));
			}
		}
	}
	
	/**
	 * Binds both services and registers the three local receivers, and onStop undoes each step.
	 * The null and flag checks keep a repeated onStart from binding or registering twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBindRequested prevents a second bindService while the first connection is still
		// pending. onServiceConnected then sets serviceBound.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.bramemex.rhomairamamp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind leaves it false and
			// the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			// The filter lists the five AudioService broadcast actions that AudioServiceReceiver
			// tells apart.
			IntentFilter filter = new IntentFilter("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bramemex.rhomairamamp3.Audio470770.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bramemex.rhomairamamp3.Audio470770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bramemex.rhomairamamp3.Audio470770.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bramemex.rhomairamamp3.Audio470770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bramemex.rhomairamamp3.Audio470770.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// If audioService is still set from an earlier connection, this already reflects it before
		// the new bind completes. Otherwise the controls show their idle state.
		refreshPlaybackUi();
	}
	
	/**
	 * True only when the bound service's playlist isSameAs ours. The controls and
	 * AudioServiceReceiver use it so that a service playing some other playlist does not drive
	 * this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Rebuilds the player area from the service. With our playlist loaded, it enables the seek
	 * bar, sets its range to the track duration, shows position and total time, restarts progress
	 * polling if playing and installs a seek listener. Otherwise it disables the bar, resets both
	 * times to 0:00 and shows No Track. seekBar is fetched again each time because onStop clears
	 * it.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when nothing is shown
					// yet or the title reads No Track. An error message set by the ERROR broadcast
					// is therefore not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					
					// A duration of -1 displays as 0:00, the same as an unknown position.
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					
					if (audioService.isPlaying()) {
						// Polling restarts only while playing, and progressUpdater keeps
						// re-posting itself from there.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags cause a seek; progress set by the updater arrives with
						// fromUser false. The time label follows the drag even if the playlist
						// check fails, but no seek is sent in that case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override public void onStopTrackingTouch(SeekBar seekBar) { }
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			hideBlinkingText();
			// The rows are redrawn for the idle state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Puts the spinner layout into the refresh item. If onCreateOptionsMenu has not run yet, the
	 * request is remembered in refreshPending and applied there.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			// Started once the menu item exists, in onCreateOptionsMenu.
			refreshPending = true;
		}
	}
	
	/**
	 * Restores the plain refresh item and clears any remembered request, so a later menu creation
	 * does not show the spinner again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		
		refreshPending = false;
	}
	
	/**
	 * Puts the seek bar and the current time back to the start.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}
	
	private void startBlinking() {
		if (blinkTicker != null) {
			blinkTicker.start();
		}
	}
	
	/**
	 * Stops blinking and forces the time visible, since the ticker may stop while the text is
	 * hidden.
	 */
	private void hideBlinkingText() {
		if (blinkTicker != null && currentTimeView != null) {
			blinkTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services and unregisters the receivers. The
	 * title view and seekBar are dropped so that the next refreshPlaybackUi and setTrackTitle look
	 * them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio470770_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind from the service.
		if (serviceBound || serviceBindRequested) {
			// serviceBindRequested is included because a bind that has not connected yet must also
			// be unbound, or the connection would outlive the activity.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			// With audioCacheService null, the download and delete context actions fall back to
			// startService intents.
			audioCacheService = null;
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
		
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}
	
	/**
	 * Cancels a running metadata task and stops the blinking so that neither touches the destroyed
	 * activity. audioService is released only here, not in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinkTicker != null) {
			blinkTicker.stop();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Save the position so we know where to scroll to.
		savePlaylistState();
		// pausedForConfigChange is set in onRetainCustomNonConfigurationInstance, which runs after
		// onPause, so each pause resets it first.
		pausedForConfigChange = false;
	}
	
	/**
	 * When returning to a stopped activity, an expandable playlist is refreshed. After a finished
	 * expansion expandPlaylist runs again, and a saved playlist is reloaded with the 24-hour
	 * maximum age. Both results reach the screen through PlaylistManagerReceiver.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.refresh();
			
			PlaylistStatus status = Audio470770_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Enables the options menu.
	 * @param menu The menu container.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// While shareMenuVisible is set, Share is forced onto the action bar with its icon;
		// otherwise the item is removed.
		if (shareMenuVisible) {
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
		
		// The refresh item exists only while refreshNeeded is set. Keeping a reference lets
		// showRefreshAction swap in the spinner, and a spinner requested before the menu existed
		// is applied now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Sets the checked status of the shuffle and repeat items.  
	 * @param menu The menu container.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				// The radio items mirror the saved modes: SEQUENTIAL checks off, and any other
				// shuffle mode checks on.
				MenuItem checkedItem = shuffleMenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				RepeatMode repeatMode = loadRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				
				// Modes other than ONE_TRACK and ALL_TRACKS leave repeat_mode_off checked.
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
						
					default:
						break;
				}
				
				MenuItem checkedItem = repeatMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle menu selections to set shuffle/repeat modes.
	 * 
	 * @param item The {@link MenuItem} selected.
	 * @return <code>true</code> if an option was handled successfully.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled decides whether the superclass also sees the item. Repeat changes need a
		// playlist. Share builds its text from the service's now-playing text, or else from the
		// playlist's current item, or else from the app name.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			
			case R.id.refresh: {
				// The scroll position is saved first so refreshList can restore it when the
				// expanded playlist arrives.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
			}
			
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				
				break;
			}
			
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				
				break;
			}
	
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				
				break;
			}
			
			case R.id.share: {
				String message = "";
				// With a track loaded, the text is the listening_to form of the now-playing line,
				// unless that line is No Track. For a remote item, a space and the item's uri
				// follow.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0) {
						if (!nowPlaying.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, nowPlaying);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = describeItem(currentItem);
				}
				
				// Falls back to naming the app, so the share sheet does not receive empty text.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;
			}
	
			// The shuffle cases leave handled false, so after the mode is switched the item is
			// also passed to super.onOptionsItemSelected.
			case R.id.shuffle_mode_off: {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			
			case R.id.shuffle_mode_on: {
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					// Stop is delivered as a startService intent carrying the service's stop
					// action.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				handled = true;
				break;
			}
		}
		
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			
			return false;
		}
		
		return true;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio470770_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * A background of -1 is skipped, and the controls keep their current background. The icon
	 * colour is applied either way; -1 there again means take it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(iconColor);
	}
	
	/**
	 * Colors the music controls.
	 * 
	 * @param newColor The toolbar's new icon color, or -1 to take it from the
	 * toolbar theme.
	 */
	private void applyToolbarColors(int newColor) {
		if (newColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		} else {
			toolbarIconColor = newColor;
		}
		
		// activeIconColor starts as the icon colour and becomes the theme's secondary text colour
		// when a toolbar theme resolves. It colours shuffle and repeat while they are off; with a
		// mode on, updateShuffleIcon and updateRepeatIcon switch them to toolbarIconColor.
		activeIconColor = toolbarIconColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), toolbarIconColor);
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarIconColor);
		}
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarIconColor);
		}
		
		ImageView prev = (ImageView)findViewById(R.id.prev); 
		if (prev != null) {
			prev.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView next = (ImageView)findViewById(R.id.next); 
		if (next != null) {
			next.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle); 
		if (shuffle != null) {
			shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat); 
		if (repeat != null) {
			repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(toolbarIconColor);
		}
	}
	
	/**
	 * Shows either the play or the pause button.
	 * 
	 * @param playing Whether the service is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while our own playlist is playing. If the service is playing another
		// playlist, the play button stays visible so a tap starts ours.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * The time views are cached after their first lookup; unlike trackTitleView and seekBar,
	 * onStop does not clear them.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * statusText is updated even when the view is missing. It decides elsewhere whether No Track
	 * or a message is showing, and it is saved across re-creation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Plays the track at the given position of the playlist.
	 */
	private void playTrack(int position) {
		// Marks the track as current in our playlist. If the adapter has an item at that position
		// and the service is known, it hands over the playlist and sends the play action with
		// TRACK_INDEX. Without a connected service, the same intent is used to bind, and the UI
		// refresh waits for onServiceConnected.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// If the adapter has no item at that position, or there is no service, only the index
		// change in the playlist remains.
		if ((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			refreshPlaybackUi();
		}
	}
	
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Returns the label of a {@link RingtoneManager} tone type.
	 */
	private String getTypeLabel(int type) {
		// Any type other than ringtone, notification or alarm throws IllegalArgumentException.
		// setItemAsRingtone passes only these three.
		int labelId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					labelId = R.string.ringtone;
					break;
					
				case RingtoneManager.TYPE_NOTIFICATION:
					labelId = R.string.notification_sound;
					break;
					
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			labelId = R.string.alarm_sound;
		}
		
		return getString(labelId);
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		// The result comes back as a broadcast to PlaylistManagerReceiver, where
		// PLAYLIST_NOT_LOADED leads to expandPlaylist.
		Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470770.PlaylistManager.action.LOAD", null, this, Audio470770_PlaylistManager.class);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470770_playlist.json");
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Asks the playlist manager to expand the playlist from its resources.
	 */
	private void expandPlaylist() {
		// A playlist built with path, modes and id, without fromResources, is placed in the
		// manager's static slot before the intent is sent. The intent carries the four resource
		// array ids and the file to save to afterwards. The spinner stays until the receiver sees
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470770.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio470770_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio470770/playlist_898883_657132_470770";
		builder.loadMode = LoadMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.id = getClass().getName();
		Audio470770_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470770_track_files);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470770_track_titles);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470770_track_descriptions);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470770_track_types);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470770_playlist.json");
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	
	/**
	 * Asks the playlist manager to save {@link #playlist}.
	 */
	private void savePlaylist() {
		// The playlist is passed through the manager's static slot rather than the intent, and the
		// slot is set before startService.
		Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470770.PlaylistManager.action.SAVE", null, this, Audio470770_PlaylistManager.class);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470770_playlist.json");
		Audio470770_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Shows {@link #playlist} in the list, scrolls to the saved position and
	 * starts any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		// The adapter is created once and afterwards only given the new playlist, so the
		// RecyclerView keeps its adapter across reloads.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470770));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// listIndex is the first fully visible row stored by savePlaylistState, or 0 when nothing
		// was saved.
		SharedPreferences uiState = getPreferences(0);
		if (uiState != null) {
			int listIndex = uiState.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null) {
			// Uses the same auto-play rule as onServiceConnected: only a stopped service, or one
			// paused on another playlist, is started. An explicit track is consumed even if it
			// does not start, while the default track 0 is tried only when autoPlayPending is set.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			
			autoPlayPending = false;
		}
	}
	
	/**
	 * Shuffle and repeat modes live in this named preferences file, shared with any code that
	 * opens the same name. The list position uses getPreferences, which is private to this
	 * activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.bramemex.rhomairamamp3.AudioActivity", 0);
	}
	
	/**
	 * valueOf either returns a constant or throws IllegalArgumentException for an unknown stored
	 * name, so repeatMode is null only when prefs is null. Only then are the playlist, the service
	 * and finally OFF consulted, in that order. With no stored value the default is OFF.
	 */
	private RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			
			repeatMode = RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	/**
	 * Follows the same rules as loadRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as
	 * the default.
	 */
	private ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode shuffleMode;
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			
			shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Hands the loaded playlist to the service, keeping the service's current
	 * track selected in it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Decides the current index of a freshly loaded playlist before giving it to the service.
		// If the service's playlist equals ours, nothing is re-indexed. If it differs and is not
		// the same playlist as the new one, the service keeps its own playlist and the method
		// returns.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					// The service's stored index is used only when its item matches the service's
					// current item. Otherwise the current item is searched for in the new list,
					// first with indexOf and then by URI, and the index stays -1 if there is no
					// current item.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					
					// An index that is not valid for the new list, such as -1, leaves the new
					// list's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The new playlist takes on the service's playback state, which savePlaylistState
				// later stores under playerState.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * A {@link BroadcastReceiver} bound to this activity so that it can
	 * intercept {@link AudioService}'s Intents.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() { }
		
		/**
		 * LocalBroadcastManager delivers these broadcasts on the main thread. Every action is
		 * ignored unless the service is playing our playlist, so another list's playback does not
		 * change these controls.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			if ("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.STATE");
				intent.getIntExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
				
				// valueOf throws if STATE is missing or is not a PlaybackState name.
				PlaybackState state = PlaybackState.valueOf(stateString);
				
				// Update the play and pause buttons.
				switch (state) {
					// Preparing already shows the pause button and a zeroed bar, before any audio
					// plays.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						hideBlinkingText();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						break;
					
					// A stop keeps No Track if it is showing and blanks any other title or
					// message.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						hideBlinkingText();
						
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					
					// Playing reads duration and position again through refreshPlaybackUi, which
					// also restarts progress polling.
					case Playing:
						refreshPlaybackUi();
						
						updatePlayPauseButtons(true);
						hideBlinkingText();
						break;
					
					// Nothing is stopped explicitly on pause: progressUpdater stops re-posting
					// once isPlaying is false, and the current time starts blinking.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
						
					default:
						break;
				}
				
				// The rows are redrawn after each state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
				return;
			}
			
			if ("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.bramemex.rhomairamamp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				
				return;
			}
			
			if ("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.NOW_PLAYING_TEXT");
				
				// An empty text becomes No Track. While the service is stopped, a non-empty text
				// is shown only if the title currently reads No Track; any other title is blanked
				// instead, matching the Stopped case.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				
				setTrackTitle(nowPlayingText);
				return;
			}
			
			if ("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			
			// An error replaces the title and statusText then holds the message, which
			// refreshPlaybackUi will not overwrite with the now-playing text.
			if ("com.bramemex.rhomairamamp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * A {@link BroadcastReceiver} bound to this activity so that it can
	 * intercept {@link SetRingtoneService}'s Intents.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() { }
		
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Neither result changes what is shown.
			if ("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * A {@link BroadcastReceiver} bound to this activity so that it can
	 * intercept {@link Audio470770_PlaylistManager}'s Intents.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() { }
		
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Both PLAYLIST_LOADED and PLAYLIST_EXPANDED replace our playlist with the manager's
			// static one, stamp it with the saved modes, sync it into the service and redraw the
			// list. LOADED also saves the playlist back and refreshes the player, while EXPANDED
			// hides the spinner.
			if ("com.bramemex.rhomairamamp3.Audio470770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service is playing (or has no) playlist of ours.
				boolean serviceUsesPlaylist = true;
				// Computed against the old playlist, before it is replaced. It is false when there
				// is no service or the service holds a different playlist, and true when the
				// service holds ours or none.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					serviceUsesPlaylist = false;
				}
				
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				
				Playlist newPlaylist = Audio470770_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// savePlaylist puts this same object back into the manager's slot before
					// asking the manager to save it.
					savePlaylist();
					
					// Reached only with a non-null service, since serviceUsesPlaylist is false
					// whenever audioService is null.
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.bramemex.rhomairamamp3.Audio470770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that nothing was loaded, the playlist is expanded from
				// resources instead.
				expandPlaylist();
			} else if ("com.bramemex.rhomairamamp3.Audio470770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceUsesPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					serviceUsesPlaylist = false;
				}
				
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				
				Playlist newPlaylist = Audio470770_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				hideRefreshAction();
			} else if ("com.bramemex.rhomairamamp3.Audio470770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.bramemex.rhomairamamp3.Audio470770.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error changes the UI, by stopping the spinner. valueOf throws
				// if STATUS is not a PlaylistStatus name.
				String statusName = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS");
				
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status) { 
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * A {@link BroadcastReceiver} bound to this activity so that it can
	 * intercept {@link AudioCacheService}'s Intents.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() { }
		
		@Override public void onReceive(Context context, Intent intent) { }
	}
	
	/**
	 * Shows the shuffle icon in the color of the given mode.
	 * @param shuffleMode A {@link ShuffleMode}.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		// SEQUENTIAL and unknown modes use the plain shuffle drawable in activeIconColor. SHUFFLE
		// keeps whatever drawable is set and takes toolbarIconColor, so only the colour marks it
		// as on.
		ImageButton shuffleButton =
			(ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeIconColor;
					break;
					
				case SHUFFLE:
					color = toolbarIconColor;
					break;
					
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Shows the repeat icon and color of the given mode.
	 * @param repeatMode A {@link RepeatMode}.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatButton =
			(ImageView)findViewById(R.id.indicator_repeat);
		
		if (repeatButton != null) {
			int color;
			// OFF uses activeIconColor. ONE_TRACK switches to the repeat-one drawable and
			// ALL_TRACKS to the plain one, and the final colour filter for both is
			// toolbarIconColor.
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeIconColor;
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = toolbarIconColor;
					break;
					
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = toolbarIconColor;
					break;
					
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Sets the shuffle mode of {@link #playlist} and of the service's playlist,
	 * saves it and updates the icon.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		// Our playlist is reshuffled each time the mode is set to SHUFFLE. The service's playlist
		// is reshuffled only when ours is null or hasSameOrder reports a different order. The mode
		// is stored under PLAYLIST_MODE with commit, which writes synchronously, and a non-empty
		// message is shown as a toast.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = audioService != null
			? audioService.getPlaylist()
			: null;
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Sets the repeat mode of the service and of {@link #playlist}, saves it
	 * and updates the icon.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// Sets the mode on the service and on our playlist and stores it under REPEAT_MODE, the
		// key loadRepeatMode reads. A null or empty message shows no toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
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

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Displays a confirmation dialog.
	 * 
	 * @param message The text to show on the dialog.
	 * 
	 * @param clickListener The listener for the dialog's buttons.
	 * 
	 * @param cancelListener The listener for cancelling the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument.
		// Dismissing the dialog with Back goes to cancelListener instead.
		new AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, clickListener).
			setNegativeButton(android.R.string.cancel, clickListener).
			setOnCancelListener(cancelListener).
			create().
			show();
	}
	
	/**
	 * Asks the user to allow writing system settings so that a tone can be set.
	 * 
	 * @param requestCode 1 for a ringtone, 2 for a notification sound, 3 for
	 * an alarm sound.
	 * 
	 * @param position The position of the item in the playlist.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		// The pending request and position are stored before the dialog appears, so
		// onActivityResult can resume the same action. Every path other than OK clears them.
		pendingPermissionRequest = requestCode;
		pendingItemPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		
		showConfirmDialog(
			message,
			new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingItemPosition = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system's write-settings screen for this app's package. The
							// result returns to onActivityResult with request code 50.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.bramemex.rhomairamamp3"));
							startActivityForResult(intent, 50);
							break;
							
						default:
							pendingPermissionRequest = -1;
							pendingItemPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingItemPosition = -1;
				}
			}
		);
	}
	
	/**
	 * Returns <code>true</code> if Settings.System.canWrite returns true.
	 */
	private boolean canWriteSettings() {
		// Below API 23 (M) there is no runtime grant to check, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}
	
	/**
	 * Returns <code>true</code> unless the device has no phone.
	 */
	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, a device with
		// no telephony radio, returns false.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/** 
	 * Sets the item as a tone once WRITE_EXTERNAL_STORAGE permission is
	 * granted, asking for it first if needed.
	 * 
	 * @param requestCode 1 for a ringtone, 2 for a notification sound, 3 for
	 * an alarm sound.
	 * 
	 * @param position The position of the item in the playlist.
	 */
	private void checkStoragePermissionAndSetRingtone(int requestCode, int position) {
		// Ends in one of three ways. If the permission is already granted, the tone is set at
		// once. If not, either a rationale dialog comes first, or the system request is made with
		// requestCode and its answer arrives in onRequestPermissionsResult. Only the first case
		// clears the pending fields here.
		pendingPermissionRequest = requestCode;
		pendingItemPosition = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener(){
						@Override public void onClick(DialogInterface dialog, int which){
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									// The stored pendingPermissionRequest is used as the request
									// code, so the answer maps back to 1, 2 or 3.
									ActivityCompat.requestPermissions(Audio470770.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingItemPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingItemPosition = -1;
						}
					}
				);
				return;
			}
			
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		
		// Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code does
		// nothing.
		switch (requestCode) {
			case 1:
				setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
		}
		
		pendingPermissionRequest = -1;
		pendingItemPosition = -1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen, if writing is now allowed and a request is pending,
		// the flow continues with the storage check; otherwise the pending request is dropped. The
		// super call is made for every request code.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingItemPosition != -1) {
					checkStoragePermissionAndSetRingtone(pendingPermissionRequest, pendingItemPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingItemPosition = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are our storage requests, and a grant sets the tone for
		// pendingItemPosition. The pending state is cleared afterwards, whether the permission was
		// granted or denied and for unrelated codes too.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
			
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionRequest = -1;
		pendingItemPosition = -1;
	}
	
	/**
	 * Asks the SetRingtoneService to set an item as a tone.
	 * 
	 * @param position The position in the playlist.
	 * 
	 * @param type The {@link RingtoneManager} type of tone to set.
	 */
	private void setItemAsRingtone(int position, int type) {
		// The checks run in order: external storage mounted, a playlist present, a valid item, not
		// a live stream, and a phone for ringtones. Each failure shows its own toast. On success
		// the item, its folder and the tone type go to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					
					// Notification and alarm sounds are allowed without a phone; only ringtones
					// need one.
					if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
						return;
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Handles the music control buttons.
	 * 
	 * @param v The {@link View} which was clicked.
	 */
	@Override
	public void onClick(View v) {
		// Play hands our playlist to the service and starts at its current index, or at 0 without
		// a playlist. Prev and next drive the service only when it plays our playlist; otherwise
		// they just move our playlist's current index and redraw the list.
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
						startService(intent);
						
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
					
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
	
					break;
				
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
					
				case R.id.prev: {
					Intent intent;
					if (isPlayingCurrentPlaylist()) {
						intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
	
					break;
				}
					
				case R.id.next: {
					Intent intent;
					if (isPlayingCurrentPlaylist()) {
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.next(TrackAdvance.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode rather
				// than the icon, and announces the result in a toast.
				case R.id.indicator_shuffle: {
					ShuffleMode shuffleMode = loadShuffleMode();
					
					if (shuffleMode == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat: {
					// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
					// toast for each step.
					RepeatMode repeatMode = loadRepeatMode();
					
					switch (repeatMode) {
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
							
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
							
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
							
						default:
							break;
					}
					
					break;
				}
			}
		}
	}
	
	/**
	 * Plays the clicked row of the list.
	 * 
	 * @param position The position in the playlist.
	 */
	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Brings up our context menu for the given row in the list.
	 * 
	 * @param menu The {@link ContextMenu} to populate.
	 * 
	 * @param position The position in the playlist.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
		// share, and 11 to 13 and 19 downloads. Its item id carries the playlist position, which
		// onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also requires a phone, matching the check in setItemAsRingtone.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}
	
	/**
	 * Handles the context menu when a single item has been long-clicked.
	 * 
	 * @param item A {@link MenuItem} that's been selected.
	 * @return <code>true</code> if the item was handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Item ids in the track menu are playlist positions, so an id of -1 is passed straight to
		// super.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		// Track info only stores the item and shows dialog 3; preparing that dialog starts the
		// metadata fetch for pendingTrackItem.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(id);
				if (item2 != null) {
					item2.type.isLiveStream();
					pendingTrackItem = item2;
					showDialog(3);
				}
			}
			
			return true;
		}
		
		Intent intent = null;
		switch (groupId)
		{
			case 1: {
				// Each tone entry first needs permission to write system settings. Without it, the
				// settings screen is requested and the action resumes from onActivityResult.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSetRingtone(1, id);
						return true;
					}
					
					requestWriteSettingsPermission(1, id);
					return true;
				}
				
				break;
			}
		
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSetRingtone(2, id);
						return true;
					}
					
					requestWriteSettingsPermission(2, id);
					return true;
				}
				
				break;
			}
		
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSetRingtone(3, id);
						return true;
					}
					
					requestWriteSettingsPermission(3, id);
					return true;
				}
				
				break;
			}
			
			case 4: {
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null) {
							String message = describeItem(item2);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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
			}
			
			case 11: {
				// Download, then play.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(id);
					if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
						// The two PendingIntents get separate IdGenerator request codes, because
						// PendingIntents with matching intents and equal request codes share one
						// identity. The play intent carries the track index, playlist id, manager
						// prefix, title and a PendingIntent for loading the playlist. It goes to
						// the cache service as the autoplay intent.
						int requestCode = IdGenerator.next();
						Playlist playlist2 = playlist;
						String title = item2.title;
						
						Intent audioServiceIntent = new Intent("com.bramemex.rhomairamamp3.audio.action.PLAY", null, this, AudioService.class);
						audioServiceIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", id);
						audioServiceIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
						if (playlist2 != null) {
							audioServiceIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_ID", playlist2.id);
						}
						
						audioServiceIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_MANAGER_PREFIX", Audio470770_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty()) {
							audioServiceIntent.putExtra("com.bramemex.rhomairamamp3.extra.TITLE", title);
						}
						
						Intent managerIntent = Audio470770_PlaylistManager.createLoadIntent(this, "Audio470770_playlist.json");
						audioServiceIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
						
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
						// With the cache service bound, the download is started directly;
						// otherwise a DOWNLOAD intent carrying the same autoplay PendingIntent is
						// sent.
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item2.uri, false, true, autoplayIntent);
							} else {
								intent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", item2.uri);
								intent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", true);
								intent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				
				break;
			}
		
			case 12: {
				// Download only.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(id);
					if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
						// Unlike case 11, no autoplay intent is attached, and the intent fallback
						// sets AUTOPLAY to false.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item2.uri);
							return true;
						}
						
						intent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", item2.uri);
						intent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				
				break;
			}
		
			// Cancelling needs the bound cache service. There is no intent fallback here, so a
			// failed check falls through to the final return true.
			case 13: {
				// Cancel the download.
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(id);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
						return true;
					}
				}
				
				break;
			}
			
			case 14:
			case 15: {
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			
			// Pause (16) and stop (17) act only when the row is the current track of the playlist
			// the service is playing.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent2);
					return true;
				}
				
				break;
			}
			
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
					return true;
				}
				
				break;
			}
			
			// Rewind seeks the service to 0 when the row is the current track, and resets the
			// cached progress for the row's URI when the cache service is bound. The list is
			// redrawn if either happened.
			case 18: {
				// Rewind.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(id), 0);
						}
						
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(id), 0);
						changed = true;
					}
					
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				
				break;
			}
			
			case 19: {
				// Delete the downloaded file.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(id);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(item2.uri);
							return true;
						}
						
						intent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", item2.uri);
						startService(intent);
						return true;
					}
				}
				
				break;
			}
			
			// Unknown groups go to super. Known groups whose checks fail break out and still
			// return true, which consumes the selection.
			default: {
				return super.onContextItemSelected(item);
			}
		}
		
		return true;
	}
	
	/**
	 * Shows a toast with the requested text, re-using one {@link Toast}.
	 * 
	 * @param text The text to show.
	 */
	private void showToast(String text) {
		// Re-using one Toast replaces the visible text in place instead of queueing a new toast
		// for each tap.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Checks whether the given URL differs from the one the track info was
	 * last requested for.
	 * 
	 * @param currentTrackUri The selected url
	 * @return <code>true</code> if this URL is a new one.
	 */
	private boolean isNewHtml(String currentTrackUri) {
		// A null URI never counts as new. Otherwise any URI not equal to lastBadHtml is new,
		// including every URI while lastBadHtml is null.
		return (currentTrackUri != null && !currentTrackUri.equals(lastBadHtml));
	}
	
	/**
	 * Returns <code>true</code> if the cached file with the given name exists.
	 */
	private boolean cacheFileExists(AudioCacheService cacheService, String fileName) {
		// An unbound service or an empty or null name counts as missing, so CacheSyncTask treats
		// such entries as not downloaded.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getCachePath(fileName)).exists();
	}
	
	/**
	 * Fills the track info fields from an item and the metadata found for it.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo metadata) {
		String shoutcast;
		// Only real stream metadata, not the instance returned by StreamInfo.empty(), adds the
		// song title and the listener block. For example, item Radio X with song Y gives the title
		// Radio X, two line separators, then Y. Artist, album and year are blanked here, so those
		// sections stay hidden in dialog 2.
		if (metadata != null && metadata != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
				: item.title;
			// A status of 0 reads as offline; anything else reads as online.
			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
				+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
				+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
				+ getString(R.string.metadata_bitrate, metadata.bitrate);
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
	
	/**
	 * Closes the progress dialog and shows the track info of an item.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
		// Clears the task and the pending item at once on the calling thread. The dialog work is
		// posted to uiHandler, created on the main thread, so it runs there whichever thread calls
		// this; it removes dialog 3, fills the fields and shows dialog 2 scrolled to the top.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override public final void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the keys that onCreate reads back. The pending item is saved only when set, and
		// the scroll offset only while dialog 2 is showing; otherwise onCreate falls back to 0.
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Called when the activity is torn down for a configuration change, after onPause has reset
	 * the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		pausedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * A task that syncs the cache entries with our playlist and with the
	 * service's playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio470770 activity;
		
		@Override protected final Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			final AudioCacheService cacheService = activity.audioCacheService;
			final AudioService audioService = activity.audioService;
			if (playlist != null && cacheService != null) {
				// isOnWifi decides whether a downloaded file is accepted as present, and
				// isOnCellular whether queued items are downloaded now.
				boolean isOnWifi = NetworkUtils.isCacheEnabled();
				boolean isOnCellular = NetworkUtils.isDownloadAllowed();
				
				// With the player known, each row's cache entry is reconciled and the current
				// track's entry takes the player's status. Without the player, only the downloaded
				// flags are reconciled.
				if (audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int position = 0; position < size && !isCancelled(); position++) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String url = item2.uri;
							boolean isCurrent = item2.matches(currentItem);
							
							if (cacheService.hasEntry(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								
								// Keeps the downloaded flag and the DOWNLOADED status consistent
								// with the file. A flagged entry is unflagged when its file is
								// missing or isOnWifi is false. An unflagged DOWNLOADED entry is
								// flagged if its file exists and isOnWifi is true, and reset to
								// NONE otherwise.
								if (cacheItem.downloaded) {
									if (!(isOnWifi && activity.cacheFileExists(cacheService, cacheItem.fileName))) {
										cacheService.setDownloadedFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheStatus.DOWNLOADED) {
									if (isOnWifi && activity.cacheFileExists(cacheService, cacheItem.fileName)) {
										cacheService.setDownloadedFlag(url, true);
									} else {
										cacheService.setItemStatus(url, CacheStatus.NONE);
									}
									changed = true;
								}
								
								CacheStatus status = cacheItem.status;
								// A QUEUED cacheable, non-live item starts downloading when
								// isOnCellular is true. A PLAYING or STREAMING entry that is not
								// the service's current track is marked STOPPED.
								if (isOnCellular && status == CacheStatus.QUEUED) {
									if (item2.isCacheable() && !item2.type.isLiveStream()) {
										cacheService.downloadFile(item2.uri);
									}
								} else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
									cacheService.setItemStatus(url, CacheStatus.STOPPED);
									changed = true;
								}
							}
							
							// For the current track, playing gives STREAMING or PLAYING and paused
							// gives PAUSED; any other player state leaves the entry unchanged.
							if (samePlaylist && isCurrent) {
								CacheStatus newStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newStatus = CacheStatus.STREAMING;
									} else {
										newStatus = CacheStatus.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newStatus = CacheStatus.PAUSED;
								}
								cacheService.setItemStatus(url, newStatus);
								changed = true;
							}
						}
					}
				} else {
					int size = playlist.size();
					for (int position = 0; position < size && !isCancelled(); position++) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String url = item2.uri;
							if (cacheService.hasEntry(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (isOnWifi && activity.cacheFileExists(cacheService, cacheItem.fileName)) {
										continue;
									}
									cacheService.setDownloadedFlag(url, false);
								} else {
									if (cacheItem.status != CacheStatus.DOWNLOADED) {
										continue;
									}
									if (isOnWifi && activity.cacheFileExists(cacheService, cacheItem.fileName)) {
										cacheService.setDownloadedFlag(url, true);
									} else {
										cacheService.setItemStatus(url, CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			
			return new Boolean(changed);
		}
		
		@Override protected final void onCancelled() { }
		
		@Override 
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			
			// Skips the redraw if the task was cancelled, as onStop does.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Saves the list position, the playback state and the current track.
	 */
	private void savePlaylistState() {
		// Stores the first fully visible row, or 0 if none is, for refreshList to scroll back to.
		// When there is a playlist, it also stores the playlist's player state and current index.
		// Without a layout manager nothing is saved.
		if (layoutManager != null) {
			int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			int firstVisibleItem = (topPosition != RecyclerView.NO_POSITION
				? topPosition
				: 0);

			SharedPreferences uiState = getPreferences(0);
			if (uiState != null) {
				SharedPreferences.Editor editor = uiState.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
}
