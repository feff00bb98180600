/*
 * Shows one playlist of audio tracks with player controls, and drives playback through a bound
 * AudioService and per-track download state through a bound AudioCacheService. The playlist is
 * either built directly from resource arrays or loaded and expanded by the
 * Audio470922_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver and are handed over through its static loaded-playlist slot. onStart
 * binds both services and registers the receivers; onStop saves, cancels the cache sync, unbinds
 * and unregisters them, so the service fields are only usable in between. Shuffle and repeat modes
 * live in shared preferences and are pushed to both the local playlist and the service's playlist.
 * Track details are fetched by a metadata task while dialog 3 shows progress, then shown in dialog
 * 2.
 */
package com.bramemex.rhomairamamp3;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's listener for row
 * taps and row context menus, so every control path ends in this class's handlers.
 */
public class Audio470922 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	private static boolean featureEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();
	/**
	 * -1 means not resolved yet; onCreate resolves it once, and the share paths use it to build
	 * the fallback "listening to" text from the app name.
	 */
	int appNameId = -1;
	private int swatchColor;
	/**
	 * Which sound type (1 ringtone, 2 notification, 3 alarm) is waiting for a permission; -1 means
	 * none. It survives the permission dialogs so the result callbacks know what to finish.
	 */
	private int pendingRequestCode;
	/**
	 * Playlist row to set as a sound once permission arrives; -1 means none. Cleared together with
	 * pendingRequestCode on every finish or cancel path.
	 */
	private int pendingTrackIndex;
	/**
	 * Last text put in the title view, kept even when the view is missing; it is compared with the
	 * no_track string to decide whether to overwrite the title, and is saved across recreation.
	 */
	private String statusText;
	private PlayerType playerTypePreference;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the boolean result of bindService rather than a connection callback, so it is true as
	 * soon as the bind request is accepted.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MenuItem refreshItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast reused for every short message, so a new message replaces the text of one still on
	 * screen instead of queuing behind it.
	 */
	private Toast toast;
	/**
	 * Tint for the active controls and text; applyToolbarColors replaces the constructor default
	 * once the toolbar theme or swatch is known.
	 */
	private int controlColor;
	/**
	 * Dimmer tint used for inactive mode indicators (sequential shuffle, repeat off); starts equal
	 * to controlColor.
	 */
	private int indicatorColor;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound;
	/**
	 * Set while a bind request is outstanding so onStart and playTrack do not bind twice; onStop
	 * clears it together with serviceBound.
	 */
	private boolean bindingService;
	private boolean ringtoneEnabled;
	private boolean notificationSoundEnabled;
	private boolean alarmSoundEnabled;
	private boolean shareTrackEnabled;
	private boolean shareEnabled;
	/**
	 * Phase of the paused-state blink: the next timer tick shows the time view when true and hides
	 * it when false.
	 */
	private boolean blinkVisible;
	/**
	 * Start track 0 once the playlist and service are both ready; only for a fresh launch not
	 * coming from the notification. Cleared after its first use.
	 */
	private boolean autoPlayFirst;
	/**
	 * Track index passed in the launching intent; -1 means none. Takes priority over autoPlayFirst
	 * and is consumed once.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private BlinkTimer blinkTimer;
	private Runnable progressUpdater;
	/**
	 * Whether the options menu keeps its refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * A refresh animation was requested before the menu item existed; onCreateOptionsMenu replays
	 * it.
	 */
	private boolean startProgressWhenActionReady;
	private boolean retainingInstance;
	/**
	 * Created in the constructor, so its posts run on the thread that constructed the activity;
	 * task callbacks use it to touch dialogs.
	 */
	private final Handler handler;
	private Audio470922.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	private boolean playlistIsExpandable;
	/**
	 * True while the result dialog is meant to be visible; saved so the dialog is shown again
	 * after recreation and cleared by its OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	private AudioCacheListener cacheObserver;
	/**
	 * Vertical scroll of the result dialog, saved on recreation and reapplied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream status block; empty for file and asset tracks, which hides that section.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; non-null only while the progress dialog is pending,
	 * and saved under GettingTrackInfo so a lookup restarts after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Uri of the last stream whose metadata fetch reported an error; hasNewHtml returns false for
	 * it, so the same stream is not fetched again. Written from a task callback and read on the UI
	 * thread, hence volatile.
	 */
	volatile String lastBad7Html;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation;

	/**
	 * Sets defaults and builds the callbacks that the lifecycle methods hand to the platform: the
	 * two service connections, the blink timer body and the progress updater.
	 */
	public Audio470922() {
		this.playerTypePreference = PlayerType.STREAM;
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
		this.toast = null;
		// Default control tint used until applyToolbarColors sets the theme or swatch color.
		this.controlColor = -536870913;
		this.indicatorColor = this.controlColor;
		this.serviceBound = false;
		this.bindingService = false;
		this.ringtoneEnabled = true;
		this.notificationSoundEnabled = true;
		this.alarmSoundEnabled = true;
		this.shareTrackEnabled = true;
		this.shareEnabled = true;
		this.blinkVisible = false;
		this.handler = new Handler();
		this.rotation = -1;
		this.autoPlayTrack = -1;
		// Runs when the bound AudioService is available: it records the service, aligns the
		// service's playlist with this screen's playlist, performs any pending auto-play once, and
		// refreshes the controls and mode indicators.
		this.audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// The binder only carries a reference to the service; get() can yield null, which
				// the checks below allow for.
				Audio470922.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				Audio470922.this.serviceBound = true;
				// Runs before the playlist alignment, so the controls reflect the service's own
				// state first.
				Audio470922.this.updateControls();
				if(Audio470922.this.audioService != null) {
					// A paused service on this playlist resumes the blinking time, so the paused
					// state stays visible after rotation or returning to the screen.
					if(Audio470922.this.isPlayingCurrentPlaylist()) {
						if(Audio470922.this.audioService.getState() == AudioService.PlaybackState.Paused) {
							Audio470922.this.startTitleBlink();
						}
					}
				}

				// With no local playlist yet, alignment and auto-play wait for
				// refreshPlaylistAdapter, which repeats the auto-play check once the playlist
				// arrives.
				if(Audio470922.this.playlist != null) {
					if(Audio470922.this.audioService != null) {
						Playlist servicePlaylist = Audio470922.this.audioService.getPlaylist();
						if(servicePlaylist != null && servicePlaylist.size() != 0) {
							// Same playlist already in the service: the screen adopts the
							// service's object, so both share one current index and player state
							// and the rows show what is playing. A different non-empty service
							// playlist is left untouched here.
							if(Audio470922.this.playlist.isSameAs(servicePlaylist)) {
								Audio470922.this.playlist = servicePlaylist;
								Audio470922.this.audioService.startPosition = 0;
								Audio470922.this.audioService.setAutoPlay(false);
								PlaylistAdapter adapter = (PlaylistAdapter)Audio470922.this.recyclerView.getAdapter();
								if(adapter != null) {
									adapter.setPlaylist(servicePlaylist);
								}
							}
						} else {
							// Service has nothing to play, so it takes this playlist without
							// starting playback.
							Audio470922.this.audioService.setPlaylist(Audio470922.this.playlist);
							Audio470922.this.audioService.startPosition = 0;
							Audio470922.this.audioService.setAutoPlay(false);
						}

						// An explicit track from the launching intent wins over playing the first
						// track. Both flags are cleared so a later reconnect does not restart
						// playback. As in refreshPlaylistAdapter, a track starts only if the
						// service is stopped, or paused on another playlist.
						boolean match = Audio470922.this.playlist.isSameAs(Audio470922.this.audioService.getPlaylist());
						boolean idle = Audio470922.this.audioService.isStopped() || Audio470922.this.audioService.isPaused() && !match;
						if(Audio470922.this.autoPlayTrack >= 0) {
							if(idle) {
								Audio470922.this.playTrack(Audio470922.this.autoPlayTrack);
							}
							Audio470922.this.autoPlayTrack = -1;
							Audio470922.this.autoPlayFirst = false;
						} else if(Audio470922.this.autoPlayFirst) {
							if(idle) {
								Audio470922.this.playTrack(0);
							}
							Audio470922.this.autoPlayFirst = false;
						}
					}
				}

				// Runs whether or not a playlist exists, so the shuffle and repeat icons always
				// match the stored preferences after connecting.
				Audio470922.this.updateModeIndicators();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				// The service field stays set; only the bound flag drops, so onStop skips
				// unbinding a connection that is already gone.
				Audio470922.this.serviceBound = false;
			}
		};
		// Runs when AudioCacheService is available: it points the service at its cache file names
		// and starts a CacheSyncTask that reconciles this playlist's cache entries with storage
		// and the player.
		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				Audio470922.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				Audio470922.this.cacheServiceBound = true;
				// Fixed file names are passed straight to the cache service; their handling
				// happens in that service.
				Audio470922.this.audioCacheService.setCurrentFile("audio_cache.dat");
				Audio470922.this.audioCacheService.requestMergeAndDelete("Audio470922_cache.dat");
				// A new sync task starts on every connection; onStop cancels it, and its activity
				// field must be set before execute because doInBackground reads the playlist and
				// services through it.
				Audio470922.this.cacheSyncTask = Audio470922.this.new CacheSyncTask();
				Audio470922.this.cacheSyncTask.activity = Audio470922.this;
				Audio470922.this.cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				Audio470922.this.cacheServiceBound = false;
				// Only the flags drop here; audioCacheService itself is cleared in onStop.
				Audio470922.this.cacheObserver = null;
			}
		};
		// Each tick flips the elapsed-time view between visible and invisible, giving a blink
		// while paused; stopTitleBlink stops the timer and forces the view visible again.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// The time view is looked up lazily elsewhere, so ticks before that lookup do
				// nothing and leave the phase unchanged.
				if(Audio470922.this.currentTimeView != null) {
					if(Audio470922.this.blinkVisible) {
						Audio470922.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio470922.this.currentTimeView.setVisibility(View.INVISIBLE);
					}

					Audio470922.this.blinkVisible = !Audio470922.this.blinkVisible;
				}

			}
		});
		// Polls the service once per second while it plays, moving the seek bar and elapsed time;
		// it reposts itself on the seek bar, so it stops as soon as playback is not running or the
		// service or seek bar is gone.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if(Audio470922.this.audioService != null && Audio470922.this.seekBar != null) {
					int position = Audio470922.this.audioService.getCurrentPosition();
					// -1 means the player reports no position; the label then shows "0:00".
					if(position != -1) {
						Audio470922.this.seekBar.setProgress(position);
						Audio470922.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio470922.this.seekBar.setProgress(position);
						Audio470922.this.setCurrentTime("0:00");
					}

					if(Audio470922.this.audioService.isPlaying()) {
						// Posting on the seek bar ties the loop to that view; onStop nulls the
						// field, which ends the loop on its next run.
						Audio470922.this.seekBar.postDelayed(Audio470922.this.progressUpdater, 1000L);
					}
				}

			}
		};
		this.startProgressWhenActionReady = false;
		this.playlistIsExpandable = false;
		this.cacheSyncTask = null;
		this.trackInfoView = null;
	}

	/**
	 * Builds the share text for an item. Example: title "Song", artist "A", year "1999" gives
	 * "Song (A, 1999)". Link items append a space and the uri. With no title the uri alone is
	 * used. A non-empty result is wrapped in the listening_to string; an empty one stays empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Starts empty so that an item without title or uri yields an empty result, which callers
		// replace with a text built from the app name.
		String tempNowPlaying = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean usingArtist = artist != null && artist.length() > 0;
				boolean usingAlbum = album != null && album.length() > 0;
				boolean usingYear = year != null && year.length() > 0;
				// Only non-empty parts go inside the parentheses, with ", " between them; example:
				// title "Song", album "B", no artist or year gives "Song (B)".
				if(usingArtist || usingAlbum || usingYear) {
					title = title + " (";
					if(usingArtist) {
						title = title + artist;
						if(usingAlbum) {
							title = title + ", " + album;
						}

						if(usingYear) {
							title = title + ", " + year;
						}
					} else if(usingAlbum) {
						title = title + album;
						if(usingYear) {
							title = title + ", " + year;
						}
					} else if(usingYear) {
						title = title + year;
					}

					title = title + ")";
				}

				// Remote items also carry their uri so the recipient can open the stream; title
				// "Song" with uri "u" becomes "Song u".
				if(item.isRemote()) {
					if(title.length() > 0) {
						title = title + " ";
					}

					title = title + item.uri;
				}

				tempNowPlaying = title;
			} else {
				// Without a title the uri alone stands in, and only when it is non-empty.
				String nowPlaying = item.uri;
				if(nowPlaying != null && nowPlaying.length() > 0) {
					tempNowPlaying = item.uri;
				}
			}
		}

		return tempNowPlaying.length() > 0 ? this.getString(R.string.listening_to, new Object[]{tempNowPlaying}) : "";
	}

	/**
	 * Sets a track as ringtone (1), notification (2) or alarm (3) once write-storage permission is
	 * present, asking for it first when missing. The pending fields carry the request through the
	 * dialogs to onRequestPermissionsResult.
	 */
	private void requestTrackAsSound(int which, final int index) {
		this.pendingRequestCode = which;
		this.pendingTrackIndex = index;
		// Non-zero means not granted, since PackageManager.PERMISSION_GRANTED is 0.
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// The platform wants an explanation first, so a confirm dialog precedes the system
			// permission prompt.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							// BUTTON_NEGATIVE: the user declined, so the pending request is
							// dropped.
							case -2:
								Audio470922.this.pendingRequestCode = -1;
								Audio470922.this.pendingTrackIndex = -1;
								break;
							// BUTTON_POSITIVE: the pending code doubles as the permission request
							// code, so onRequestPermissionsResult can map 1, 2 or 3 back to the
							// sound type.
							case -1:
								ActivityCompat.requestPermissions(Audio470922.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio470922.this.pendingRequestCode);
								break;
							default:
								Audio470922.this.pendingRequestCode = -1;
								Audio470922.this.pendingTrackIndex = -1;
						}

					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio470922.this.pendingRequestCode = -1;
						Audio470922.this.pendingTrackIndex = -1;
					}
				};
				this.showConfirmDialog(message, listener, cancelListener);
			} else {
				// No explanation needed; the request code is the type selector and the pending
				// index stays set for the result callback.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, which);
			}
		} else {
			// Permission already present: maps the selector to RingtoneManager types, 1 to
			// TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
			switch(which) {
				case 1:
					this.setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
			}

			// Finished synchronously, so nothing stays pending.
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist; the outcome returns as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 86400000 ms (24 hours), or 0
	 * when a track-info dialog is being restored.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470922.PlaylistManager.action.LOAD", (Uri)null, this, Audio470922_PlaylistManager.class);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470922_playlist.json");
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(intent);
	}

	/**
	 * Fills the track-info fields for a stream or for a failed lookup. The Shoutcast block is
	 * built only from a non-empty StreamInfo. Artist, album and year are cleared, so values from a
	 * previously shown file track do not leak in.
	 */
	private void showTrackInfo(AudioItem item, StreamInfo loadResult) {
		String statusText = "";
		// Compared by reference with StreamInfo.empty(), so only the shared empty instance counts
		// as no result.
		if(loadResult != null && loadResult != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			// The stream's current song goes under the station title after a blank line; title
			// "Radio" and song "X" give "Radio", an empty line, then "X".
			if(loadResult.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + newLine + newLine + loadResult.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}

			// Status 0 selects the offline text and any other value the online text; the following
			// lines add listener counts and bitrate, one per line.
			String status = this.getString(loadResult.status == 0?R.string.metadata_status_offline:R.string.metadata_status_online);
			statusText = status + newLine + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners)}) + newLine + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(loadResult.peakListeners)}) + newLine + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(loadResult.maxListeners)}) + newLine + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(loadResult.bitrate)});
		} else {
			this.trackInfoTitle = item.title;
		}

		this.trackInfoShoutcast = statusText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Finishes a lookup from a task callback: clearing the task and item first stops
	 * onSaveInstanceState from recording a lookup that is already done, and the dialog work is
	 * posted to the handler's thread.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StreamInfo loadResult) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dialog 3 is the progress dialog; removing it rather than dismissing it makes
					// the next showDialog(3) rebuild it.
					Audio470922.this.removeDialog(3);
					Audio470922.this.showTrackInfo(item, loadResult);
					Audio470922.this.trackInfoScrollY = 0;
					Audio470922.this.showingTrackInfo = true;
					// Dialog 2 reads the fields just filled in onPrepareDialog, so they must be
					// set before this call.
					Audio470922.this.showDialog(2);
					Audio470922.this.hasNewHtml(item.uri);
				}
			});
		}

	}

	/**
	 * Tints the shuffle button: SEQUENTIAL gets the dim indicator color and SHUFFLE the active
	 * control color; the SHUFFLE case keeps whatever drawable is already set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffle != null) {
			int color;
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.indicatorColor;
					break;
				case SHUFFLE:
					color = this.controlColor;
					break;
				default:
					shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Applies a shuffle mode to the local playlist and the service's playlist, updates the icon,
	 * stores the mode and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist svcPlaylist = this.audioService != null?this.audioService.getPlaylist():null;
		if(svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if(this.playlist != null) {
					// When the service plays a separate copy, it is reshuffled only if its order
					// differs from the local playlist's order as decided by hasSameOrder.
					if(!svcPlaylist.hasSameOrder(this.playlist)) {
						svcPlaylist.shuffle();
					}
				} else {
					svcPlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = this.getAudioPreferences();
		if(preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if(prefsEditor != null) {
				// Stored by enum name under PLAYLIST_MODE, the key getShuffleMode reads; commit
				// writes synchronously.
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}

	}

	/**
	 * Tints and picks the repeat icon: OFF uses the plain icon in the dim color, ONE_TRACK the
	 * repeat-one icon, ALL_TRACKS the plain icon; both active modes end with the control color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeat != null) {
			int color;
			switch(repeatMode) {
				case OFF:
					repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.indicatorColor;
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.controlColor;
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.controlColor;
					break;
				default:
					repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Applies a repeat mode to the service and the local playlist, updates the icon, stores the
	 * mode and optionally shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = this.getAudioPreferences();
		if(preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if(prefsEditor != null) {
				// Stored by enum name under REPEAT_MODE, the key getRepeatMode reads.
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}

	}

	/**
	 * Both buttons share one listener, which tells them apart by the button constant it receives;
	 * the cancel listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Shows pause instead of play only when playback is running and the service is playing this
	 * screen's playlist; another playlist playing leaves play visible.
	 */
	private void updatePlayPauseButtons(boolean running) {
		boolean updateButtons = running && this.isPlayingCurrentPlaylist();
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(updateButtons) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(updateButtons) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists at the
	 * service's cache path.
	 */
	private boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && (new File(cacheService.getCachePath(fileName))).exists();
	}

	/**
	 * True for any non-null uri other than the last one that failed; with no failure recorded,
	 * every non-null uri counts as new.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(this.lastBad7Html);
	}

	/**
	 * Explains and then opens the system write-settings screen for this package; the choice
	 * returns to onActivityResult under request code 50, which resumes requestTrackAsSound when
	 * access was granted.
	 */
	private void requestWriteSettings(int which, final int index) {
		this.pendingRequestCode = which;
		this.pendingTrackIndex = index;
		final String message = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case -2:
						Audio470922.this.pendingRequestCode = -1;
						Audio470922.this.pendingTrackIndex = -1;
						break;
					case -1:
						// Settings.ACTION_MANAGE_WRITE_SETTINGS, scoped to this package by the
						// package: uri.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						Uri uri = Uri.parse("package:com.bramemex.rhomairamamp3");
						intent.setData(uri);
						Audio470922.this.startActivityForResult(intent, 50);
						break;
					default:
						Audio470922.this.pendingRequestCode = -1;
						Audio470922.this.pendingTrackIndex = -1;
				}

			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio470922.this.pendingRequestCode = -1;
				Audio470922.this.pendingTrackIndex = -1;
			}
		};
		this.showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Gives a newly loaded or expanded playlist to the service while keeping the track it is
	 * playing. A service playlist that neither equals the screen's playlist nor is the same
	 * playlist as the new one is left in place and nothing is sent.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.checkConsistency();
				// Callers set this.playlist to the new playlist before calling, so an equal
				// service playlist needs no index transfer.
				if(!servicePlaylist.isEqualTo(this.playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is reused only if it still points at the item the
					// service plays; otherwise the item is searched in the new list, first by
					// identity and then by uri. Example: a playing item moved from row 3 to row 5
					// is found at 5.
					int nowPlayingIndex = servicePlaylist.getCurrentIndex();
					if(nowPlayingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(nowPlayingIndex), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if(item != null) {
							nowPlayingIndex = newPlaylist.indexOf(item);
							if(nowPlayingIndex == -1) {
								nowPlayingIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							nowPlayingIndex = -1;
						}
					}

					// An item not found leaves the new playlist's own current index unchanged.
					if(newPlaylist.isValidIndex(nowPlayingIndex)) {
						newPlaylist.setCurrentIndex(nowPlayingIndex);
					}
				}

				// Copies the service's state so rows show playing or paused correctly after the
				// swap.
				newPlaylist.playerState = this.audioService.getState();
			}

			// Also reached when the service had no playlist; startPosition 0 plays from the start
			// of a track.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}

	}

	/**
	 * Empty and null messages are ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * Sets the control and indicator tints, then applies them to every control in the player bar.
	 * -1 means use the toolbar theme's text color; if the theme cannot be resolved the previous
	 * control color stays.
	 */
	private void applyToolbarColors(int color) {
		int toolbarTheme;
		if(color == -1) {
			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				this.controlColor = color;
			}
		} else {
			this.controlColor = color;
		}

		this.indicatorColor = this.controlColor;
		toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			// The indicator color is the theme's secondary text color, with the control color as
			// fallback, so inactive modes look dimmer than active controls.
			this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.controlColor);
		}

		ImageView play = (ImageView)this.findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)this.findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(this.controlColor);
		}

		TextView currentTime = (TextView)this.findViewById(R.id.time_current);
		if(currentTime != null) {
			currentTime.setTextColor(this.controlColor);
		}

		ImageView prev = (ImageView)this.findViewById(R.id.prev);
		if(prev != null) {
			prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)this.findViewById(R.id.next);
		if(next != null) {
			next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(shuffle != null) {
			shuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeat != null) {
			repeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)this.findViewById(R.id.time_total);
		if(totalTime != null) {
			totalTime.setTextColor(this.controlColor);
		}

	}

	/**
	 * Validates and starts SetRingtoneService for one playlist row; every refusal is reported with
	 * a long toast. The type is a RingtoneManager type (1, 2 or 4), which getSoundTypeName turns
	 * into a label.
	 */
	private void setTrackAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		// Environment.MEDIA_MOUNTED; without writable external storage nothing is started.
		if("mounted".equals(state)) {
			if(this.playlist != null) {
				AudioItem item = null;
				if(this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}

				if(item != null) {
					// Live streams have no fixed file to copy, so they are refused for every sound
					// type.
					if(item.type.isLiveStream()) {
						String message = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)});
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder and the type; its result
						// arrives as a RINGTONE_SET or ERROR broadcast.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message1 = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)});
			Toast.makeText(this, message1, Toast.LENGTH_LONG).show();
		}

	}

	private void setTotalTime(String displayText) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(displayText);
		}

	}

	/**
	 * Plays a row: sets the local current index, hands the whole playlist to the service and
	 * starts the play action for that index, binding first if needed.
	 */
	private void playTrack(int index) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adp = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if(adp != null) {
			// The index is an adapter position, so the adapter and the playlist must list rows in
			// the same order.
			item = (AudioItem)adp.getItem(index);
		}

		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
			intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Dropping the cached view makes updateControls treat the title as not yet shown and
			// refill it from the service's now-playing text.
			this.trackTitleView = null;
			if(!this.serviceBound) {
				this.bindingService = true;
				// Binding with the play intent makes onServiceConnected refresh the controls once
				// the service exists.
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateControls();
			}
		}

	}

	private void setCurrentTime(String displayText) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(displayText);
		}

	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Turns a RingtoneManager type into a display name: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2)
	 * and TYPE_ALARM (4) are accepted; any other value, 3 included, throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch(type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case 4:
				resId = R.string.alarm_sound;
		}

		return this.getString(resId);
	}

	/**
	 * Records the text before touching the view, so statusText is correct even before the view
	 * exists.
	 */
	private void setTrackTitle(String displayText) {
		this.statusText = displayText;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(displayText);
		}

	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
	 * it afterwards. A builder with path, modes and id is placed in the manager's static slot
	 * first; the result returns as PLAYLIST_EXPANDED, which stops the refresh animation this
	 * starts.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470922.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio470922_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.path = "Audio470922/playlist_898883_657132_470922";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		// The class name is the playlist id, which ties the built playlist to this screen.
		expander.id = this.getClass().getName();
		Audio470922_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470922_track_files);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470922_track_titles);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470922_track_descriptions);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470922_track_types);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470922_playlist.json");
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Shows the current playlist in the list, restores the saved scroll position and runs any
	 * pending auto-play once.
	 */
	private void refreshPlaylistAdapter() {
		if(this.recyclerView != null) {
			if(this.recyclerView.getAdapter() == null) {
				// The first call creates the adapter with this activity as click and context-menu
				// listener; later calls swap the playlist into the existing adapter.
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio470922));
			} else {
				PlaylistAdapter adp = (PlaylistAdapter)this.recyclerView.getAdapter();
				if(adp != null) {
					adp.setPlaylist(this.playlist);
				}
			}

			SharedPreferences preferences = this.getPreferences(0);
			if(preferences != null) {
				// listIndex is written by savePlaylistState; 0 when never saved.
				int listIndex = preferences.getInt("listIndex", 0);
				if(this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			// Auto-play needs both the playlist and the service; if the service is not bound yet,
			// onServiceConnected performs the same check later.
			if(this.playlist != null && this.audioService != null) {
				boolean match;
				if(this.autoPlayTrack >= 0) {
					match = this.playlist.isSameAs(this.audioService.getPlaylist());
					if(this.audioService.isStopped() || this.audioService.isPaused() && !match) {
						this.playTrack(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
					this.autoPlayFirst = false;
				} else if(this.autoPlayFirst) {
					match = this.playlist.isSameAs(this.audioService.getPlaylist());
					if(this.audioService.isStopped() || this.audioService.isPaused() && !match) {
						this.playTrack(0);
					}

					this.autoPlayFirst = false;
				}
			}

		}
	}

	/**
	 * Mode settings are stored under a fixed file name rather than this activity's private
	 * preferences.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("com.bramemex.rhomairamamp3.AudioActivity", 0);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF; valueOf throws IllegalArgumentException for
	 * a stored name that is no enum constant. The playlist and service fallbacks apply only when
	 * no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = this.getAudioPreferences();
		if(preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Reads the stored shuffle mode, defaulting to SEQUENTIAL; same rules as getRepeatMode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = this.getAudioPreferences();
		if(preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row and, if a playlist exists, its player state and current
	 * index in this activity's private preferences; nothing is stored before the layout manager
	 * exists.
	 */
	private void savePlaylistState() {
		if(this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, such as an empty list, so 0 is stored.
			if (index == -1) {
				index = 0;
			}

			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor prefsEditor = preferences.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (this.playlist != null) {
						prefsEditor.putString("playerState", this.playlist.playerState.name());
						prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is known and holds the same playlist as this screen; most control
	 * and broadcast paths check this before acting.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// From API 23 writing system settings needs the user's grant; earlier versions always
		// allow it.
		return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
	}

	/**
	 * Telephony counts as present unless the manager reports PHONE_TYPE_NONE (0); a missing
	 * manager also counts as present.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		if(telephonyManager != null && telephonyManager.getPhoneType() == 0) {
			hasTelephony = false;
		}

		return hasTelephony;
	}

	/**
	 * Replaces the refresh item with a progress view; without the menu item yet, the request is
	 * kept and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		this.startProgressWhenActionReady = true;
		if(this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
			this.startProgressWhenActionReady = false;
		}

	}

	/**
	 * Restores the refresh icon and drops any pending request.
	 */
	private void stopRefreshAnimation() {
		if(this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
		}

		this.startProgressWhenActionReady = false;
	}

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. Controls
	 * are live only when the service plays this playlist; otherwise everything resets to "no
	 * track" and zero times.
	 */
	private void updateControls() {
		// Looked up on every call because onStop nulls the field.
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.hasTrack()) {
					// Duration is the seek bar maximum, so progress values are positions in the
					// same unit the service reports.
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is only refilled when nothing real is shown, so a title set by
					// broadcasts is not overwritten by every refresh.
					if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					String timeText = "";
					int position = this.audioService.getCurrentPosition();
					if(position != -1) {
						this.seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						timeText = "0:00";
					}

					this.setCurrentTime(timeText);
					int total = this.audioService.getDuration();
					if(total != -1) {
						timeText = TimeFormatter.format(total);
					} else {
						timeText = "0:00";
					}

					this.setTotalTime(timeText);
					if(this.audioService.isPlaying()) {
						// Starts the once-per-second position loop; it ends when playback stops.
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist's playback; the elapsed
						// label follows the thumb either way.
						if(fromUser && Audio470922.this.audioService != null) {
							if(Audio470922.this.isPlayingCurrentPlaylist()) {
								Audio470922.this.audioService.seekTo(progress);
							}

							String elapsed = TimeFormatter.format(progress);
							Audio470922.this.setCurrentTime(elapsed);
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopTitleBlink();
				// Rows are redrawn so none keeps a playing indicator.
				RecyclerView.Adapter adp = this.recyclerView.getAdapter();
				if(adp != null) {
					adp.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Saves the current playlist as JSON through the playlist manager service, passing it through
	 * the manager's static slot; the result is a PLAYLIST_SAVED or ERROR broadcast.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470922.PlaylistManager.action.SAVE", (Uri)null, this, Audio470922_PlaylistManager.class);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470922_playlist.json");
		Audio470922_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startTitleBlink() {
		if(this.blinkTimer != null) {
			this.blinkTimer.start();
		}

	}

	/**
	 * The time view is only forced visible when it is known; otherwise the timer keeps running.
	 */
	private void stopTitleBlink() {
		if(this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Icons follow the stored preferences, not the playlist fields.
	 */
	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	@Override
	public final void onTrackClick(int position) {
		if(position >= 0) {
			this.playTrack(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}

	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if(this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens track details; it is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Group 1 ringtone, group 2 notification, group 3 alarm, group 4 share; each shown
			// only when enabled, and ringtone also needs telephony.
			if(this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareTrackEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// Download groups 11 (download and play), 12 (download), 13 (cancel) and 19 (delete)
			// only for cacheable tracks that are not live streams.
			if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio470922_activity_title);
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
		// Class names of the screens that count as parents, read from a resource array.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.requestTrackAsSound(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player bar buttons. Play, pause and stop are sent to the service as start
	 * commands; prev and next go to the service only when it plays this playlist, otherwise they
	 * move the local cursor. The mode buttons toggle shuffle and cycle repeat.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			if(id == R.id.play) {
				if(this.audioService != null) {
					// Play always makes this screen's playlist the service's playlist first,
					// replacing whatever it was playing.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					int trackIndex = 0;
					if(this.playlist != null) {
						// Plays the local current index, or 0 when no playlist is loaded.
						trackIndex = this.playlist.getCurrentIndex();
					}

					Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
					playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
					this.startService(playIntent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
				}
			} else {
				if(id == R.id.prev) {
					if(this.isPlayingCurrentPlaylist()) {
						this.startService(new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass()));
					} else if(this.playlist != null) {
						// Nothing is playing from this list, so only the highlighted row moves; no
						// playback starts.
						this.playlist.previous();
						RecyclerView.Adapter adp = this.recyclerView.getAdapter();
						if(adp != null) {
							adp.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if(id == R.id.next) {
					if(this.isPlayingCurrentPlaylist()) {
						this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
					} else if(this.playlist != null) {
						this.playlist.next(Playlist.TrackAdvance.MANUAL);
						RecyclerView.Adapter adp = this.recyclerView.getAdapter();
						if(adp != null) {
							adp.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else {
					String message;
					if(id == R.id.indicator_shuffle) {
						// Toggles between the two shuffle modes with a toast naming the new state.
						if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
							message = this.getString(R.string.audio_shuffle_is_on);
							this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
						} else {
							message = this.getString(R.string.audio_shuffle_is_off);
							this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
						}
					} else if(id == R.id.indicator_repeat) {
						Playlist.RepeatMode repeatMode = this.getRepeatMode();
						// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
						// each step.
						switch(repeatMode) {
							case OFF:
								message = this.getString(R.string.repeating_current_song);
								this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
								break;
							case ONE_TRACK:
								message = this.getString(R.string.repeating_all_songs);
								this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
								break;
							case ALL_TRACKS:
								message = this.getString(R.string.repeat_is_off);
								this.setRepeatMode(Playlist.RepeatMode.OFF, message);
								break;
							default:
								break;
						}
					}
				}
			}
		}

	}

	/**
	 * Runs the action chosen in a row's context menu: the group id selects the action and the item
	 * id is the row. Handled groups return true; unknown ones go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		// Item id -1 means the item carries no row, so it is not one of this screen's row items.
		if(trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch(groupId) {
			case 1:
				if(this.ringtoneEnabled) {
					// Setting a sound may need the write-settings grant first;
					// requestWriteSettings stores the request and resumes it from
					// onActivityResult.
					if(this.canWriteSettings()) {
						this.requestTrackAsSound(1, trackIndex);
					} else {
						this.requestWriteSettings(1, trackIndex);
					}
				}
				break;
			case 2:
				if(this.notificationSoundEnabled) {
					if(this.canWriteSettings()) {
						this.requestTrackAsSound(2, trackIndex);
					} else {
						this.requestWriteSettings(2, trackIndex);
					}
				}
				break;
			case 3:
				if(this.alarmSoundEnabled) {
					if(this.canWriteSettings()) {
						this.requestTrackAsSound(3, trackIndex);
					} else {
						this.requestWriteSettings(3, trackIndex);
					}
				}
				break;
			case 4:
				if(this.shareTrackEnabled) {
					Object shareIntent = null;
					if(this.playlist != null) {
						AudioItem sharedItem = this.playlist.getItem(trackIndex);
						if(sharedItem != null) {
							String nowPlayingText = this.buildNowPlayingText(sharedItem);
							// With nothing to describe, the share text names the app instead.
							if(nowPlayingText.length() == 0) {
								String appName = AppDefaults.getAppName(this, this.appNameId);
								nowPlayingText = this.getString(R.string.listening_to, new Object[]{appName});
							}

							shareIntent = new Intent("android.intent.action.SEND");
							((Intent)shareIntent).setType("text/plain");
							((Intent)shareIntent).putExtra("android.intent.extra.TEXT", nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(shareIntent != null) {
						this.startActivity((Intent)shareIntent);
					}
				}
				break;
			case 6:
				if(this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if(audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is stored before showing dialog 3; onPrepareDialog then starts
						// the matching metadata lookup and onSaveInstanceState keeps it across
						// recreation.
						this.trackInfoItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			case 11:
				if(this.playlist != null) {
					AudioItem cacheItem = this.playlist.getItem(trackIndex);
					if(cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
						// Fresh request codes keep this PendingIntent from matching and reusing an
						// earlier one.
						int requestId = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = cacheItem.title;
						Intent playIntent = new Intent("com.bramemex.rhomairamamp3.audio.action.PLAY", (Uri)null, this, AudioService.class);
						playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null) {
							// The play intent carries the playlist id, the manager's action prefix
							// and a PendingIntent that reloads the saved playlist, so it can be
							// fired after the download finishes while this screen is gone.
							playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_MANAGER_PREFIX", Audio470922_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) {
							playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TITLE", title);
						}

						Intent loadIntent = Audio470922_PlaylistManager.createLoadIntent(this, "Audio470922_playlist.json");
						playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent serviceIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						// Without a PendingIntent nothing can start playback later, so the
						// download is not requested.
						if(serviceIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service gets the call directly; otherwise an explicit
						// DOWNLOAD intent with AUTOPLAY starts it.
						if(this.audioCacheService != null) {
							this.audioCacheService.startDownload(cacheItem.uri, false, true, serviceIntent);
						} else {
							Intent cacheIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", cacheItem.uri);
							cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT", serviceIntent);
							this.startService(cacheIntent);
						}

						getEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if(this.playlist != null) {
					AudioItem downloadItem = this.playlist.getItem(trackIndex);
					// Download only; the intent path sets AUTOPLAY false, so nothing plays when it
					// completes.
					if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
						if(this.audioCacheService != null) {
							this.audioCacheService.downloadFile(downloadItem.uri);
						} else {
							Intent cIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							cIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", downloadItem.uri);
							cIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);
							this.startService(cIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound service; with none, the selection is ignored.
				if(this.playlist != null && this.audioCacheService != null) {
					AudioItem cancelItem = this.playlist.getItem(trackIndex);
					if(cancelItem != null) {
						this.audioCacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				this.playTrack(trackIndex);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 16:
				if(this.audioService != null && this.playlist != null) {
					// Pause applies only when the service plays this playlist and the chosen row
					// is its current track.
					boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
					if(isCurrent) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
						this.startService(pauseIntent);
					}
				}
				break;
			case 17:
				if(this.audioService != null && this.playlist != null) {
					boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
					if(isCurrent) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
						this.startService(stopIntent);
					}
				}
				break;
			case 18:
				if(this.audioService != null && this.playlist != null) {
					boolean rewound = false;
					// For the current track the player seeks to 0 as well; for other rows only the
					// cache service's stored progress is reset, which needs the bound service.
					if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if(this.audioCacheService != null) {
							this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
						}
						rewound = true;
					} else if(this.audioCacheService != null) {
						this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
						rewound = true;
					}

					if(rewound) {
						// Rows are redrawn so progress shown for the track is updated.
						RecyclerView.Adapter refreshList = this.recyclerView.getAdapter();
						if(refreshList != null) {
							refreshList.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(this.playlist != null) {
					AudioItem deleteItem = this.playlist.getItem(trackIndex);
					if(deleteItem != null) {
						// A bound cache service deletes directly; otherwise an explicit DELETE
						// intent starts it.
						if(this.audioCacheService != null) {
							this.audioCacheService.deleteCached(deleteItem.uri);
						} else {
							Intent cIntent1 = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
							cIntent1.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", deleteItem.uri);
							this.startService(cIntent1);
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
	 * Builds the screen in this order: player bar from the stub, button listeners, list, restored
	 * dialog and title state, auto-play flags from the intent, then the playlist, either built at
	 * once or requested from the manager service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio470922_activity_title);
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated layout's own id in place.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton controlButton = (ImageButton)this.findViewById(R.id.prev);
		if(controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		controlButton = (ImageButton)this.findViewById(R.id.next);
		if(controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		controlButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		controlButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if(controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// The list size does not depend on row content, so the list skips relayout when rows
		// change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean hasTrackInfo = false;
		if (appNameId == -1) {
			appNameId = AppDefaults.getAppNameId(this);
		}

		if(savedInstanceState != null) {
			// A saved lookup item counts as showing details too, so the playlist load below uses
			// max age 0 in either case.
			hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = hasTrackInfo;
			this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.trackInfoItem != null) {
				hasTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				// Restores the title text before any service state arrives.
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		boolean fromNotification = false;
		if(intent != null) {
			// Only a fresh creation honours the intent's track, so rotating does not restart it.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Starting from the notification means playback is already managed elsewhere, so track 0
		// is not forced.
		this.autoPlayFirst = savedInstanceState == null && !fromNotification;
		// When the manager is not busy: an expandable playlist is loaded asynchronously, anything
		// else is built at once from the resource arrays.
		if(!Audio470922_PlaylistManager.isLoading(this)) {
			this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio470922_track_types, R.array.Audio470922_track_files);
			if(this.playlistIsExpandable) {
				this.needRefreshAction = true;
				boolean showingInfo = false;
				if(this.showingTrackInfo || hasTrackInfo) {
					showingInfo = true;
				}

				// 86400000 ms is 24 hours; 0 is passed while track details are being restored.
				long maxAge = 86400000L;
				if(showingInfo) {
					maxAge = 0L;
				}

				this.loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.path = "Audio470922/playlist_898883_657132_470922";
				Playlist.PlaylistBuilder expander2 = expander.fromResources(this, R.array.Audio470922_track_files, R.array.Audio470922_track_titles, R.array.Audio470922_track_descriptions, R.array.Audio470922_track_types);
				expander2.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander2.shuffleMode = this.getShuffleMode();
				expander2.repeatMode = this.getRepeatMode();
				expander2.id = this.getClass().getName();
				// Built synchronously, so the adapter can be filled right away.
				this.playlist = expander2.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			// A load is already running and its broadcast will deliver the playlist; only a fresh
			// start recomputes whether the refresh action is needed.
			if(savedInstanceState == null) {
				this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio470922_track_types, R.array.Audio470922_track_files);
				this.needRefreshAction = this.playlistIsExpandable;
			}

			// An expansion in progress keeps the refresh spinner visible after recreation.
			if(Audio470922_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// 3 is AudioManager.STREAM_MUSIC, so volume keys change music volume on this screen.
		this.setVolumeControlStream(3);
		LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
		Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if(display != null) {
			this.rotation = display.getRotation();
		}

		// -1 selects the toolbar theme's text color until a swatch arrives.
		this.applyToolbarColors(-1);
	}

	/**
	 * Builds the two managed dialogs: 2 shows fetched track details, 3 is the indeterminate
	 * progress shown while a metadata task runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear the flag so the dialog is not reshown after
						// recreation.
						Audio470922.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio470922.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the task and forgets the item, so
						// no result dialog follows.
						if(Audio470922.this.trackInfoTask != null) {
							Audio470922.this.trackInfoTask.cancel(true);
							Audio470922.this.trackInfoTask = null;
							Audio470922.this.trackInfoItem = null;
							Audio470922.this.removeDialog(3);
						}

					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		// Inflates the options menu, keeps share always visible when enabled and keeps refresh
		// only for expandable playlists.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(!this.shareEnabled) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem share = menu.findItem(R.id.share);
			if(share != null) {
				// 2 is SHOW_AS_ACTION_ALWAYS.
				share.setShowAsAction(2);
				if(share != null) {
					share.setShowAsAction(2);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		if(this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			// Replays a refresh animation requested before the menu existed.
			if(this.startProgressWhenActionReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled so it cannot show a dialog for a destroyed screen.
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;
		if(this.blinkTimer != null) {
			this.blinkTimer.stop();
		}

		super.onDestroy();
	}

	/**
	 * Handles the options menu; items left unhandled go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode = null;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				// This item only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, because expanding replaces the
				// adapter's playlist and refreshPlaylistAdapter scrolls back to it.
				this.savePlaylistState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if(this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, (String)null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, (String)null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, (String)null);
					handled = true;
				}
				break;
			case R.id.share:
				String shareText = "";
				// Shares what the service reports as playing, adding the uri for remote items;
				// otherwise describes the local current track; as last fallback names the app.
				if(this.audioService != null && this.audioService.hasTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						if(shareText.length() > 0) {
							shareText = shareText + " ";
						}

						shareText = shareText + currentItem.uri;
					}
				} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				if(shareText.length() == 0) {
					String appName = AppDefaults.getAppName(this, this.appNameId);
					shareText = this.getString(R.string.listening_to, new Object[]{appName});
				}

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			// The shuffle items leave handled false, so the superclass also sees them.
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(sequential, (String)null);
				break;
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(shuffle, (String)null);
				break;
			case R.id.stop:
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
				}

				handled = true;
				break;
			default:
				break;
		}

		if(!handled) {
			if(super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so the scroll position and player state are stored before the
		// screen may be destroyed.
		this.savePlaylistState();
		this.retainingInstance = false;
	}

	/**
	 * Fills dialogs before each display. Dialog 2 shows every detail section with text and hides
	 * the heading, divider and text of each empty one. Dialog 3 starts the metadata lookup for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView descriptionText;
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			if(this.showingTrackInfo && this.trackInfoView != null) {
				descriptionText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if(descriptionText != null) {
					if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						descriptionText.setText(this.trackInfoTitle);
					} else {
						descriptionText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View lineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if(artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if(albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if(yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if(shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if(descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Scrolling is posted because the new text is not laid out yet, so an
							// immediate scrollTo would have no height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio470922.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// Choosing a lookup: live streams use FetchMetadataTask unless their uri last failed,
			// assets use AssetMetadataTask on an asset descriptor, and everything else uses
			// FileMetadataTask on the uri.
			final AudioItem selectedItem = this.trackInfoItem;
			if(selectedItem != null) {
				if(selectedItem.type.isLiveStream()) {
					if(this.hasNewHtml(selectedItem.uri)) {
						this.trackInfoItem = selectedItem;
						MetadataTask2.ResultListener listener = new MetadataTask2.ResultListener() {
							@Override
							public final void onResult(StreamInfo result) {
								Audio470922.this.showTrackInfoDialog(selectedItem, result);
							}

							@Override
							public final void onError(String streamUrl, int code) {
								// Recording the failing uri makes hasNewHtml skip this stream next
								// time, so later requests show the empty details at once.
								Audio470922.this.lastBad7Html = selectedItem.uri;
								Audio470922.this.handler.post(new Audio470922ErrorRunnable(Audio470922.this));
								Audio470922.this.showTrackInfoDialog(selectedItem, StreamInfo.empty());
							}
						};
						FetchMetadataTask shoutcastTask = new FetchMetadataTask(listener);
						this.trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{selectedItem.uri});
						return;
					}

					// Stream that failed before: details are shown without fetching.
					this.showTrackInfoDialog(selectedItem, StreamInfo.empty());
					return;
				}

				this.trackInfoItem = selectedItem;
				DialogCallback metadataListener = new DialogCallback() {
					@Override
					public final void onTrackInfo(TrackInfo info) {
						// A null result is treated like a failure and shows the item's own fields.
						if (info == null) {
							onMetadataFailed();
							return;
						}
						Audio470922.this.trackInfoTask = null;
						Audio470922.this.trackInfoItem = null;
						Audio470922.this.removeDialog(3);
						// The fetched title wins only when non-empty; otherwise the playlist title
						// stays.
						Audio470922.this.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : selectedItem.title;
						Audio470922.this.trackInfoAlbum = info.album;
						Audio470922.this.trackInfoArtist = info.artist;
						Audio470922.this.trackInfoYear = info.year;
						Audio470922.this.trackInfoShoutcast = "";
						Audio470922.this.trackInfoDescription = selectedItem.description;
						Audio470922.this.trackInfoScrollY = 0;
						Audio470922.this.showingTrackInfo = true;
						Audio470922.this.showDialog(2);
					}

					public final void onMetadataFailed() {
						Audio470922.this.handler.post(new Audio470922ErrorRunnable(Audio470922.this));
						Audio470922.this.showTrackInfoDialog(selectedItem, StreamInfo.empty());
					}
				};
				if(selectedItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
					this.trackInfoTask = assetTask;

					try {
						String assetPath = selectedItem.uri;
						// Assets live under the playlist folder when one is set; folder "music"
						// and uri "a.mp3" open "music/a.mp3".
						String folder = this.playlist != null ? this.playlist.folder : null;
						if(folder != null && !"".equals(folder)) {
							assetPath = folder + "/" + assetPath;
						}

						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.trackInfoItem = null;
						if(this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio470922.this.removeDialog(3);
									Audio470922.this.showTrackInfo(selectedItem, StreamInfo.empty());
									Audio470922.this.trackInfoScrollY = 0;
									Audio470922.this.showingTrackInfo = true;
									Audio470922.this.showDialog(2);
								}
							});
						}
					}
					return;
				}

				FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
				this.trackInfoTask = fileTask;
				fileTask.execute(new String[]{selectedItem.uri});
				return;
			}

			// No item to look up, which can happen after recreation; the progress dialog is
			// removed so it does not stay open.
			if(this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio470922.this.removeDialog(3);
					}
				});
			}
		}

	}

	/**
	 * Checks the shuffle and repeat submenu items that match the stored modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if(shuffleMode != null) {
			SubMenu subShuffleMode = shuffleMode.getSubMenu();
			if(subShuffleMode != null) {
				Playlist.ShuffleMode shuffleModeSetting = this.getShuffleMode();
				MenuItem item = subShuffleMode.findItem(shuffleModeSetting == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if(repeatMode != null) {
			SubMenu subRepeatMode = repeatMode.getSubMenu();
			if(subRepeatMode != null) {
				Playlist.RepeatMode repeatModeSetting = this.getRepeatMode();
				// OFF is the default choice; the switch moves it only for the two active modes.
				int menuItemId = R.id.repeat_mode_off;
				switch(repeatModeSetting) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = subRepeatMode.findItem(menuItemId);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage permission request. The request code is the sound selector from
	 * requestTrackAsSound; a first grant result of 0 (PERMISSION_GRANTED) sets the pending row,
	 * and an empty result array, as on an interrupted request, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == 0) {
					this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == 0) {
					this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == 0) {
					this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending request is cleared whatever the outcome.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to an expandable playlist re-reads the manager's last status: EXPANDED
		// expands again, SAVED reloads the saved file with a 24-hour max age.
		if(this.playlistIsExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio470922_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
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
		// Marks that the instance is being kept across a configuration change; onPause resets it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the keys that onCreate restores: the pending lookup item, the last failed stream,
	 * dialog fields and flags, and the title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll position is read from the live dialog only while it shows; otherwise the
		// stored field is not written.
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Connects to the services and broadcasts each time the screen becomes visible; onStop undoes
	 * every step. The controls are refreshed at once and again when the audio service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerTypePreference = PodcastPreferences.getPlayerType(this);
		// bindingService blocks a second bind while one is outstanding, for example from
		// playTrack.
		if(!this.serviceBound && !this.bindingService) {
			this.bindingService = true;
			Intent intent = new Intent("com.bramemex.rhomairamamp3.audio.action.START", (Uri)null, this, AudioService.class);
			intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(!this.cacheServiceBound) {
			// The flag takes bindService's return value, so a failed bind can be retried on the
			// next start.
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once and only dropped in onStop; registration is
		// with LocalBroadcastManager, so only in-process broadcasts arrive.
		if(this.audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.bramemex.rhomairamamp3.broadcast.ERROR");
			audioServiceFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
			}
		}

		if(this.setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if(this.playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.bramemex.rhomairamamp3.Audio470922.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.bramemex.rhomairamamp3.Audio470922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.bramemex.rhomairamamp3.Audio470922.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.bramemex.rhomairamamp3.Audio470922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.bramemex.rhomairamamp3.Audio470922.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new Audio470922.PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Resets the controls to the state known before the service connects.
		this.updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are saved on every stop unless the manager is already saving.
		if(this.playlistIsExpandable && !Audio470922_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		// The sync task reads this screen's fields, so it is cancelled before the services are
		// dropped.
		if(this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in progress, because bindService already registered
		// the connection.
		if(this.serviceBound || this.bindingService) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindingService = false;
		}

		if(this.cacheServiceBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
			// Dropped so no later code uses a service that is no longer bound.
			this.audioCacheService = null;
		}

		if(this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if(this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// View fields are cleared so they are looked up again on the next start.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background swatch; the player bar keeps its color and only the text tint is
		// applied.
		if(backgroundColor != -1) {
			this.swatchColor = backgroundColor;
			LinearLayout playerView = (LinearLayout)this.findViewById(R.id.music_controls);
			if(playerView != null) {
				playerView.setBackgroundColor(this.swatchColor);
			}
		}

		this.applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService registered in onStart;
	 * it reads the action and changes no state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.bramemex.rhomairamamp3.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

	/**
	 * Applies playlist manager results: loaded or expanded playlists replace the screen's
	 * playlist, a missing saved playlist triggers expansion, and errors stop the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.bramemex.rhomairamamp3.Audio470922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean sendToService = true;
				// Decided before the swap: the new playlist goes to the service only when it holds
				// no playlist or the same one as the old local playlist, so another playlist
				// playing is left alone.
				if(Audio470922.this.audioService == null || Audio470922.this.audioService.getPlaylist() != null && !Audio470922.this.audioService.getPlaylist().isSameAs(Audio470922.this.playlist)) {
					sendToService = false;
				}

				Playlist.RepeatMode repeatMode = Audio470922.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio470922.this.getShuffleMode();
				Playlist loadedPlaylist = Audio470922_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null) {
					// The stored modes override whatever the loaded playlist carried.
					Audio470922.this.playlist = loadedPlaylist;
					Audio470922.this.playlist.repeatMode = repeatMode;
					Audio470922.this.playlist.shuffleMode = shuffleMode;
					Audio470922.this.syncServicePlaylist(Audio470922.this.playlist);
					Audio470922.this.refreshPlaylistAdapter();
					Audio470922.this.updateModeIndicators();
					// Loaded playlists are saved again at once; the expanded branch skips this
					// because the expand request asked the manager to save.
					Audio470922.this.savePlaylist();
					if(sendToService) {
						Audio470922.this.audioService.setPlaylist(Audio470922.this.playlist);
						Audio470922.this.audioService.startPosition = 0;
					}

					Audio470922.this.updateControls();
					if(Audio470922.this.audioService != null && Audio470922.this.isPlayingCurrentPlaylist()) {
						if(Audio470922.this.audioService.getState() == AudioService.PlaybackState.Paused) {
							// Restores the paused blink when the loaded playlist is the one paused
							// in the service.
							Audio470922.this.startTitleBlink();
						}
					}
				}
			} else if("com.bramemex.rhomairamamp3.Audio470922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from resources.
				Audio470922.this.expandPlaylist();
			} else if("com.bramemex.rhomairamamp3.Audio470922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sendToService = true;
				if(Audio470922.this.audioService == null || Audio470922.this.audioService.getPlaylist() != null && !Audio470922.this.audioService.getPlaylist().isSameAs(Audio470922.this.playlist)) {
					sendToService = false;
				}

				Playlist.RepeatMode repeatMode = Audio470922.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio470922.this.getShuffleMode();
				Playlist expandedPlaylist = Audio470922_PlaylistManager.getLoadedPlaylist();
				if(expandedPlaylist != null) {
					Audio470922.this.playlist = expandedPlaylist;
					Audio470922.this.playlist.repeatMode = repeatMode;
					Audio470922.this.playlist.shuffleMode = shuffleMode;
					Audio470922.this.syncServicePlaylist(Audio470922.this.playlist);
					Audio470922.this.refreshPlaylistAdapter();
					Audio470922.this.updateModeIndicators();
					if(sendToService) {
						Audio470922.this.audioService.setPlaylist(Audio470922.this.playlist);
						Audio470922.this.audioService.startPosition = 0;
					}
				}

				Audio470922.this.stopRefreshAnimation();
			} else if(!"com.bramemex.rhomairamamp3.Audio470922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.bramemex.rhomairamamp3.Audio470922.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					// valueOf throws IllegalArgumentException for an unknown status name; only
					// ERROR_EXPANDING has an effect, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio470922.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls; everything is ignored unless the service
	 * is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Audio470922.this.isPlayingCurrentPlaylist()) {
				String msg;
				if("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.STATE");
					intent.getIntExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
					// valueOf throws NullPointerException when the state extra is missing.
					switch(AudioService.PlaybackState.valueOf(state)) {
						// Preparing shows pause and resets the time, so the controls look active
						// before audio starts.
						case Preparing:
							if(Audio470922.this.audioService != null) {
								Audio470922.this.setTrackTitle(Audio470922.this.audioService.getNowPlayingText());
							}

							Audio470922.this.updatePlayPauseButtons(true);
							Audio470922.this.stopTitleBlink();
							if(Audio470922.this.seekBar != null) {
								Audio470922.this.seekBar.setProgress(0);
							}

							Audio470922.this.setCurrentTime("0:00");
							break;
						case Stopped:
							if(Audio470922.this.seekBar == null) {
								Audio470922.this.seekBar = (SeekBar)Audio470922.this.findViewById(R.id.seekbar);
							}

							if(Audio470922.this.seekBar != null) {
								Audio470922.this.seekBar.setProgress(0);
							}

							Audio470922.this.setCurrentTime("0:00");
							Audio470922.this.updatePlayPauseButtons(false);
							Audio470922.this.stopTitleBlink();
							// The title is blanked on stop unless it already shows "no track".
							if(Audio470922.this.statusText != null && !Audio470922.this.statusText.equals(Audio470922.this.getString(R.string.no_track))) {
								Audio470922.this.setTrackTitle("");
							}
							break;
						case Playing:
							// A full refresh sets the duration and restarts the position loop for
							// the new track.
							Audio470922.this.updateControls();
							Audio470922.this.updatePlayPauseButtons(true);
							Audio470922.this.stopTitleBlink();
							break;
						case Paused:
							Audio470922.this.updatePlayPauseButtons(false);
							Audio470922.this.startTitleBlink();
							break;
						default:
							break;
					}

					// Rows are redrawn after every state change so each row's indicator follows
					// the service.
					RecyclerView.Adapter adapter = Audio470922.this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED".equals(action)) {
					if(Audio470922.this.seekBar != null) {
						int current = intent.getIntExtra("com.bramemex.rhomairamamp3.extra.SEEK_POSITION", 0);
						Audio470922.this.seekBar.setProgress(current);
						msg = TimeFormatter.format(current);
						Audio470922.this.setCurrentTime(msg);
					}
				} else if("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					msg = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.NOW_PLAYING_TEXT");
					if(msg != null && msg.length() != 0) {
						// A non-empty text that arrives while the service is stopped still clears
						// the title, matching the Stopped case.
						if(Audio470922.this.audioService != null && Audio470922.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio470922.this.statusText != null && !Audio470922.this.statusText.equals(Audio470922.this.getString(R.string.no_track))) {
							msg = "";
						}
					} else {
						msg = Audio470922.this.getString(R.string.no_track);
					}

					Audio470922.this.setTrackTitle(msg);
				} else if(!"com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED".equals(action) && "com.bramemex.rhomairamamp3.broadcast.ERROR".equals(action)) {
					msg = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");
					if(msg != null) {
						Audio470922.this.setTrackTitle(msg);
					}
				}

			}
		}
	}

	/**
	 * Reconciles this playlist's cache entries on a background thread: download flags are matched
	 * against files on storage, queued downloads resume when allowed, and playing or paused states
	 * follow the player. It returns whether anything changed so onPostExecute can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio470922 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist currentPlaylist = this.activity.playlist;
			AudioService player = this.activity.audioService;
			AudioCacheService cacheService = this.activity.audioCacheService;
			if(currentPlaylist != null && cacheService != null) {
				// Read once per run, so storage or network changes during the run are not seen.
				boolean storageMounted = NetworkUtils.isCacheEnabled();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if(player != null) {
					boolean playingThisPlaylist = currentPlaylist.isSameAs(player.getPlaylist());
					// When another playlist is playing, the current item is AudioItem.empty(), so
					// matches finds no row in this playlist.
					AudioItem currentItem = playingThisPlaylist?player.getCurrentItem():AudioItem.empty();
					int total = currentPlaylist.size();

					for(int i = 0; i < total && !this.isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if(cacheService.hasEntry(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if(cacheItem.downloaded) {
									// A downloaded entry whose file is gone, or whose storage is
									// not available, loses its downloaded flag.
									if(!(storageMounted && this.activity.isCachedFileAvailable(cacheService, cacheItem.fileName))) {
										cacheService.setDownloadedFlag(uri, false);
										changed = true;
									}
								} else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if(storageMounted && this.activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
										cacheService.setDownloadedFlag(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}

								// The status comes from the entry fetched before the updates
								// above, so a status just reset to NONE is not seen here.
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued entries start again only when downloads are allowed, and
								// only for cacheable tracks that are not live streams.
								if(downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if(item.isCacheable() && !item.type.isLiveStream()) {
										cacheService.downloadFile(item.uri);
									}
								} else if((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
									cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// The current track's status follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while paused; a stopped player leaves it
							// unchanged.
							if(playingThisPlaylist && isCurrent) {
								if(player.isPlaying()) {
									if(player.isStreaming()) {
										cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								} else if(player.isPaused()) {
									cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player only the file checks run; each entry that needs a change
					// counts as one.
					int total = currentPlaylist.size();

					for(int i = 0; i < total && !this.isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(cacheService.hasEntry(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if(cacheItem.downloaded) {
									if(storageMounted && this.activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
										continue;
									}

									cacheService.setDownloadedFlag(uri, false);
								} else {
									if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}

									if(storageMounted && this.activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
										cacheService.setDownloadedFlag(uri, true);
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is always a Boolean from doInBackground; a cancelled run or one with no
			// changes leaves the rows as they are.
			Boolean changed = (Boolean)result;
			if(!this.isCancelled() && changed.booleanValue()) {
				if(this.activity.recyclerView != null) {
					RecyclerView.Adapter adp = this.activity.recyclerView.getAdapter();
					if(adp != null) {
						adp.notifyDataSetChanged();
					}
				}
			}

		}
	}
}
