/*
 * Shows one playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Audio470943_PlaylistManager to load a saved JSON file. The manager's answer comes back as a
 * local broadcast and swaps in the new playlist. onStart binds both services and registers the
 * local broadcast receivers, and onStop undoes all of it. Player broadcasts, the 1 s progress poll
 * and the service connection callbacks all update the same seek bar, title and button views, and
 * they only act while the service is playing this screen's playlist (isPlayingPlaylist). Track
 * context menus encode the action in the group id and the track index in the item id.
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

public class Audio470943 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns local broadcasts from the audio service into UI updates. Every action is dropped while
	 * the service is playing a playlist other than this screen's one, so another screen's playback
	 * never moves these controls. An instance is registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.STATE");
				intent.getIntExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant, and NullPointerException when the STATE extra is
				// missing.
				AudioService.PlaybackState trackState = AudioService.PlaybackState.valueOf(stateName);
				switch (trackState) {
					case Playing:
						// Playing: a full refresh sets the seek bar maximum and position and
						// starts the 1 s progress poll, then the pause button replaces play and
						// the current time stops blinking.
						updatePlaybackUi();
						updatePlayControls(true);
						stopBlink();
						break;
					case Paused:
						updatePlayControls(false);
						// Paused: the play button comes back and the current time label starts
						// blinking as the paused cue.
						startBlink();
						break;
					case Stopped:
						// onStop drops the cached seek bar, so it is looked up again before being
						// reset to zero.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayControls(false);
						stopBlink();
						// statusText holds the last text passed to setTrackTitle. The title is
						// blanked only when it is not already the no_track text, so that message
						// stays on screen.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						// Preparing: the now-playing text is shown while the track loads, and the
						// pause button is shown at once because playback is about to begin.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// Every state change redraws the list so the row of the current track shows its
				// new state. recycler is set in onCreate and is not null-checked here.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else
			if ("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same unit the seek bar uses, because updatePlaybackUi
					// sets the bar maximum from getDuration.
					int pos = intent.getIntExtra("com.bramemex.rhomairamamp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else
			if ("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string. Otherwise, when the
				// service is stopped and the title is not already no_track, the title is blanked,
				// which matches what the Stopped branch does.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else
			if ("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else
			if ("com.bramemex.rhomairamamp3.broadcast.ERROR".equals(action)) {
				// A service error message takes the title slot. A missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache state of the playlist's tracks in line with the files and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute(). The task reads playlist, cacheService, audioService and
		 * cachedFileExists through this reference, not through the enclosing instance.
		 */
		Audio470943 activity;

		@Override
		protected Object doInBackground(Object[] p0) {
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService player = activity.audioService;
			boolean changed = false;
			if (playlist != null && cache != null) {
				// online comes from NetworkUtils.isCacheEnabled and decides whether a file on disk
				// may count as downloaded. cacheConnected comes from isDownloadAllowed and decides
				// whether QUEUED entries are sent again.
				boolean online = NetworkUtils.isCacheEnabled();
				boolean cacheConnected = NetworkUtils.isDownloadAllowed();
				if (player != null) {
					// currentItem is AudioItem.empty() when the service is playing some other
					// playlist, so no track in this list counts as playing.
					boolean playingPlaylist = playlist.isSameAs(player.getPlaylist());
					AudioItem currentItem;
					if (playingPlaylist) {
						currentItem = player.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int maxCount = playlist.size();
					changed = false;
					for (int i = 0; i < maxCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean playing = item.matches(currentItem);
							if (cache.hasEntry(url)) {
								CacheItem download = cache.getCacheItem(url);
								// Keeps the downloaded flag in step with the file on disk. A set
								// flag with a missing file, or with online false, is cleared. A
								// DOWNLOADED status with a cleared flag either gets the flag set
								// or drops back to NONE. For example, status DOWNLOADED, flag
								// false, online true and the file present gives
								// setDownloadedFlag(url, true) and changed = true.
								if (download.downloaded) {
									if (!(online && activity.cachedFileExists(download.fileName))) {
										cache.setDownloadedFlag(url, false);
										changed = true;
									}
								} else if (download.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (online && activity.cachedFileExists(download.fileName)) {
										// Sync the download. We only set it if we have the file.
										cache.setDownloadedFlag(url, true);
									} else {
										// It doesn't exist. Mark item as not cached.
										cache.setItemStatus(url, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								// Check if we need to download queued items.
								CacheItem.CacheStatus state = download.status;
								// QUEUED entries are downloaded again only while downloads are
								// allowed, and only for cacheable tracks that are not live
								// streams. An entry still marked PLAYING or STREAMING whose track
								// is not the current one becomes STOPPED.
								if (cacheConnected && state == CacheItem.CacheStatus.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										// Re-queue.
										cache.downloadFile(item.uri);
									}
								} else
									if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) && (!playingPlaylist || !playing)) {
									cache.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current track takes its status from the player: STREAMING when
							// it is playing a stream, PLAYING when it is playing otherwise, and
							// PAUSED when paused. Any other player state hits continue and leaves
							// the stored status as it is.
							if (playingPlaylist && playing) {
								CacheItem.CacheStatus state;
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										state = CacheItem.CacheStatus.STREAMING;
									} else {
										state = CacheItem.CacheStatus.PLAYING;
									}
								} else if (player.isPaused()) {
									state = CacheItem.CacheStatus.PAUSED;
								} else {
									continue;
								}
								cache.setItemStatus(url, state);
								changed = true;
							}
						}
					}
				} else {
					// With no player bound, only the downloaded flag is reconciled with the files.
					// Play statuses are left alone, and each continue skips changed for entries
					// that needed no fix.
					int maxCount = playlist.size();
					changed = false;
					for (int i = 0; i < maxCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (cache.hasEntry(url)) {
								CacheItem download = cache.getCacheItem(url);
								if (download.downloaded) {
									if (online && activity.cachedFileExists(download.fileName)) {
										continue;
									}
									cache.setDownloadedFlag(url, false);
								} else {
									if (download.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (online && activity.cachedFileExists(download.fileName)) {
										// Sync the download. We only set it if we have the file.
										cache.setDownloadedFlag(url, true);
									} else {
										// It doesn't exist. Mark item as not cached.
										cache.setItemStatus(url, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					if (activity.cacheService != null) {
					}
				}
			}
			// changed is set after every setDownloadedFlag or setItemStatus call. Re-queueing
			// through downloadFile alone leaves it false.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread. The list is redrawn only when something changed and the
			// task was not cancelled; onStop cancels it, so a stopped screen gets no late redraw.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles the results that Audio470943_PlaylistManager broadcasts after loading, expanding,
	 * saving or failing. It is registered and unregistered together with the other receivers in
	 * onStart and onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needToSync is true when the service has no playlist, or has one that isSameAs
				// the current one. It is false while the service plays a different playlist, so
				// loading here never takes that playback over. It has to be computed before
				// playlist is replaced, because it compares against the old object.
				boolean needToSync = audioService != null
					&& !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				// Both modes are read before the swap, from the saved preferences, so the loaded
				// playlist gets the user's modes instead of whatever the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio470943_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Transfer service object if it exists.
					transferPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the freshly loaded playlist back through the manager's SAVE action.
					savePlaylistFile();
					if (needToSync) {
						// When the service had no playlist or the same one, it is pointed at the
						// new object with a start position of 0.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					// updatePlaybackUi never starts the blink, so a paused session on this
					// playlist has to be flagged again here.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else
			if ("com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand playlist.
				expandPlaylist();
			} else
			if ("com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for PLAYLIST_LOADED, but without saving here, because
				// expandPlaylist already asked the manager to save after expanding. The refresh
				// spinner is stopped whether or not a playlist came back.
				boolean needToSync = audioService != null
					&& !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				// Save indicators.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Update playlist.
				Playlist newPlaylist = Audio470943_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Transfer service object if it exists.
					transferPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (needToSync) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshProgress();
			} else
			if ("com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing.
			} else
			if ("com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has a visible effect: it stops the refresh spinner that
				// expandPlaylist started. A status name that is not a PlaylistStatus constant
				// makes valueOf throw.
				String statusName = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus currentStatus = PlaylistStatus.valueOf(statusName);
					switch (currentStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else
			if ("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Acts only on user drags. The seek goes to the service only while it plays this playlist, but
	 * the time label follows the thumb whenever the service is bound.
	 */
	private final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				if (audioService != null) {
					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	}

	private static boolean enabled = true;

	/**
	 * Static, so it is shared by every instance of this activity. isParentReachable is its only
	 * caller here.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recycler;
	private MenuItem refreshItem;
	private String statusText;
	/**
	 * Saved and restored through the instance state bundle. playlistExpandable decides whether the
	 * playlist comes from the manager's file, and refreshNeeded keeps the refresh menu item.
	 */
	private boolean playlistExpandable;
	private boolean refreshNeeded;
	/**
	 * True when a spinner was asked for before the refresh menu item existed. onCreateOptionsMenu
	 * starts the spinner once the item is created.
	 */
	private boolean progressVisible;

	private Playlist playlist;
	private AudioCacheListener progressHolder;

	int appNameId = -1;
	/**
	 * Hold the pending sound request (1 ringtone, 2 notification, 3 alarm) and its track index
	 * across permission dialogs and the write-settings screen. -1 means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private View trackInfoView;
	private Toast toast = null;
	private int defaultColor = 0xDFFFFFFF;
	/**
	 * applyColors replaces both colors, first in onCreate and again when the toolbar swatch is
	 * ready.
	 */
	private int accentColor = defaultColor;
	private int toolbarColor;

	/**
	 * bindingPending is set before the bind call, so onStart does not bind a second time before
	 * the connection arrives. onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	/**
	 * Holds the return value of bindService for the cache service, and is set again in the cache
	 * connection callback.
	 */
	private boolean cacheBound;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True only on a fresh launch that did not come from the notification. It is cleared after the
	 * first auto-play attempt, in the service connection callback or in refreshPlaylistView.
	 */
	private boolean autoPlayPending;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	/**
	 * Toggled by the blink runnable on each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper.
	 * showTrackInfo relies on this to move loader results onto the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Taken from the AutoPlayTrack intent extra on a fresh start only. -1 means no explicit track.
	 */
	private int autoPlayTrack = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True while the track info dialog (id 2) is open. It is saved in the instance state, so the
	 * dialog content can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Filled by showTrackInfo and read by onPrepareDialog when it builds dialog 2. All of them are
	 * saved and restored with the instance state.
	 */
	String trackTitleInfo;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The metadata load in flight and its track. pendingTrack is also saved in the instance state,
	 * so dialog 3 starts the load again after recreation.
	 */
	MetadataTask pendingLoader;
	AudioItem pendingTrack;
	/**
	 * Compared by isNewBadHtml with a live stream's URI. When they match, no HTML fetch is made
	 * and empty stream info is shown. Declared volatile, so a write from any thread is visible to
	 * the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the track info description. It is saved in onSaveInstanceState and applied
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private int displayRotation = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs when the audio service binds. It refreshes the UI first, then reconciles playlists:
		// a service with no tracks gets this playlist; a service holding the same playlist has its
		// object adopted here, so both sides share one current index; a service holding a
		// different playlist is left alone. Auto-play is tried last.
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				// For example, a freshly created service with an empty playlist is handed this one
				// with start position 0 and auto-play off.
				if (existingPlaylist == null || existingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// Adopting the service's instance means later getCurrentIndex calls read the
					// object the service itself advances.
					if (playlist.isSameAs(existingPlaylist)) {
						playlist = existingPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// Update the playlist in the recycler if it already exists.
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existingPlaylist);
						}
					}
				}
				// An explicit AutoPlayTrack from the launching intent wins over autoPlayPending.
				// Both are cleared after one try, so a later rebind does not restart playback.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else
				if (autoPlayPending) {
					if (canAutoPlay) {
						int currentTrack = 0;
						playTrack(currentTrack);
					}
					autoPlayPending = false;
				}
			}
			// The indicators are re-read from the saved preferences on every connection.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio470943_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio470943.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			progressHolder = null;
		}
	};

	/**
	 * Builds the share text, for example title "Song", artist "A", no album, year "1999" gives
	 * "Song (A, 1999)". A remote track also gets " " and its URL appended. With no title, the URL
	 * alone is used. A non-empty result is then placed into the listening_to string.
	 */
	private String buildTrackText(AudioItem track) {
		// An empty result means there was nothing to describe. Callers check for length 0 and fall
		// back to the app name.
		String trackInfo = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean showArtist = !!(artist != null && artist.length() > 0);
				boolean showAlbum = !!(album != null && album.length() > 0);
				boolean showYear = !!(year != null && year.length() > 0);
				trackInfo = title;
				// Worked example: title "Song", no artist, album "B", empty year gives "Song (B)";
				// add year "2001" and it gives "Song (B, 2001)".
				if (showArtist || showAlbum || showYear) {
					trackInfo += " (";
					if (showArtist) {
						trackInfo += artist;
						if (showAlbum) {
							trackInfo += ", " + album;
						}
						if (showYear) {
							trackInfo += ", " + year;
						}
					} else
					if (showAlbum) {
						trackInfo += album;
						if (showYear) {
							trackInfo += ", " + year;
						}
					} else
					if (showYear) {
						trackInfo += year;
					}
					trackInfo += ")";
				}
				// A remote track always gets its URL after the parenthesised part, for example
				// "Song (A) http-uri".
				if (track.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += track.uri;
				}
			} else {
				String url = track.uri;
				if (url != null && url.length() > 0) {
					trackInfo = track.uri;
				}
			}
		}
		trackInfo = trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
		return trackInfo;
	}

	/**
	 * Each tick flips the current time label between visible and invisible. stopBlink makes it
	 * visible again, so it never stays hidden after the blink ends.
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

	// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
	private void requestSoundPermission(final int requestCode, final int position) {
		// The pending code and index are stored first, so the rationale dialog, the permission
		// result and the return from the settings screen all know which track and sound type to
		// set. Only when storage permission is already granted is the sound set at once and the
		// pending state cleared. The request code is also used as the permission request code,
		// which onRequestPermissionsResult maps back to a sound type.
		pendingPermissionCode = requestCode;
		pendingTrackIndex = position;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message;
				DialogInterface.OnClickListener declineListener;
				DialogInterface.OnCancelListener listener;
				message = getString(R.string.file_save_permission_request);
				// showPermissionDialog wires this one listener to both OK and Cancel, so the
				// button id decides. OK asks for the permission with the stored code, and anything
				// else drops the pending request.
				declineListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Decline.
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio470943.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
								break;

							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				listener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, declineListener, listener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// We have the permission.
			switch (requestCode) {
				case 1:
					setSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setSound(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private Runnable progressUpdater = new Runnable() {
		// Polls the service position once per second while it plays, by posting itself again on
		// the seek bar. It stops when the service stops playing or when the seek bar was dropped.
		// A position of -1 shows "0:00".
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	public void onTrackClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
						requestSoundPermission(pendingPermissionCode, pendingTrackIndex);
					}
				} else {
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, dataIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else
		if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else
		if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else
		if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else
		if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode currentMode = getShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else
		if (viewId == R.id.indicator_repeat) {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
			Playlist.RepeatMode currentMode = getRepeatMode();
			switch (currentMode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int parentId = item.getGroupId();
			switch (parentId) {
				case 1:
					// Writing a system sound needs the write-settings grant first, then the
					// storage permission. Without the first, the request is parked and the
					// settings screen is offered.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(1, trackIndex);
						} else {
							requestWriteSettings(1, trackIndex);
							break;
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(2, trackIndex);
						} else {
							requestWriteSettings(2, trackIndex);
							break;
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(3, trackIndex);
						} else {
							requestWriteSettings(3, trackIndex);
							break;
						}
					}
					break;

				case 4:
					if (shareEnabled) {
						AudioItem track = null;
						Intent shareIntent = null;
						if (playlist != null) {
							track = playlist.getItem(trackIndex);
							if (track != null) {
								String trackInfo = buildTrackText(track);
								if (trackInfo.length() == 0) {
									// Falls back to a listening text built from the app name
									// when the track text comes out empty.
									trackInfo = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				// Stores the track and opens the progress dialog. onPrepareDialog for id 3 then
				// starts the metadata load for pendingTrack.
				case 6:
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							track.type.isLiveStream();
							pendingTrack = track;
							showDialog(3);
						}
					}
					break;

				case 11: {
						// Download and play: the play intent is wrapped in a PendingIntent that is
						// passed along with the download. It carries the playlist id, the manager
						// prefix, the title and a second PendingIntent for the manager's load of
						// the JSON file. Each PendingIntent gets a new IdGenerator request code,
						// so with flags 0 it is not matched to an earlier one with equal extras.
						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								if (!track.isCacheable() || track.type.isLiveStream()) {
									// Do nothing.
								} else {
									int requestCode = IdGenerator.next();
									Playlist currentPlaylist = playlist;
									String trackTitle = track.title;
									Intent playIntent = new Intent("com.bramemex.rhomairamamp3.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", trackIndex);
									playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
									if (currentPlaylist != null) {
										playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_ID", currentPlaylist.id);
									}
									playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_MANAGER_PREFIX", Audio470943_PlaylistManager.getPackagePrefix());
									if (trackTitle != null && !trackTitle.isEmpty()) {
										playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TITLE", trackTitle);
									}
									final String FILENAME = "Audio470943_playlist.json";
									Intent loadIntent = Audio470943_PlaylistManager.createLoadIntent(this, FILENAME);
									PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
									playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
									PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
									if (playPendingIntent != null) {
										// A bound cache service is called directly. Otherwise the
										// cache service is started with a DOWNLOAD intent carrying
										// the same URI, the auto-play flag and the play
										// PendingIntent.
										if (cacheService != null) {
											cacheService.startDownload(track.uri, false, true, playPendingIntent);
										} else {
											Intent serviceIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											serviceIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", track.uri);
											serviceIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", true);
											serviceIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT", playPendingIntent);
											startService(serviceIntent);
										}
										getEventName();
										getActivityTitleForAnalytics();
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										break;
									}
								}
							}
						}
					}
					break;

				case 12: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							if (!track.isCacheable() || track.type.isLiveStream()) {
								// Do nothing.
							} else {
								// Download only: the same two routes as above, but with auto-play
								// off and no play intent.
								if (cacheService != null) {
									// Download the file.
									cacheService.downloadFile(track.uri);
								} else {
									Intent serviceIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", track.uri);
									serviceIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}
						}
					}
				}
				break;

				case 13: {
						// Cancelling needs the bound cache service, and there is no intent
						// fallback.
						if (playlist != null && cacheService != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								cacheService.cancelDownload(track.uri);
							}
						}
					}
					break;

				case 14:
				case 15: {
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					}
					break;

				case 16: {
					// Pause applies only when the service plays this playlist and the chosen row
					// is its current track.
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(trackIndex)) {
									audioService.startPosition = 0;
									audioService.setAutoPlay(false);
									Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
						}
					}
					}
					break;

				case 17: {
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(trackIndex)) {
									audioService.startPosition = 0;
									audioService.setAutoPlay(false);
									Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
						}
					}
				}
				break;

				case 18: {
					// Restart: the current track of the service's playlist is seeked to 0 and its
					// stored progress reset. For any other track only the stored progress is
					// reset, and only while the cache service is bound. The list is redrawn when
					// either happened.
					boolean notify = false;
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress2(playlist.getUri(trackIndex), 0);
								}
								notify = true;
							} else {
								if (cacheService != null) {
									cacheService.setProgress2(playlist.getUri(trackIndex), 0);
									notify = true;
								}
							}
							if (notify) {
								RecyclerView.Adapter adapter = recycler.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
				}
				break;

				case 19: {
					// A bound cache service deletes the cached file directly; otherwise a DELETE
					// intent with the URI starts the service.
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteCached(track.uri);
							} else {
								Intent serviceIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", track.uri);
								startService(serviceIntent);
							}
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio470943_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);

			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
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

		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// -1 means the app name's id has not been read yet.
		if (appNameId == -1) {
			appNameId = AppDefaults.getAppNameId(this);
		}

		boolean gettingTrack = false;
		boolean notification = false;
		// gettingTrack becomes true when the info dialog was open or a metadata load was pending.
		// That choice sets the playlist file's maximum age further down.
		if (savedInstanceState != null) {
			gettingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrack;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				gettingTrack = true;
			}
			trackTitleInfo = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is read only on a fresh start, so recreating the activity
			// after rotation does not play it again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			notification = intent.getBooleanExtra("fromNotification", false);
		}
		// A launcher start gives true, a start from the notification gives false, and any
		// recreation gives false.
		autoPlayPending = savedInstanceState == null && !notification;

		// When the manager is not busy, an expandable playlist is loaded from the saved file with
		// a maximum age of 86,400,000 ms (24 hours), or 0 while track info is involved. A playlist
		// that is not expandable is built at once from the four resource arrays with the saved
		// modes and the class name as id.
		if (!Audio470943_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(Audio470943.this, R.array.Audio470943_track_types, R.array.Audio470943_track_files);

			if (playlistExpandable == true) {
				refreshNeeded = true;
				final long useMaxAgeMillis = !showingTrackInfo && !gettingTrack ? 86400000L : 0L;
				loadPlaylistFile(useMaxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio470943/playlist_898883_657132_470943";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio470943_track_files, R.array.Audio470943_track_titles, R.array.Audio470943_track_descriptions, R.array.Audio470943_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is busy, so its broadcast will deliver the playlist. A recreation keeps
			// the flags restored from the bundle, and the spinner shows only while it is
			// expanding.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(Audio470943.this, R.array.Audio470943_track_types, R.array.Audio470943_track_files);
			}
			if (Audio470943_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// The volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyColors take the text color of the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// Track info.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
					})
					.create();
				break;

			case 3: {
					// Getting track info.
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (pendingLoader != null) {
								pendingLoader.cancel(true);
								pendingLoader = null;
								pendingTrack = null;
								removeDialog(3);
							}
						}
					});
					dialog = progressDialog;
				}
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressVisible) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem track = playlist.getItem(index);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled) {
			if (hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
		if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
			menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, index, 0, R.string.audio_context_menu_download);
			menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio470943_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onDestroy() {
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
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

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
				// The service's now-playing text is preferred, unless it is the no_track string,
				// with the URL appended for remote items. Without a service track, the current
				// item of this playlist is described by buildTrackText, and an empty result falls
				// back to the app name.
				String sharedText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						sharedText = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (sharedText.length() > 0) {
								sharedText += " ";
							}
							sharedText += item2.uri;
						}
					}
				} else
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					sharedText = buildTrackText(playlist.getCurrentItem());
				}
				String trackInfo = sharedText;
				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt, so
				// refreshPlaylistView can scroll back to it.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			default:
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				int repeatModeMenuRes;
				switch (currentMode) {
					case OFF:       repeatModeMenuRes = R.id.repeat_mode_off; break;
					case ONE_TRACK: repeatModeMenuRes = R.id.repeat_mode_single; break;
					case ALL_TRACKS:        repeatModeMenuRes = R.id.repeat_mode_all; break;
					default:        repeatModeMenuRes = R.id.repeat_mode_off; break;
				}
				MenuItem repeatModeItem = repeatModeSubMenu.findItem(repeatModeMenuRes);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {	
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
					// Track info.
					if (showingTrackInfo) {
						if (trackInfoView != null) {
							View view = trackInfoView;
							TextView textView = (TextView) view.findViewById(R.id.title_text);
							if (textView != null) {
								String titleText = trackTitleInfo;
								if (titleText == null || titleText.length() == 0) {
									titleText = getString(R.string.track_has_no_title);
								}
								textView.setText(titleText);
							}
							View heading = view.findViewById(R.id.artist_heading);
							View rule = view.findViewById(R.id.artist_line);
							textView = (TextView) view.findViewById(R.id.artist_text);
							if (trackArtist != null && trackArtist.length() > 0) {
								if (heading != null) {
									heading.setVisibility(View.VISIBLE);
								}
								if (rule != null) {
									rule.setVisibility(View.VISIBLE);
								}
								if (textView != null) {
									textView.setText(trackArtist);
									textView.setVisibility(View.VISIBLE);
								}
							} else {
								if (heading != null) {
									heading.setVisibility(View.GONE);
								}
								if (rule != null) {
									rule.setVisibility(View.GONE);
								}
								if (textView != null) {
									textView.setVisibility(View.GONE);
								}
							}
							heading = view.findViewById(R.id.album_heading);
							rule = view.findViewById(R.id.album_line);
							textView = (TextView) view.findViewById(R.id.album_text);
							if (trackAlbum != null && trackAlbum.length() > 0) {
								if (heading != null) {
									heading.setVisibility(View.VISIBLE);
								}
								if (rule != null) {
									rule.setVisibility(View.VISIBLE);
								}
								if (textView != null) {
									textView.setText(trackAlbum);
									textView.setVisibility(View.VISIBLE);
								}
							} else {
								if (heading != null) {
									heading.setVisibility(View.GONE);
								}
								if (rule != null) {
									rule.setVisibility(View.GONE);
								}
								if (textView != null) {
									textView.setVisibility(View.GONE);
								}
							}
							heading = view.findViewById(R.id.year_heading);
							rule = view.findViewById(R.id.year_line);
							textView = (TextView) view.findViewById(R.id.year_text);
							if (trackYear != null && trackYear.length() > 0) {
								if (heading != null) {
									heading.setVisibility(View.VISIBLE);
								}
								if (rule != null) {
									rule.setVisibility(View.VISIBLE);
								}
								if (textView != null) {
									textView.setText(trackYear);
									textView.setVisibility(View.VISIBLE);
								}
							} else {
								if (heading != null) {
									heading.setVisibility(View.GONE);
								}
								if (rule != null) {
									rule.setVisibility(View.GONE);
								}
								if (textView != null) {
									textView.setVisibility(View.GONE);
								}
							}

							heading = view.findViewById(R.id.shoutcast_heading);
							rule = view.findViewById(R.id.shoutcast_line);
							textView = (TextView) view.findViewById(R.id.shoutcast_text);
							if (trackShoutcast != null && trackShoutcast.length() > 0) {
								if (heading != null) {
									heading.setVisibility(View.VISIBLE);
								}
								if (rule != null) {
									rule.setVisibility(View.VISIBLE);
								}
								if (textView != null) {
									textView.setText(trackShoutcast);
									textView.setVisibility(View.VISIBLE);
								}
							} else {
								if (heading != null) {
									heading.setVisibility(View.GONE);
								}
								if (rule != null) {
									rule.setVisibility(View.GONE);
								}
								if (textView != null) {
									textView.setVisibility(View.GONE);
								}
							}
							heading = view.findViewById(R.id.description_heading);
							rule = view.findViewById(R.id.description_line);
							textView = (TextView) view.findViewById(R.id.description_text);
							if (trackDescription != null && trackDescription.length() > 0) {
								if (heading != null) {
									heading.setVisibility(View.VISIBLE);
								}
								if (rule != null) {
									rule.setVisibility(View.VISIBLE);
								}
								if (textView != null) {
									textView.setText(trackDescription);
									textView.setVisibility(View.VISIBLE);
									// Restore scrollview position.
									View scrollView = view.findViewById(R.id.scrollview);
									if (scrollView != null) {
										final ScrollView finalScrollView = (ScrollView) scrollView;
										// Posted so the scroll runs after the dialog's layout
										// pass, when the description has its height.
										finalScrollView.post(new Runnable() {
											@Override
											public void run() {
												final ScrollView scrollView = finalScrollView;
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
									}
								}
							} else {
								if (heading != null) {
									heading.setVisibility(View.GONE);
								}
								if (rule != null) {
									rule.setVisibility(View.GONE);
								}
								if (textView != null) {
									textView.setVisibility(View.GONE);
								}
							}
						}
					}
				}
				break;

			case 3: {
					// Getting track info.
					final AudioItem track = pendingTrack;
					if (track != null) {
						FileMetadataTask fileTask;
						AssetMetadataTask assetTask;
						if (!track.type.isLiveStream()) {

							pendingTrack = track;
							DialogCallback pendingInterface = new Audio470943TrackInfoCallback(this, track);
							if (track.isAsset()) {
								assetTask = new AssetMetadataTask(pendingInterface);
								pendingLoader = assetTask;
								try {
									String fileName = track.uri;
									String folder = playlist != null ? playlist.folder : null;
									// The asset path is prefixed with the playlist folder, so
									// folder "music" and uri "a.mp3" open "music/a.mp3".
									if (folder != null && !"".equals(folder)) {
										fileName = folder + "/" + fileName;
									}
									assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
								} catch (IOException e) {
									// If openFd fails, the pending state is cleared and the info
									// dialog is still shown, from the track's own fields with no
									// stream info.
									e.printStackTrace();
									pendingLoader = null;
									pendingTrack = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												showTrackInfo(track, null);
											}
										});
									}
								}
							} else {
								fileTask = new FileMetadataTask(pendingInterface);
								pendingLoader = fileTask;
								fileTask.execute(new String[]{track.uri});
							}
						} else {
							// Get track info by loading the HTML.
							boolean loadHtml = isNewBadHtml(track.uri);
							if (loadHtml) {
								pendingTrack = track;
								MetadataTask2.ResultListener pendingInterface = new Audio470943MetadataListener(this, track);
								FetchMetadataTask loader = new FetchMetadataTask(pendingInterface);
								pendingLoader = loader;
								loader.execute(new String[]{track.uri});
							} else {
								showTrackInfo(track, StreamInfo.empty());
							}
						}
					} else {
						if (handler != null) {
							handler.post(new Audio470943ErrorRunnable(this));
						}
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;

			case 2: {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;

			case 3: {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio470943_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else
			if (status == PlaylistStatus.SAVED) {
				final long useMaxAgeMillis = 24L * 60L * 60L * 1000L;
				loadPlaylistFile(useMaxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitleInfo);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressVisible);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			bindService();
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED");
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
			IntentFilter filter;
			filter = new IntentFilter("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio470943_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		// Update colors for buttons, etc.
		applyColors(secondary);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A swatch of -1 resolves the toolbar theme's text color, and a theme id of 0 keeps the
	 * current defaultColor. The accent is the theme's secondary text color derived from it.
	 * Playback buttons, title and times take defaultColor, while shuffle and repeat take the
	 * accent until the indicator updates retint them by mode.
	 */
	private void applyColors(int swatch) {
		if (swatch == -1) {
			int tbThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (tbThemeId != 0) {
				int defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, tbThemeId));
				defaultColor = defaultTextColor;
			}
		} else {
			defaultColor = swatch;
		}

		accentColor = defaultColor;
		int tbThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tbThemeId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, tbThemeId), defaultColor);
		}
		ImageView i = (ImageView) findViewById(R.id.play);
		if (i != null) {
			i.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		i = (ImageView) findViewById(R.id.pause);
		if (i != null) {
			i.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(defaultColor);
		}
		t = (TextView) findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(defaultColor);
		}
		i = (ImageView) findViewById(R.id.prev);
		if (i != null) {
			i.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		i = (ImageView) findViewById(R.id.next);
		if (i != null) {
			i.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		i = (ImageView) findViewById(R.id.indicator_shuffle);
		if (i != null) {
			i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		i = (ImageView) findViewById(R.id.indicator_repeat);
		if (i != null) {
			i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		t = (TextView) findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(defaultColor);
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service when needed, and the START intent carries player type
	 * 0.
	 */
	private void bindService() {
		Intent intent = new Intent("com.bramemex.rhomairamamp3.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the file
	 * at the service's cache path must exist.
	 */
	private boolean cachedFileExists(String path) {
		AudioCacheService service = cacheService;
		return service != null && path != null && path.length() > 0 && new File(service.getCachePath(path)).exists();
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		final int currentApiVersion = Build.VERSION.SDK_INT;
		boolean can = true;
		if (currentApiVersion >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * Gives the manager an empty playlist with this screen's path, modes and class-name id, then
	 * starts EXPAND with the four resource array ids and asks it to save the result. The EXPANDED
	 * broadcast finishes the job in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio470943_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio470943/playlist_898883_657132_470943";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio470943_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470943_track_files);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470943_track_titles);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470943_track_descriptions);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470943_track_types);
		final String FILENAME = "Audio470943_playlist.json";
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Holds the REPEAT_MODE and PLAYLIST_MODE keys read and written by the mode getters and
	 * setters.
	 */
	private SharedPreferences getAudioPrefs() {
		SharedPreferences settings = getSharedPreferences("com.bramemex.rhomairamamp3.AudioActivity", Context.MODE_PRIVATE);
		return settings;
	}

	/**
	 * With preferences present, the stored name (default OFF) decides, and valueOf throws for a
	 * name that is not a RepeatMode constant. The playlist, service and OFF fallbacks are used
	 * only when there are no preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences settings = getAudioPrefs();
		String value = settings != null ? settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()) : null;
		Playlist.RepeatMode repeatMode = settings != null ? Playlist.RepeatMode.valueOf(value) : null;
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
	 * Same lookup as getRepeatMode, using PLAYLIST_MODE with a default of SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences settings = getAudioPrefs();
		String value = settings != null ? settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()) : null;
		Playlist.ShuffleMode playlistMode = settings != null ? Playlist.ShuffleMode.valueOf(value) : null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants that setSound is called
	 * with.
	 */
	private String getTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * A missing TelephonyManager counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True for a non-null URI that differs from the last one recorded in lastBadHtml.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * The check that decides whether service events and controls belong to this screen.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver handles.
	 */
	private void loadPlaylistFile(long useMaxAgeMillis) {
		final String FILENAME = "Audio470943_playlist.json";
		Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.action.LOAD", null, this, Audio470943_PlaylistManager.class);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", useMaxAgeMillis);
		startService(intent);
	}

	/**
	 * Always moves the playlist's current index. The track is looked up through the adapter, so
	 * with no adapter or no service nothing is sent. Clearing trackTitleView makes
	 * updatePlaybackUi take the now-playing text, and an unbound service is bound with the same
	 * play intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindingPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the saved listIndex and makes the auto-play attempt described below.
	 */
	private void refreshPlaylistView() {
		if (!(recycler != null)) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470943));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int savedListIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedListIndex);
			}
		}
		// Auto-play from refreshPlaylistView happens only when the service is stopped, or is
		// paused on a different playlist. autoPlayTrack is cleared whether or not it played.
		// autoPlayPending is cleared only when there was something pending; with neither pending,
		// the method returns early.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else
			if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					int currentTrack = 0;
					playTrack(currentTrack);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, whose
	 * result arrives in onActivityResult.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener declineListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// Decline.
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.bramemex.rhomairamamp3"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, declineListener, listener);
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
	 * stored as 0. commit writes the change synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				 listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	/**
	 * The manager saves whatever is its current playlist, so it is set to this one before SAVE is
	 * sent.
	 */
	private void savePlaylistFile() {
		final String FILENAME = "Audio470943_playlist.json";
		Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470943.PlaylistManager.action.SAVE", null, this, Audio470943_PlaylistManager.class);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", FILENAME);
		Audio470943_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service, the playlist, the indicator and the preferences. Menu
	 * choices pass a null message, so only button taps show a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The mode is saved to PLAYLIST_MODE, so getShuffleMode returns it on later launches.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reshuffles this playlist. The service's playlist is reshuffled
			// separately, unless hasSameOrder reports it in this one's order, which was shuffled just
			// above.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !(playlist != null && servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Needs mounted external storage. Live streams are refused, and so is a ringtone without
	 * telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setSound(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem track;
			if (playlist != null) {
				track = null;
				if (playlist.isValidIndex(position)) {
					track = playlist.getItem(position);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony()) {
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								return;
							}
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, because it is saved across recreation
	 * and compared against no_track elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by button id.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener declineListener, DialogInterface.OnCancelListener listener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, declineListener)
			.setNegativeButton(android.R.string.cancel, declineListener)
			.setOnCancelListener(listener)
			.create()
			.show();
	}

	/**
	 * One Toast is reused, so quick mode taps replace its text instead of queuing new toasts.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Clears the pending load and moves the rest to the main thread through handler, so loader
	 * callbacks may call it. Stream info counts as present unless it is the very object
	 * StreamInfo.empty() returns; a song title "X" then gives the title, two line separators and
	 * "X".
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingLoader = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastInfo = "";
					if (info != null && info != StreamInfo.empty()) {
						// Show shoutcast info.
						String lineSep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackTitleInfo = item.title + lineSep + lineSep + info.getSongTitle();
						} else {
							trackTitleInfo = item.title;
						}

						shoutcastInfo += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
						shoutcastInfo += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSep;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSep;
						shoutcastInfo += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSep;
						shoutcastInfo += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					} else {
						trackTitleInfo = item.title;
					}
					trackShoutcast = shoutcastInfo;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					// Pop the dialog.
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Shows the spinner in place of refreshItem and clears progressVisible. Without the item,
	 * progressVisible stays true so onCreateOptionsMenu can start the spinner later.
	 */
	private void startRefreshProgress() {
		boolean visible = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			visible = false;
		}
		progressVisible = visible;
	}

	/**
	 * Does nothing until the time label has been looked up, because it makes that label visible
	 * again.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressVisible = false;
	}

	/**
	 * Keeps the track the service is playing selected in the new playlist. When the service's
	 * playlist is not equal to the new one and not the same playlist either, nothing is handed
	 * over. Otherwise the old current index is kept while its item is the service's item; if not,
	 * the service's item is looked up in the new list by object and then by URI. The player state
	 * is copied across.
	 */
	private void transferPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkConsistency();
				// Ensure same track is the selected one.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Get new index for the item playing.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Update the playlist in the audio service.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service plays this playlist.
	 */
	private void updatePlayControls(boolean playing) {
		boolean isPlaying = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Looks the seek bar up again each call. Not playing this playlist gives a disabled bar, zero
	 * times and no_track. Otherwise the bar is enabled with the duration as its maximum, -1
	 * position or duration show "0:00", the 1 s poll starts while playing, and the listener is
	 * attached again.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !(isPlayingPlaylist())) {
				// Show a disabled seekbar and no time.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				// Update the item in the recycler.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// Show an enabled seekbar and the time.
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
				updatePlayControls(audioService.isPlaying());
			}
		}
	}

	/**
	 * OFF shows the repeat icon in the accent tint, ONE_TRACK the repeat-one icon in defaultColor,
	 * and ALL_TRACKS the repeat icon with defaultColor as its final tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = defaultColor;
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon in the accent tint. SHUFFLE keeps the current icon and
	 * tints it defaultColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;

				case SHUFFLE:
					color = defaultColor;
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
}
