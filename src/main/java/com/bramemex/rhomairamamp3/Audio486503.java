/*
 * Shows one audio playlist in a scrolling list under a control bar (play, pause, previous, next,
 * seek, shuffle, repeat) and drives a bound AudioService through start intents and direct calls,
 * following its state through local broadcasts. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio486503_PlaylistManager, which answers by broadcast; each
 * result is merged into the service's playlist so the current track survives. A second bound
 * service, AudioCacheService, is reconciled with files on disk by a background task started when
 * it connects. Long-pressing a track offers ringtone, notification or alarm use (write-settings
 * permission first, storage permission second), sharing, a track info dialog filled by metadata
 * tasks, and cache download actions. onStart binds both services and registers the receivers, and
 * onStop undoes each step; most callbacks check audioService and playlist for null because either
 * can be missing at any time.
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

public class Audio486503 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Managed dialog ids for showDialog and removeDialog: the finished track info dialog and the
	 * indeterminate wait dialog shown while its data loads.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_GETTING_TRACK_INFO = 3;
	/**
	 * Permission request codes that also go into pendingPermissionCode; onRequestPermissionsResult
	 * and requestStoragePermission map each one back to a RingtoneManager type, so the three
	 * values must stay distinct from each other.
	 */
	private static final int REQ_SET_RINGTONE = 1;
	private static final int REQ_SET_NOTIFICATION = 2;
	private static final int REQ_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the stored
	 * ringtone request when the screen returns with this code.
	 */
	private static final int REQ_CHECK_WRITE_SETTINGS = 50;

	/**
	 * The list and its layout manager are created in onCreate; the adapter is attached later by
	 * refreshPlaylistView, so code that reads recycler.getAdapter() must allow for null.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	int appNameId = -1;
	/**
	 * The playlist shown by this activity. It is replaced by the service's own instance when both
	 * describe the same list, and by the manager's result after a load or expand, so other objects
	 * may hold the same instance.
	 */
	private Playlist playlist;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Null until the service connects and again after onDestroy; set from the binder's reference,
	 * which can itself be null.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * True once a bind to the cache service has been requested or has connected; onStop unbinds
	 * only when it is set.
	 */
	private boolean cacheBound;
	private AudioCacheListener cacheListener;

	/**
	 * True while the track info dialog should be on screen; saved across recreation so the dialog
	 * and its scroll position come back.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Texts read by onPrepareDialog to fill the track info dialog; applyTrackInfo and the tag
	 * listener write them, and each empty or null one hides its section.
	 */
	String trackTitleInfo;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Track whose info is being fetched and the task doing it; both are cleared when the result is
	 * shown or the wait dialog is canceled, and pendingTrack is saved so a recreated activity can
	 * start the fetch again.
	 */
	AudioItem pendingTrack;
	MetadataTask pendingLoader;
	private MenuItem refreshItem;
	/**
	 * True when the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is there.
	 */
	private boolean progressVisible;
	/**
	 * Keeps the refresh menu item; set only for a playlist that the manager can expand.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * Play the first track once both the service and the playlist are ready; set only on a fresh
	 * launch that did not come from a notification and cleared after the first try.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	private String statusText;
	/**
	 * Background color taken from the toolbar swatch and applied to the music control bar.
	 */
	private int toolbarColor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheSyncTask cacheTask;
	/**
	 * The static helper is shared by every instance of this activity and is used only for the
	 * parent-reachability check.
	 */
	private static boolean initialized = true;
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	/**
	 * The request code and track position held across the confirm dialogs, the permission prompt
	 * and the settings screen; -1 in either means no operation is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	private int defaultColor = -536870913;
	private int accentColor = -536870913;
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled on each blinker tick so the current time alternates between visible and hidden while
	 * playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Used to post dialog work so it runs after the current callback returns.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index asked for by the launch intent's AutoPlayTrack extra, or -1; it takes precedence
	 * over autoPlayPending and is consumed once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Vertical scroll of the track info dialog, saved across recreation and reapplied after the
	 * dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The uri of the last live stream whose status page came back with code -1 or -3; that
	 * stream's info is then shown without fetching again. Marked volatile so a write from any
	 * thread is seen by the next read.
	 */
	volatile String lastBadHtml;

	/**
	 * Connection to AudioService. On connect it first refreshes the controls, then reconciles the
	 * playlists, then performs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed before the playlists are reconciled so the controls reflect the
			// service even when the code below changes nothing.
			refreshPlaybackUi();
			if ((audioService != null) && isCurrentPlaylistActive() &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				// A paused service playing this playlist makes the current time blink, as the
				// Paused broadcast would.
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty playlist describing the same list,
				// its instance is adopted so both sides share the current index and state; when
				// the service's playlist is empty or missing, ours is handed over; when it holds a
				// different list, nothing is changed and it keeps playing that list.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// notify adapter of playlist change
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// start playback if we need to
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// The explicit index from the launch intent wins over the generic first-track
				// request; both flags are cleared even when playback is not allowed, so auto-play
				// is attempted only once.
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
			// update our indicators
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it selects the current cache file, asks for the
	 * per-activity cache file to be merged in and deleted, and then starts the task that checks
	 * cache entries against this playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio486503_cache.dat");
			cacheTask = new CacheSyncTask();
			// The task reads the cache service, playlist and player through this reference, so it
			// must be set before execute; onStop cancels the task.
			cacheTask.activity = Audio486503.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// On a disconnect only the flags are cleared; cacheService keeps its old reference
			// until onStop sets it to null.
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Receives AudioService broadcasts and mirrors them in the control bar. Registered in onStart
	 * and unregistered in onStop, so nothing arrives while the activity is stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// we ignore all broadcasts if our current playlist is not active
			if (!isCurrentPlaylistActive()) {
				return;
			}
			if ("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.STATE");
				intent.getIntExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
				// The state extra must hold a PlaybackState name; valueOf throws on an unknown
				// name and on a missing extra.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);

				switch (playbackState) {
					// Preparing shows the new title, the pause button and a steady time of 0:00
					// before any position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true); // show pause button
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// A stopped player resets the seek bar; the title is blanked unless it already
					// shows the no-track text.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false); // show play button
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true); // show pause button
						stopBlinking();
						break;
					// Paused shows the play button and starts the blinking time; Playing and
					// Preparing stop it again.
					case Paused:
						updatePlayPauseButtons(false); // show play button
						startBlinking();
						break;
					default:
						break;
				}
				// notify the adapter of the changed playback state
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in the same units as the seek bar's maximum, which
				// refreshPlaybackUi sets from the service's duration, and is formatted by
				// TimeFormatter for the time label.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.bramemex.rhomairamamp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track text; while the service is stopped a
				// real title is blanked, matching what the Stopped case does.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			}
			else if ("com.bramemex.rhomairamamp3.broadcast.ERROR".equals(action)) {
				String errMsg = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");
				// A missing message leaves the title unchanged.
				if (errMsg != null) {
					setTrackTitle(errMsg);
				}
			}
		}
	}

	/**
	 * After stopping the blinker the label is forced visible, since the last tick may have hidden
	 * it.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The seek bar field is set to null in onStop, so it is looked up again before use.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Both indicators read their modes from preferences, so they show the stored choice even
	 * before a playlist exists.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Each tick flips the current-time label between visible and invisible; startBlinking and
	 * stopBlinking drive it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time label, and reposts itself every 1000
	 * ms only while the service is playing, so it stops on its own after a pause or stop. A
	 * position of -1 means there is none and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives Audio486503_PlaylistManager results: a loaded or expanded playlist replaces ours
	 * and is merged into the service, a missing saved file leads to an expand, and an expand error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist loadedPlaylist;

			if ("com.bramemex.rhomairamamp3.Audio486503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, while the comparison still uses the
				// old instance; a service with no playlist counts as active so it receives the new
				// one.
				boolean playlistWasActive = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// get the repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// set the current playlist
				loadedPlaylist = Audio486503_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Merging before the list is redrawn lets the adapter see the current index
					// recovered from the service.
					mergeServicePlaylist(playlist);
					// refresh our UI
					refreshPlaylistView();
					// update our indicators
					updateIndicators();

					// save merged playlists
					savePlaylist();

					// the service may not be playing the same playlist
					if (playlistWasActive) {
						// update the service
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Runs after the service got the new instance so isCurrentPlaylistActive
					// compares against it.
					refreshPlaybackUi();

					if ((audioService != null) && isCurrentPlaylistActive() &&
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			}
			else if ("com.bramemex.rhomairamamp3.Audio486503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// try to expand the playlist if the saved was not found
				expandPlaylist();
			}
			else if ("com.bramemex.rhomairamamp3.Audio486503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a loaded playlist except saving, because expandPlaylist already
				// asks the manager to save after expanding; the spinner stops whether or not a
				// playlist arrived.
				boolean playlistWasActive = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// get the repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// get the expanded playlist
				loadedPlaylist = Audio486503_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					// refresh our UI
					refreshPlaylistView();
					// update our indicators
					updateIndicators();

					// the service may not be playing the same playlist
					if (playlistWasActive) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.bramemex.rhomairamamp3.Audio486503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.bramemex.rhomairamamp3.Audio486503.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must hold a PlaylistStatus name; only an expand error needs
				// action here, since it is the only one that started the spinner.
				String status = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus code = PlaylistStatus.valueOf(status);
					switch (code) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// hands the given playlist to the service, keeping the current position when the service
	// plays a track of the same playlist
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. When the service has no playlist the
		// new one is simply handed over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkConsistency();
				// If the service's playlist is not this activity's playlist and does not describe
				// the same list as the new one, the service is left alone and keeps playing its
				// own list.
				if (!oldPlaylist.isEqualTo((Object) playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = oldPlaylist.getCurrentIndex();
					// The old index is kept when its item is what the service is playing;
					// otherwise the playing item is searched in the new list, first as an item and
					// then by uri. Example: the service plays b.mp3 at old index 3 and the
					// reloaded list has b.mp3 at 5, so the new current index becomes 5.
					if ((currentIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							currentIndex = newPlaylist.indexOf(playingItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or one past the new list's end is not applied, leaving the
					// new list's own current index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes over the service's playback state so rows and saved state
				// match the player.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Asks the manager to read Audio486503_playlist.json, passing the maximum age in milliseconds;
	 * onCreate passes 0 while restoring track info and 24 hours otherwise. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.bramemex.rhomairamamp3.Audio486503.PlaylistManager.action.LOAD", null, Audio486503.this, Audio486503_PlaylistManager.class);
		loadIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio486503_playlist.json");
		loadIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private boolean isNotLastBadHtml(String html) {
		// A null uri counts as bad, so a stream without a uri is never fetched.
		return (html != null) && !html.equals(lastBadHtml);
	}

	private boolean hasCachedFile(AudioCacheService service, String fileName) {
		// True only with a service, a non-empty file name and an existing file at the service's
		// cache path for that name.
		return (service != null) && (fileName != null) && (fileName.length() > 0) && new File(service.getCachePath(fileName)).exists();
	}

	/**
	 * Fills the dialog fields for an item. Without stream info, or with the empty StreamInfo
	 * instance (compared by reference), only title and description are set and the stream section
	 * stays empty.
	 */
	private void applyTrackInfo(AudioItem item, StreamInfo info) {
		String shoutastInfo = "";
		if ((info == null) || (info == StreamInfo.empty())) {
			trackTitleInfo = item.title;
		}
		else {
			String lineSep = System.getProperty("line.separator");
			// Five lines: online or offline (status 0 means offline), current and unique
			// listeners, peak, maximum and bitrate, each from a localized format string.
			shoutastInfo = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSep +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
					getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
					getString(R.string.metadata_bitrate, info.bitrate);
			trackTitleInfo = item.title;
			// A non-empty song title is appended after a blank line. Example: item title Radio and
			// song title X give Radio, an empty line, then X.
			if (info.getSongTitle().length() > 0) {
				trackTitleInfo += lineSep + lineSep + info.getSongTitle();
			}
		}
		trackShoutcast = shoutastInfo;
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections unless
		// a file's tags fill them afterwards.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";

		trackDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// make sure loader is finished
		pendingLoader = null;
		pendingTrack = null;
		if (handler != null) {
			// The dialog switch is posted so it runs on the handler's thread after the current
			// callback; removing rather than dismissing the wait dialog makes showDialog build a
			// fresh one next time.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DLG_GETTING_TRACK_INFO);
					applyTrackInfo(item, info);
					// A new track's info starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isNotLastBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio486503_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Gives the localized name of a RingtoneManager type for the error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream and, for ringtones, the device has a cellular radio; each
	 * failure shows a toast and stops. Otherwise the item, its folder and the type go to
	 * SetRingtoneService.
	 */
	private void setAsMedia(int position, int ringtoneType) {
		// Check if external storage is available
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(Audio486503.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		// Get our media item to set
		AudioItem media = null;
		if (playlist == null) {
			Toast.makeText(Audio486503.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist.isValidIndex(position)) {
			media = playlist.getItem(position);
		}
		if (media == null) {
			Toast.makeText(Audio486503.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		// Do not attempt to set live streams
		if (media.type.isLiveStream()) {
			Toast.makeText(Audio486503.this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		// don't set ringtones on devices with no cellular
		if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(Audio486503.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent ringtoneIntent = new Intent(Audio486503.this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_ITEM", media);
		ringtoneIntent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(ringtoneIntent);
	}

	/**
	 * Stores the request, then one of three paths: already granted calls setAsMedia at once and
	 * clears it; a needed rationale shows a confirm dialog that asks again or cancels; otherwise
	 * the permission is requested directly. Both request paths finish in
	 * onRequestPermissionsResult, which reads the stored position.
	 */
	private void requestStoragePermission(int requestCode, int position) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Previously denied, ask again
								ActivityCompat.requestPermissions(Audio486503.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// cancel operation
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// cancel operation
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case REQ_SET_RINGTONE:
					setAsMedia(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQ_SET_NOTIFICATION:
					setAsMedia(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQ_SET_ALARM:
					setAsMedia(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the request and asks for confirmation; OK opens the system write-settings screen for
	 * this package, whose return is handled in onActivityResult, and Cancel or dismissal drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettings.setData(Uri.parse("package:com.bramemex.rhomairamamp3"));
						startActivityForResult(writeSettings, REQ_CHECK_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// cancel operation
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// cancel operation
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored, so a click that has no row position starts nothing.
		if (position < 0) {
			return;
		}
		// start playback just as we would if the user pressed play
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. The group id encodes the action and the item id
	 * carries the track position, which onContextItemSelected decodes; nothing is added for a
	 * missing playlist or an invalid position.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist == null) || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// context menu option group values: ringtone = 1
		//                                   notification = 2
		//                                   alarm = 3
		//                                   share = 4
		//                                   track info = 6

		if (ringtoneEnabled && hasCellularRadio()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
		if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position; -1 belongs to no track row and goes to the
		// superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem currentItem;
		switch (item.getGroupId()) {
			// pendingTrack must be set before showDialog, because onPrepareDialog of the wait
			// dialog reads it to choose and start the metadata task.
			case 6:
				if (playlist != null) {
					currentItem = playlist.getItem(position);
					if (currentItem != null) {
						currentItem.type.isLiveStream();
						pendingTrack = currentItem;
						showDialog(DLG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Write-settings access is checked first and storage permission second; both routes
			// end in setAsMedia with the stored position.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQ_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQ_SET_RINGTONE, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQ_SET_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQ_SET_NOTIFICATION, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQ_SET_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQ_SET_ALARM, position);
					}
				}
				break;
			// The share text comes from buildNowPlayingText, falling back to a listening-to line
			// with the app name when the item yields nothing.
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						currentItem = playlist.getItem(position);
						if (currentItem != null) {
							String nowPlaying = buildNowPlayingText(currentItem);
							if (nowPlaying.length() == 0) {
								String appName = AppDefaults.getAppName(this, appNameId);
								nowPlaying = getString(R.string.listening_to, appName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							if (toast != null) toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						if (toast != null) toast.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Builds a pending PLAY request for this track and playlist, with a nested pending
			// request that reloads the playlist file through the manager, and gives it to the
			// cache service with the download. Each pending intent gets a fresh request code from
			// IdGenerator because Android reuses a pending intent whose request code and intent
			// match, extras not counted.
			case 11: // download to cache and play when ready
				if (playlist != null) {
					currentItem = playlist.getItem(position);
					if ((currentItem != null) && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = currentItem.title;
						Intent playIntent = new Intent("com.bramemex.rhomairamamp3.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_MANAGER_PREFIX", Audio486503_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TITLE", title);
						}
						Intent loadIntent = Audio486503_PlaylistManager.createLoadIntent(this, "Audio486503_playlist.json");
						playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// The bound service is called directly; without it the same download is
						// started as a service intent carrying the autoplay flag and the pending
						// play request.
						if (cacheService != null) {
							cacheService.startDownload(currentItem.uri, false, true, playPendingIntent);
						} else {
							Intent cacheIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", currentItem.uri);
							cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12: // download to cache
				if (playlist != null) {
					currentItem = playlist.getItem(position);
					if ((currentItem != null) && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
						// Plain download without playback, through the bound service or a DOWNLOAD
						// intent with autoplay off.
						if (cacheService != null) {
							cacheService.downloadFile(currentItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", currentItem.uri);
							cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13: // cancel caching
				// Cancelling needs the bound cache service; without it the choice does nothing.
				if ((playlist != null) && (cacheService != null)) {
					currentItem = playlist.getItem(position);
					if (currentItem != null) {
						cacheService.cancelDownload(currentItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when this track is the current one of the playlist the
			// service is playing.
			case 16:
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean refreshAdapter = false;
					// Rewinding the current track seeks the player to 0 and resets the stored
					// cache progress; any other track only has its stored progress reset, which
					// needs the bound cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(position), 0);
						}
						refreshAdapter = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(position), 0);
						refreshAdapter = true;
					}
					if (refreshAdapter) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // delete from cache
				if (playlist != null) {
					currentItem = playlist.getItem(position);
					if (currentItem != null) {
						// Deletion goes through the bound service when connected and otherwise
						// through a DELETE intent to the cache service.
						if (cacheService != null) {
							cacheService.deleteCached(currentItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", currentItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Background check of this playlist's cache entries against disk and player state. Every
	 * cache, playlist and player reference is read once at the start; the result is a Boolean
	 * telling whether any entry changed, and onPostExecute redraws the list in that case.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Object> {
		Audio486503 activity;

		@Override
		protected Object doInBackground(Void... params) {
			boolean cacheChanged = false;
			final AudioCacheService service = activity.cacheService;
			final Playlist playlist = activity.playlist;
			final AudioService player = activity.audioService;
			if ((playlist != null) && (service != null)) {
				// With caching disabled hasFile is false for every entry, so every downloaded flag
				// is cleared.
				boolean enabledCaching = NetworkUtils.isCacheEnabled();
				boolean enabledQueuing = NetworkUtils.isDownloadAllowed();

				if (player != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(player.getPlaylist());
					// For another playlist the empty item stands in as the current item, and both
					// uses below also require isCurrentPlaylist, so no entry is treated as
					// playing.
					AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); ++i) {
						final AudioItem next = playlist.getItem(i);
						if (next != null) {
							String fromUri = next.uri;
							boolean nextIsCurrentItem = next.matches(currentItem);
							if (service.hasEntry(fromUri)) {
								CacheItem cache = service.getCacheItem(fromUri);
								// A downloaded flag whose file is gone is cleared; a DOWNLOADED
								// status without the flag gets the flag when the file exists and
								// drops to NONE when it does not.
								if (cache.downloaded) {
									boolean hasFile = enabledCaching && activity.hasCachedFile(service, cache.fileName);
									if (!hasFile) {
										service.setDownloadedFlag(fromUri, false);
										cacheChanged = true;
									}
								} else if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean hasFile = enabledCaching && activity.hasCachedFile(service, cache.fileName);
									if (hasFile) {
										service.setDownloadedFlag(fromUri, true);
									} else {
										service.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									cacheChanged = true;
								}

								CacheItem.CacheStatus cacheState = cache.status;
								// Queued items start downloading only when downloads are allowed
								// and the item is cacheable and not a live stream.
								if (enabledQueuing && (cacheState == CacheItem.CacheStatus.QUEUED)) {
									if (next.isCacheable() && !next.type.isLiveStream()) {
										service.downloadFile(next.uri);
									}
								} else if ((cacheState == CacheItem.CacheStatus.PLAYING) ||
										(cacheState == CacheItem.CacheStatus.STREAMING)) {
									if (!isCurrentPlaylist || !nextIsCurrentItem) {
										service.setItemStatus(fromUri, CacheItem.CacheStatus.STOPPED);
										cacheChanged = true;
									}
								}
							}
							// The current item's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves it as it
							// is.
							if (isCurrentPlaylist && nextIsCurrentItem) {
								if (player.isPlaying()) {
									CacheItem.CacheStatus cacheState = player.isStreaming() ?
											CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
									service.setItemStatus(fromUri, cacheState);
									cacheChanged = true;
								} else if (player.isPaused()) {
									service.setItemStatus(fromUri, CacheItem.CacheStatus.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player only the downloaded flags are checked against the files;
					// playing states are left untouched.
					int size = playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); ++i) {
						final AudioItem next = playlist.getItem(i);
						if (next != null) {
							String fromUri = next.uri;
							if (service.hasEntry(fromUri)) {
								CacheItem cache = service.getCacheItem(fromUri);
								boolean hasFile = enabledCaching && activity.hasCachedFile(service, cache.fileName);
								if (cache.downloaded) {
									if (!hasFile) {
										service.setDownloadedFlag(fromUri, false);
										cacheChanged = true;
									}
								} else if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (hasFile) {
										service.setDownloadedFlag(fromUri, true);
									} else {
										service.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									cacheChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object data) {
			// onStop cancels the task, and a cancelled task must not touch the list.
			if (isCancelled()) return;
			boolean refreshAdapter = (Boolean) data;
			if (refreshAdapter && (activity.recycler != null)) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Makes position current in this playlist, hands the playlist to the service and sends PLAY
	 * with the index. Nothing is sent when there is no adapter, no item at that position or no
	 * service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if ((selectedItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Dropping the cached view makes the next refreshPlaybackUi replace the title with the
			// service's now-playing text.
			trackTitleView = null;
			// When the service is not bound it is bound with the same intent and the UI refresh is
			// left to onServiceConnected.
			if (!serviceBound) {
				bindingPending = true;
				bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Attaches the adapter on first use and otherwise swaps its playlist, scrolls to the list
	 * index saved by savePosition, then applies the same auto-play rule as onServiceConnected;
	 * whichever of the two runs with both service and playlist present consumes the auto-play
	 * flags.
	 */
	private void refreshPlaylistView() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, Audio486503.this, Audio486503.this, playlist, R.layout.audio_list_row_audio486503));
		} else {
			// update the playlist adapter
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// scroll to last saved position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// start playback if we need to
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean matchedServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !matchedServicePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean matchedServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !matchedServicePlaylist)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file; the scroll position lives in
	 * getPreferences, which is separate per activity.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.bramemex.rhomairamamp3.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins and OFF is the default when none is stored; valueOf throws if the
	 * stored text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * False while unbound or without a playlist; otherwise whether the service's playlist
	 * describes the same list as ours.
	 */
	private boolean isCurrentPlaylistActive() {
		if (audioService != null) {
			return (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Sequential shows the plain shuffle icon in the accent color; shuffle keeps the icon and
	 * tints it with the default color, so an active mode stands out from an inactive one.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int defaultDrawable = R.drawable.ic_shuffle_black_24dp;
			int color;

			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(defaultDrawable));
					color = accentColor;
					break;
				case SHUFFLE:
					color = defaultColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(defaultDrawable));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, shuffling each when turned on,
	 * then updates the indicator, stores the mode under PLAYLIST_MODE and shows the message if
	 * there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String popupMessage) {
		Playlist servicePlaylist = null;
		// keep the playlist's shuffle indexes in sync
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when it has no counterpart here or its order
				// differs from ours; a shared instance, which has the same order, is not shuffled
				// twice.
				boolean synchronizedSort = (playlist == null) || !servicePlaylist.hasSameOrder(playlist);
				if (synchronizedSort) {
					servicePlaylist.shuffle();
				}
			}
		}
		// update our indicator
		updateShuffleIndicator(shuffleMode);
		// save
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// commit writes synchronously, so getShuffleMode sees the new value at once.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((popupMessage != null) && (popupMessage.length() > 0)) {
			showToast(popupMessage);
		}
	}

	/**
	 * Off shows the plain repeat icon in the accent color; one-track shows the repeat-one icon and
	 * all-tracks the plain icon, both in the default color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int defaultDrawable = R.drawable.ic_repeat_black_24dp;
			int color;

			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(defaultDrawable));
					color = accentColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(defaultDrawable));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(Audio486503.this, R.attr.colorPrimary));
					color = defaultColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(defaultDrawable));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and this playlist, updates the indicator, stores it under
	 * REPEAT_MODE and shows the message if there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String popupMessage) {
		// set the player's repeat mode
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		// keep the playlist's repeat mode
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// update our indicator
		updateRepeatIndicator(repeatMode);
		// save
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((popupMessage != null) && (popupMessage.length() > 0)) {
			showToast(popupMessage);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		// Play hands this playlist to the service and starts the current track, or track 0 without
		// a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this list it moves to the previous track; otherwise only this
			// playlist's current index moves back and the list is redrawn, without starting
			// playback.
			if (isCurrentPlaylistActive()) {
				Intent progressIntent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(progressIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					// notify the adapter of the current item change
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio486503.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			// Next mirrors previous, advancing this playlist with the MANUAL reason when the
			// service plays another list.
			if (isCurrentPlaylistActive()) {
				Intent progressIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(progressIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.TrackAdvance.MANUAL);
					// notify the adapter of the current item change
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio486503.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle; repeat cycles off, one track, all tracks and
			// back to off.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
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
	 * Stores the first fully visible row, or 0 when none is, together with the player state and
	 * current track, in this activity's preferences; nothing is stored before the layout manager
	 * exists.
	 */
	private void savePosition() {
		int listIndex = 0;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the dialog and menu state that onCreate restores under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		// save the last bad 7-line Shoutcast html
		outState.putString("LastBad7Html", lastBadHtml);
		// save the state of the "showing track info" flag
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			// save the track info dialog's scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll is read from the live dialog view at save time and also kept in the
				// field.
				int scrollY = trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		// save track info data
		outState.putString("TrackInfoTitle", trackTitleInfo);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressVisible);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// save the status text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reverses onStart: saves an expandable playlist when the manager is idle, cancels the sync
	 * task, unbinds both services, unregisters the receivers and drops cached views so they are
	 * looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// ensure the expanded playlist gets saved
		if (playlistExpandable && !Audio486503_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// stop the cache synchronization task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// disconnect from the audio service
		if (serviceBound || bindingPending) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		// unregister receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// invalidate UI views
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Sets this playlist as the manager's current playlist before starting the SAVE request; the
	 * result arrives as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.bramemex.rhomairamamp3.Audio486503.PlaylistManager.action.SAVE", null, Audio486503.this, Audio486503_PlaylistManager.class);
		saveIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio486503_playlist.json");
		Audio486503_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The text is kept in statusText even when no view exists, because the receivers compare it
	 * against the no-track text and it is saved across recreation.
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
	 * Both time labels are looked up lazily and only set when present in the layout.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String duration) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(duration);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int statusBarRgb) {
		// -1 means no swatch, so the bar keeps its background; the status bar color is passed on
		// either way.
		if (swatchRgb != -1) {
			// set music controls bar background color
			toolbarColor = swatchRgb;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(statusBarRgb);
	}

	/**
	 * -1 takes the default color from the toolbar theme's text color when that theme resolves, and
	 * otherwise keeps the current one. The accent is the theme's secondary text color based on
	 * that default, then every control is tinted: icons and texts with the default, shuffle and
	 * repeat with the accent.
	 */
	private void applyThemeColors(int defaultColor) {
		if (defaultColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
				this.defaultColor = defaultColor;
			}
		} else {
			this.defaultColor = defaultColor;
		}
		// get the custom color for buttons
		accentColor = this.defaultColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), this.defaultColor);
		}
		// update the colors of all our icons and textviews
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.defaultColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.defaultColor);
		}
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.defaultColor);
		}
	}

	// Main contents handling
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent counts as reachable according to the shared helper with the material key.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Normal lifecycle method implementations

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio486503_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// 1000 × 60 × 60 × 24 = 86,400,000 ms fits in an int and is widened to long at the
				// call.
				long maxAgeMilliseconds = 1000 * 60 * 60 * 24; // 24 hours
				loadPlaylist(maxAgeMilliseconds);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		// A running metadata task is cancelled so it cannot show a dialog on a destroyed activity.
		if (pendingLoader != null) {
			pendingLoader.cancel(true);
			pendingLoader = null;
		}
		pendingTrack = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The scroll position is saved on every pause so refreshPlaylistView can return to it.
		super.onPause();
		savePosition();
		configChanging = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		// connect to the audio service
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent playIntent = new Intent("com.bramemex.rhomairamamp3.audio.action.START", null,
					Audio486503.this, AudioService.class);
			playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
			bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The flag takes bindService's return value, so a bind that could not start leaves it
			// false and onStop skips the unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// register receiver for audio service
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED");
			filter.addAction("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.bramemex.rhomairamamp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bramemex.rhomairamamp3.Audio486503.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bramemex.rhomairamamp3.Audio486503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bramemex.rhomairamamp3.Audio486503.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bramemex.rhomairamamp3.Audio486503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bramemex.rhomairamamp3.Audio486503.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// refresh the seek bar and play controls
		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with access granted the stored request moves on to
		// the storage permission step, otherwise it is dropped.
		if (requestCode == REQ_CHECK_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Permission has been granted, so set the ringtone now
				if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				// Permission denied
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQ_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQ_SET_NOTIFICATION: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQ_SET_ALARM: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Write-settings access needs Settings.System.canWrite from API 23 on; earlier versions always
	 * return true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the broadcast manager, the control bar, the button listeners and the list,
		// restores saved state, decides on auto-play, then obtains the playlist and applies theme
		// colors.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio486503_activity_title);

		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated control bar keep its own layout id, which
			// onToolbarSwatchReady looks up later.
			musicStub.setInflatedId(-1);
			View musicControls = musicStub.inflate();
			if (musicControls == null) {
				musicStub.setVisibility(View.GONE);
			}
		}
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

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// initialize list
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler; it is used without a null check here and in
		// several later methods.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppDefaults.getAppNameId(this);
		}

		boolean restoredShowingInfo = false;
		// restore previous state
		if (savedInstanceState != null) {
			restoredShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredShowingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// restore a track whose info was being retrieved
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running counts as showing info, so the playlist is loaded with a
			// maximum age of 0.
			if (pendingTrack != null) {
				restoredShowingInfo = true;
			}
			trackTitleInfo = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			// setup the track info scroll view's scroll position
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// restore the status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean autoStartFromNotification = false;
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// get to autoplay track index, if specified
			autoPlayTrack = (savedInstanceState == null) ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			// true when activity launched from notification
			autoStartFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}
		// track auto-play
		autoPlayPending = ((savedInstanceState == null) && !autoStartFromNotification);

		// With the manager idle, an expandable playlist is loaded from its saved file and any
		// other is built from the resource arrays at once. With the manager busy, its pending
		// broadcast will deliver the playlist, so only the flags and the spinner are set here.
		if (!Audio486503_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio486503_track_types, R.array.Audio486503_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 24 hours is 86,400,000 ms.
				long maxAgeMilliseconds = (showingTrackInfo || restoredShowingInfo) ? 0 : (1000 * 60 * 60 * 24);       // 24 hours
				loadPlaylist(maxAgeMilliseconds);
			} else {
				// wrap resources in a playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same path as in expandPlaylist; the playlist comparisons throughout this class go
				// through these playlists.
				builder.path = "Audio486503/playlist_898883_657132_486503";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio486503_track_files,
						R.array.Audio486503_track_titles, R.array.Audio486503_track_descriptions,
						R.array.Audio486503_track_types);
				// The builder takes the stored modes and the class name as id, matching
				// expandPlaylist, so playlists from either path compare as the same list.
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				// refresh our UI
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio486503_track_types, R.array.Audio486503_track_files);
			}
			// update our UI for current playlist status
			if (Audio486503_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// set the media volume control stream so that volume hard keys adjust correct stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// load the content ad
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// get the current orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// give controls the initial color from the theme
		applyThemeColors(-1);
	}

	/**
	 * One Toast is created and reused, so a new message replaces the old text instead of queueing
	 * another toast.
	 */
	private void showToast(String popupMessage) {
		if ((popupMessage != null) && (popupMessage.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(popupMessage);
				toast.show();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DLG_TRACK_INFO:
				// The inflated view is kept for onPrepareDialog, which fills it, and for
				// onSaveInstanceState, which reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case DLG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait dialog cancels the running task, clears the pending fields
				// and removes the dialog so it is rebuilt next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingLoader != null) {
							pendingLoader.cancel(true);
							pendingLoader = null;
							pendingTrack = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog. Each of the five sections shows its heading, divider and text
		// only when its field is non-empty, and otherwise hides all three; an empty title falls
		// back to the no-title text.
		super.onPrepareDialog(id, dialog);
		if (id == DLG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				// set title text
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String trackInfoTitle = getString(R.string.track_has_no_title);
					if ((trackTitleInfo != null) && trackTitleInfo.length() > 0) {
						trackInfoTitle = trackTitleInfo;
					}
					titleView.setText(trackInfoTitle);
				}
				// set artist text
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistFeather = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistFeather != null) {
						artistFeather.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistFeather != null) {
						artistFeather.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				// set album text
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumFeather = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumFeather != null) {
						albumFeather.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumFeather != null) {
						albumFeather.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				// set year text
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearFeather = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearFeather != null) {
						yearFeather.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearFeather != null) {
						yearFeather.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				// set shoutcast text
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				// set description text
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// scroll to previous position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it applies after the view has been laid out
							// with its new text; it is restored only when the description section
							// is shown.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DLG_GETTING_TRACK_INFO) {
			// start task to get track info
			final AudioItem info = pendingTrack;
			if (info != null) {
				if (info.type.isLiveStream()) {
					if (isNotLastBadHtml(info.uri)) {
						// The same item is stored again so it is saved across recreation while the
						// fetch runs.
						pendingTrack = info;
						MetadataTask2.ResultListener listener = new MetadataTask2.ResultListener() {
							@Override
							public void onResult(StreamInfo result) {
								// A null result is shown like a missing one, with only title and
								// description.
								showTrackInfo(info, (result != null) ? result : StreamInfo.empty());
							}

							@Override
							public void onError(String streamUrl, int code) {
								// A page that is not a status line (-1) or an HTTP error (-3) is not
								// asked again; a network failure (-2) is.
								if ((code == -3) || (code == -1)) {
									lastBadHtml = streamUrl;
								}
								showTrackInfo(info, StreamInfo.empty());
							}
						};
						FetchMetadataTask metadataTask = new FetchMetadataTask(listener);
						pendingLoader = metadataTask;
						metadataTask.execute(new String[]{info.uri});
					} else {
						showTrackInfo(info, StreamInfo.empty());
					}
				} else {
					pendingTrack = info;
					DialogCallback listener = new DialogCallback() {
						@Override
						public void onTrackInfo(TrackInfo tags) {
							// The file's tags fill artist, album and year; a stream has none.
							pendingLoader = null;
							pendingTrack = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
							// Called with null info so the stream section is emptied, then the tag
							// fields overwrite the three that applyTrackInfo cleared.
							applyTrackInfo(info, null);
							if (tags != null) {
								trackArtist = tags.artist;
								trackAlbum = tags.album;
								trackYear = tags.year;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DLG_TRACK_INFO);
						}
					};
					if (info.isAsset()) {
						AssetMetadataTask assetLoader = new AssetMetadataTask(listener);
						pendingLoader = assetLoader;
						try {
							String filePath = info.uri;
							// An asset path gets the playlist folder in front. Example: folder
							// audio and uri a.mp3 open audio/a.mp3; without a folder the uri is
							// used alone.
							String assetDirectory = (playlist != null) ? playlist.folder : null;
							if ((assetDirectory != null) && !"".equals(assetDirectory)) {
								filePath = assetDirectory + "/" + filePath;
							}
							assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						} catch (IOException e) {
							e.printStackTrace();
							// make sure loader is finished
							pendingLoader = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(info, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(listener);
						pendingLoader = fileTask;
						fileTask.execute(new String[]{info.uri});
					}
				}
			} else {
				// Without a pending track there is nothing to load, so the wait dialog is removed,
				// with the failure toast, once the current dispatch finishes.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Sets the progress layout as the refresh item's action view when the item exists; otherwise
	 * marks the spinner as pending for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			pending = false;
		} else {
			// start it when the menu item shows
			pending = true;
		}
		progressVisible = pending;
	}

	/**
	 * Clears the action view if there is one and drops any pending request.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressVisible = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check the current shuffle mode menu item
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu menuItems = shuffleModeItem.getSubMenu();
			if (menuItems != null) {
				int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = menuItems.findItem(checkedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		// check the current repeat mode menu item
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu menuItems = repeatModeItem.getSubMenu();
			if (menuItems != null) {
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
				MenuItem menuItem = menuItems.findItem(checkedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, share is always shown as an action with its icon; otherwise the item is
		// removed.
		if (shareMenuEnabled) {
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
		// The refresh item stays only for a playlist that can be expanded, and picks up a spinner
		// that was requested before the menu existed.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressVisible) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		int itemId = item.getItemId();
		// process the menu item selection
		switch (itemId) {
			// Refresh saves the scroll position first, since the expanded playlist redraws the
			// list and scrolls back to it.
			case R.id.refresh:
				// data refresh
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(Audio486503.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				processed = true;
				break;
			case R.id.share:
				String nowPlaying = "";
				// Share text comes from the service when it has a track: the now-playing title
				// wrapped in the listening-to format, followed by a space and the uri for remote
				// items. Without a track, the playlist's current item is used; with neither, the
				// app name.
				if ((audioService != null) && audioService.hasTrack()) {
					// now playing item
					String statusText = audioService.getNowPlayingText();
					if ((statusText != null) && (statusText.length() > 0) &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, statusText);
					}
					// now playing item link (if any)
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += ' ';
						}
						nowPlaying += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					String appName = AppDefaults.getAppName(Audio486503.this, appNameId);
					nowPlaying = getString(R.string.listening_to, appName);
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				processed = true;
				break;
			case R.id.shuffle_mode_off:
				// turn off shuffle mode
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				// turn on shuffle mode
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat choices from the menu apply only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					// turn off repeat mode
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					// repeat a single track
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					// repeat all tracks
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
		}
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Gives the manager an empty playlist carrying the path, stored modes and id, then sends
	 * EXPAND with the resource array ids and the file name, asking for a save afterwards; the
	 * answer arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.bramemex.rhomairamamp3.Audio486503.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio486503_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio486503.this);
		builder.path = "Audio486503/playlist_898883_657132_486503";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio486503_PlaylistManager.setCurrentPlaylist(builder.build());
		// prepare list configuration intent
		expandIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486503_track_files);
		expandIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486503_track_titles);
		expandIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486503_track_descriptions);
		expandIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486503_track_types);
		// specify the playlist file name
		expandIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio486503_playlist.json");
		// save playlist after expanding
		expandIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// show expanding in progress
		startRefreshAnimation();
	}

	private boolean hasCellularRadio() {
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the device counts as having a radio; only PHONE_TYPE_NONE
		// reports none.
		return (mTelephonyManager == null) || (mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private static String getEventName() {
		// Returns audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Example: title "Song", album "A", no artist and year "1999" give "Song (A, 1999)". A link
	 * is appended after a space. With no title the uri is used alone, and a null item, or one
	 * with neither, yields an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String currentTrackTitle = "";
		if (item != null) {
			// get the base track title
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String trackAlbum = item.album;
				String trackDuration = item.artist;
				String trackYear = item.year;
				boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
				boolean hasDuration = (trackDuration != null) && (trackDuration.length() > 0);
				boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
				// add parenthesized data
				if (hasAlbum || hasDuration || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += trackAlbum;
						if (hasDuration) {
							title += ", " + trackDuration;
						}
						if (hasYear) {
							title += ", " + trackYear;
						}
					}
					else if (hasDuration) {
						title += trackDuration;
						if (hasYear) {
							title += ", " + trackYear;
						}
					}
					else {
						title += trackYear;
					}
					title += ")";
				}
				currentTrackTitle = title;
				// add the item link
				if (item.isRemote()) {
					if (currentTrackTitle.length() > 0) {
						currentTrackTitle += ' ';
					}
					currentTrackTitle += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				currentTrackTitle = item.uri;
			}
		}
		// A non-empty text is wrapped in the listening-to format; an empty one stays empty so
		// callers can put the app name in its place.
		return (currentTrackTitle.length() > 0) ? getString(R.string.listening_to, currentTrackTitle) : "";
	}

	/**
	 * With the service playing this playlist, enables the seek bar, sets maximum, position, times
	 * and title from the service, starts the progress updater while playing and attaches the seek
	 * listener. Otherwise resets everything to a disabled, no-track state and redraws the list.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isCurrentPlaylistActive()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view was dropped or the text is missing
					// or shows no track, so an error text from a broadcast is kept.
					if (trackTitleView == null ||
							(statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					String currentTime;
					if (progress != -1) {
						seekBar.setProgress(progress);
						currentTime = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					int duration = audioService.getDuration();
					setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on each refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
						// Only user drags seek; progress set by the code arrives with byUser false
						// and never feeds back into seekTo. The time label follows the drag even
						// when another playlist is active.
						if (byUser && (audioService != null)) {
							if (isCurrentPlaylistActive()) {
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
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// mark seek bar as disabled
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// show the play button
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// refresh the list
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible; pause shows only while playing this playlist,
		// so a playing state from another list still shows play.
		final boolean enablePauseButton = playing && isCurrentPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enablePauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enablePauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves OK and Cancel and tells them apart by the button id,
		// while dismissal goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

}
