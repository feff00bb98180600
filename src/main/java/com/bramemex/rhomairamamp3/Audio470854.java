/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * Loading, expanding and saving the playlist go to Audio470854_PlaylistManager as started-service
 * intents. The playlist is handed over through the manager's static current-playlist slot, and
 * results come back as local broadcasts to PlaylistManagerReceiver. Playback state reaches the UI
 * through AudioServiceReceiver broadcasts, direct service queries in updatePlayerUi and a
 * once-a-second progress runnable. Shuffle and repeat modes persist in a named SharedPreferences
 * file and are pushed to both the activity's and the service's playlist, while setting a sound
 * walks write-settings and storage prompts, carrying the request in pendingRequestCode and
 * pendingTrackIndex until setAsSound runs.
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

import com.bramemex.rhomairamamp3.Playlist.LoadMode;
import com.bramemex.rhomairamamp3.Playlist.RepeatMode;
import com.bramemex.rhomairamamp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio470854 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Dialog ids for showDialog. The track info dialog shows the texts filled by setTrackInfo, and
	 * the getting-info dialog is the progress dialog whose preparation starts the metadata fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Request code for the system write-settings page; onActivityResult matches it to resume the
	 * pending sound request.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * These three codes double as runtime-permission request codes and as the pendingRequestCode
	 * values that handleStorageAccess and onRequestPermissionsResult map to a RingtoneManager
	 * type.
	 */
	private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 1;
	private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_SETTINGS_ALARM_SOUND = 3;

	/**
	 * Item id that marks an entry with no track; onContextItemSelected passes such items straight
	 * to the superclass, since track entries use their track index as item id.
	 */
	private static final int ID_NO_TRACK = -1;
	
	/**
	 * The sound request in flight across the explanation dialogs, the settings page and the
	 * permission prompt; -1 in either field means none, and each ending path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private static boolean sFirstRun = true;

	private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
	 * activity-private file that getPreferences uses for scroll position and track state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.bramemex.rhomairamamp3.AudioActivity", 0);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF when none is saved. RepeatMode.valueOf never
	 * returns null and throws IllegalArgumentException for an unknown stored name, so the fallback
	 * to the playlist, then the service, then OFF is reached only when the preferences object is
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		RepeatMode currentMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			currentMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (currentMode == null) {
			if (playlist != null) {
				currentMode = playlist.repeatMode;
			} else if (audioService != null) {
				currentMode = audioService.getRepeatMode();
			} else {
				currentMode = RepeatMode.OFF;
			}
		}
		return currentMode;
	}

	/**
	 * Applies the mode to the service and to the activity's playlist, redraws the indicator, and
	 * stores it with a synchronous commit so the next getRepeatMode sees it at once; a null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(final RepeatMode newMode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", newMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Picks icon and tint per mode: OFF gets the plain repeat icon in the inactive colour,
	 * ONE_TRACK the repeat-one icon in the active colour, ALL_TRACKS the plain icon in the active
	 * colour, with the tint applied once after the switch.
	 */
	private void updateRepeatIndicator(final RepeatMode newMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			PorterDuff.Mode porterDuffMode = PorterDuff.Mode.SRC_IN;
			int filterColor = inactiveIconColor;
			switch (newMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = inactiveIconColor;
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filterColor = activeIconColor;
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					filterColor = activeIconColor;
					break;
				}
				// Modes outside the three cases tint the plain icon inactive and return before the
				// shared tint line.
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(filterColor, porterDuffMode);
		}
	}


	/**
	 * Same lookup as getRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL; an
	 * unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		ShuffleMode currentMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			currentMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (currentMode == null) {
			if (playlist != null) {
				currentMode = playlist.shuffleMode;
			} else if (audioService != null) {
				currentMode = audioService.getShuffleMode();
			} else {
				currentMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return currentMode;
	}

	/**
	 * Switching to SHUFFLE reshuffles the activity's playlist and possibly the service's list too;
	 * switching to SEQUENTIAL only records the mode on each list without restoring an order. The
	 * mode is then drawn and committed to preferences.
	 */
	private void setShuffleMode(final ShuffleMode newMode, final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			// When hasSameOrder reports that the service list already matches the freshly shuffled
			// activity list, for example because both refer to one object, a second shuffle is
			// skipped so that list is not reordered twice.
			if (newMode == ShuffleMode.SHUFFLE) {
				boolean isCurrentList = false;
				if (playlist != null) {
					isCurrentList = servicePlaylist.hasSameOrder(playlist);
				}
				if (!isCurrentList) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", newMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument; dismissing
	 * with back calls cancelListener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL resets the icon and
	 * tints it inactive.
	 */
	private void updateShuffleIndicator(final ShuffleMode newMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int filterColor = inactiveIconColor;
			switch (newMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColor = inactiveIconColor;
					break;
				}
				case SHUFFLE: {
					filterColor = activeIconColor;
					break;
				}
				default: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows pause only when the service is playing and its playlist is this screen's; playing
	 * another screen's list, or nothing, shows play. Both buttons are looked up lazily and kept in
	 * fields.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean sameList = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (sameList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (sameList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Starts the manager's LOAD action for the JSON file with maxAgeMilliseconds as its age limit.
	 * The reply arrives as a broadcast in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED falls
	 * back to expandPlaylist. onCreate passes 0 while track info is involved and 86400000 ms, one
	 * day, otherwise.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent(
				"com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.action.LOAD", null,
				Audio470854.this, Audio470854_PlaylistManager.class);
		loadIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",
				"Audio470854_playlist.json");
		loadIntent
				.putExtra(
						"com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays. A playlist with only path, modes and id set
	 * is parked in the manager's static slot before the EXPAND intent starts; the intent names the
	 * four resource arrays and the file to save to afterwards, and the refresh spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio470854_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio470854.this);
		builder.path = "Audio470854/playlist_898883_657132_470854";
		builder.loadMode = LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The class name is the playlist id, the same id onCreate gives the resource-built
		// playlist.
		builder.id = Audio470854.this.getClass().getName();
		Playlist uninitList = builder.build();
		Audio470854_PlaylistManager.setCurrentPlaylist(uninitList);
		expandIntent
				.putExtra(
						"com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio470854_track_files);
		expandIntent
				.putExtra(
						"com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio470854_track_titles);
		expandIntent
				.putExtra(
						"com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio470854_track_descriptions);
		expandIntent
				.putExtra(
						"com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio470854_track_types);
		expandIntent
				.putExtra(
						"com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",
						"Audio470854_playlist.json");
		expandIntent
				.putExtra(
						"com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * The manager's static slot must hold the playlist before the SAVE intent starts, because the
	 * intent carries only the file name.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent(
				"com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.action.SAVE", null,
				Audio470854.this, Audio470854_PlaylistManager.class);
		saveIntent.putExtra(
				"com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",
				"Audio470854_playlist.json");
		Audio470854_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Handles manager broadcasts; LocalBroadcastManager delivers them on the main thread, so views
	 * and fields are touched directly.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or is on the list this screen showed, in which case the reloaded list
				// is also handed to the service below.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// Modes come from preferences rather than from the loaded file, so the user's
				// current choice wins over whatever the file held.
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedList = Audio470854_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// Merging before the adapter is refreshed means the service's current track is
					// already selected in the new list when the rows are drawn.
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The merged list is written back to the file so the saved copy carries the
					// current selection and modes.
					savePlaylistToFile();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					// Resumes the blinking time for a paused track of this list, as
					// onServiceConnected does.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedList = Audio470854_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// No save here: the EXPAND intent already asked the manager to save after
					// expanding.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String playlistStatus = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name outside
					// the enum; only an expanding error stops the spinner, since expansion is what
					// starts it.
					PlaylistStatus currentPlaylistStatus = PlaylistStatus.valueOf(playlistStatus);
					switch (currentPlaylistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						default: {
						}
					}
				}
			}
		}
	}

	// Carries the current track and playback state of the service's playlist over to a newly loaded playlist
	private void mergePlaylist(Playlist mergeList) {
		if (audioService != null && mergeList != null) {
			final Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.checkConsistency();
				// When the service list equals the screen's current list, the index search is
				// skipped and only the player state is copied; a service list that is not the same
				// list as mergeList returns early and leaves the service untouched.
				if (!currentList.isEqualTo((Object) playlist)) {
					if (!currentList.isSameAs(mergeList)) {
						return;
					}
					// The service list's index is kept when it points at the service's current
					// item; otherwise, for example at index -1, the current item is searched in
					// mergeList, first as an item and then by uri, and stays -1 when absent or
					// when no item is playing.
					int trackIndex = currentList.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(currentList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = mergeList.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = mergeList.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index mergeList does not hold, including -1, leaves its current index
					// unchanged.
					if (mergeList.isValidIndex(trackIndex)) {
						mergeList.setCurrentIndex(trackIndex);
					}
				}
				// Whenever the service has a list, its player state is copied; mergeList then
				// replaces the service's list with the start position reset to the beginning.
				mergeList.playerState = audioService.getState();
			}
			audioService.setPlaylist(mergeList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * First step of the sound chain when settings writes are not yet allowed: remember the
	 * request, explain it, and on OK open this package's write-settings page, after which
	 * onActivityResult picks it up. Cancel, back or any other button clear the pending request.
	 */
	private void handleWriteSettingsAccess(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.bramemex.rhomairamamp3"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					}
					// Negative has no body and falls through to the shared reset.
					case DialogInterface.BUTTON_NEGATIVE: {
					}
					default: {
						// cancel
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});

	}

	/**
	 * Second step: with WRITE_EXTERNAL_STORAGE granted, the sound is set at once and the request
	 * cleared; otherwise the permission is requested under requestCode, after an explanation
	 * dialog when the system says one is due, and onRequestPermissionsResult continues from the
	 * stored pending fields.
	 */
	private void handleStorageAccess(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The dialog path passes pendingRequestCode, which still holds the
								// code stored on entry unless another request replaced it.
								ActivityCompat.requestPermissions(Audio470854.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
							}
							default: {
								// cancel
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Codes other than the three sound codes set nothing but still clear the pending
			// request.
			switch (requestCode) {
				case REQUEST_WRITE_SETTINGS_RINGTONE: {
					setAsSound(trackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_WRITE_SETTINGS_NOTIFICATION_SOUND: {
					setAsSound(trackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_WRITE_SETTINGS_ALARM_SOUND: {
					setAsSound(trackIndex, android.media.RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Handles grant results for the three sound codes; a denied or empty result, as when the
	 * prompt is interrupted, sets nothing. The track comes from pendingTrackIndex because the
	 * callback carries no track, and both pending fields are reset whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_SETTINGS_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_SETTINGS_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The settings page's result code is not consulted; permission is rechecked directly. If
	 * granted and a request is still pending, the chain continues to the storage check, otherwise
	 * the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_MANAGE_WRITE_SETTINGS: {
				boolean canWriteSettings = canWriteSettings();
				if (canWriteSettings) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						handleStorageAccess(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a radio; otherwise PHONE_TYPE_NONE means none,
	 * which hides the ringtone menu entry and blocks ringtone requests in setAsSound.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr == null ) {
			// Assume a cellular radio is present
			return true;
		} else {
			return telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
	}

	/**
	 * True only when a service is present and its playlist isSameAs this screen's playlist; every
	 * broadcast AudioServiceReceiver gets and most control updates are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null) return false;
		if (playlist == null) return false;
		Playlist serviceList = audioService.getPlaylist();
		if (!playlist.isSameAs(serviceList)) return false;
		return true;
	}

	/**
	 * Texts of the track info dialog, filled by setTrackInfo and saved in onSaveInstanceState so
	 * the dialog content survives recreation.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoCategory;
	String infoDescription;
	/**
	 * Stream uri that isDifferentFromLast compares against, carried across recreation under the
	 * key LastBad7Html; volatile makes a write on one thread visible to reads on another.
	 */
	volatile String infoLastBadHtml;

	/**
	 * Checks in order: external storage mounted, a playlist, an item at trackIndex, not a live
	 * stream, and for ringtones a cellular radio; each failure shows its own long toast. On
	 * success SetRingtoneService is started with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasCellularRadio() && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent ringtoneIntent = new Intent(Audio470854.this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
							ringtoneIntent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the failure toasts; alarm is checked
	 * first, and any type other than alarm, ringtone or notification throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int nameResId;
		if (ringtoneType != android.media.RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case android.media.RingtoneManager.TYPE_RINGTONE:
					nameResId = R.string.ringtone;
					break;
				case android.media.RingtoneManager.TYPE_NOTIFICATION:
					nameResId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameResId = R.string.alarm_sound;
		}
		return getString(nameResId);
	}

	private boolean activityPaused;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio470854_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	/**
	 * Refresh action in the toolbar, null until onCreateOptionsMenu finds it and whenever the list
	 * cannot be expanded. progressWhenReady holds a spinner request made before the menu existed;
	 * needRefresh decides whether the refresh action is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefresh;

	/**
	 * If the menu is not built yet, for example when onCreate resumes an expansion, the request is
	 * parked in progressWhenReady and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		boolean startProgress = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		} else {
			startProgress = true;
		}
		progressWhenReady = startProgress;
	}

	/**
	 * Clearing the action view brings back the plain refresh icon, and any parked request is
	 * dropped.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Feature switches, all on; each of the first four gates both a track context menu entry and
	 * its handler, while showShareAction keeps the toolbar share item.
	 */
	private boolean showRingtoneOption = true;

	private boolean showNotificationOption = true;

	private boolean showAlarmOption = true;

	private boolean showShareOption = true;

	private boolean showShareAction = true;

	/**
	 * Track entries carry the track index as item id and the action as group id, so the group
	 * picks the action and the id the track. Handled groups return true; unknown groups and the
	 * no-track id go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		Intent sendIntent = null;
		boolean loadOk = false;
		int itemId = item.getItemId();

		if (itemId != ID_NO_TRACK) {
			switch (item.getGroupId()) {
				// Group ids 1 to 4, 6, 11 to 13 and 19 match those added in onCreateTrackContextMenu;
				// the other groups are handled here for menu items added elsewhere.
				case 1: {
					// Groups 1 to 3 enter the sound chain at the first step still missing: the
					// storage check when settings writes are allowed, otherwise the write-settings
					// page.
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							handleStorageAccess(REQUEST_WRITE_SETTINGS_RINGTONE, itemId);
						} else {
							handleWriteSettingsAccess(REQUEST_WRITE_SETTINGS_RINGTONE, itemId);
						}
					}
					break;
				}
				case 2: {
					if (showNotificationOption) {
						if (canWriteSettings()) {
							handleStorageAccess(REQUEST_WRITE_SETTINGS_NOTIFICATION_SOUND, itemId);
						} else {
							handleWriteSettingsAccess(REQUEST_WRITE_SETTINGS_NOTIFICATION_SOUND, itemId);
						}
					}
					break;
				}
				case 3: {
					if (showAlarmOption) {
						if (canWriteSettings()) {
							handleStorageAccess(REQUEST_WRITE_SETTINGS_ALARM_SOUND, itemId);
						} else {
							handleWriteSettingsAccess(REQUEST_WRITE_SETTINGS_ALARM_SOUND, itemId);
						}
					}
					break;
				}
				case 4: {
					if (showShareOption) {
						if (playlist != null) {
							// A null item gets the could-not-get-item toast; an empty share text
							// falls back to the listening-to line with the app name.
							AudioItem selectedItem = playlist.getItem(itemId);
							if (selectedItem != null) {
								String sharedText = buildNowPlayingText(selectedItem);
								if (sharedText.length() == 0) {
									sharedText = getString(R.string.listening_to, AppDefaults.getAppName(Audio470854.this, appNameId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							// The item is parked in pendingItem and the progress dialog shown;
							// onPrepareDialog for that dialog starts the metadata fetch that later
							// fills the info dialog.
							pendingItem = selectedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							// Download and play: a PendingIntent for AudioService's PLAY action,
							// carrying track index, player type, playlist id, manager action
							// prefix, optional title and a nested PendingIntent that reloads the
							// saved playlist, is passed as the download's autoplay intent. The
							// bound cache service takes it directly; otherwise AudioCacheService
							// is started with a DOWNLOAD intent carrying it.
							int pendingIntentId = IdGenerator.next();
							final Playlist activePlaylist = playlist;
							final String notificationTitle = selectedItem.title;
							Intent nextIntent = new Intent("com.bramemex.rhomairamamp3.audio.action.PLAY", null, Audio470854.this, AudioService.class);
							nextIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", itemId);
							nextIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
							if (activePlaylist != null) {
								nextIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_ID", activePlaylist.id);
							}
							nextIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_MANAGER_PREFIX", Audio470854_PlaylistManager.getActionPrefix());
							if (notificationTitle != null && !notificationTitle.isEmpty()) {
								nextIntent.putExtra("com.bramemex.rhomairamamp3.extra.TITLE", notificationTitle);
							}
							Intent loadIntent = Audio470854_PlaylistManager.createLoadIntent(this, "Audio470854_playlist.json");
							nextIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent nextPendingIntent = PendingIntent.getService(this, pendingIntentId, nextIntent, 0);
							if (nextPendingIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(selectedItem.uri, false, true, nextPendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", selectedItem.uri);
									cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT", nextPendingIntent);
									startService(cacheIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							loadOk = true;
						}
					}
					break;
				}
				case 12: {
					// Download without playing, through the bound cache service when present or a
					// started DOWNLOAD intent with AUTOPLAY false; cacheable, non-live items only.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadFile(selectedItem.uri);
								} else {
									Intent cacheIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", selectedItem.uri);
									cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs the bound cache service; without it this choice does
					// nothing.
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}
				// Groups 14 and 15 both play the chosen track.
				case 14: {
					playTrackAt(itemId);
					loadOk = true;
					break;
				}
				case 15: {
					playTrackAt(itemId);
					loadOk = true;
					break;
				}
				case 16: {
					// Pause and stop act only when the chosen track is the current one in the list
					// the service is playing; for any other track they do nothing.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				// Restart from the start: for the service's current track playback also seeks to
				// 0; in both paths the cached progress for the track's uri drops to 0 and the rows
				// redraw. Without a bound cache service, a track that is not current changes
				// nothing.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean freshDownload = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(itemId), 0);
							}
							freshDownload = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(itemId), 0);
							freshDownload = true;
						}

						if (freshDownload) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCached(selectedItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			if (loadOk) {
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private boolean playlistExpandable;

	private AudioCacheListener statusHelper;

	private Playlist playlist;

	/**
	 * Lower-cases the type name, giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stays -1 until onCreate resolves the app name id, which names the app in fallback share
	 * text.
	 */
	int appNameId = -1;
	/**
	 * Both colours start equal; applyToolbarTheme sets them, and the indicator methods read them
	 * on each redraw.
	 */
	private int activeIconColor = 0xdfffffff;

	private int inactiveIconColor = 0xdfffffff;

	private int swatchColor;

	/**
	 * An argument of -1 means take the active colour from the toolbar theme's text colour; any
	 * other value is used as is. The inactive colour is the theme's secondary text colour derived
	 * from the active one, or equals it without a toolbar theme. Controls and texts take the
	 * active colour, shuffle and repeat the inactive one until their indicators are redrawn.
	 */
	private void applyToolbarTheme(final int newAccentColor) {
		if (newAccentColor == -1) {
			final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
			}
		} else {
			activeIconColor = newAccentColor;
		}
		inactiveIconColor = activeIconColor;
		final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), activeIconColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeIconColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeIconColor);
		}
		ImageView buttonPrev = (ImageView) findViewById(R.id.prev);
		if (buttonPrev != null) {
			buttonPrev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView buttonNext = (ImageView) findViewById(R.id.next);
		if (buttonNext != null) {
			buttonNext.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeIconColor);
		}
	}

	/**
	 * statusText keeps the title even when the view is missing, so it survives recreation and
	 * receivers can tell whether the no-track message is showing.
	 */
	private void setTitleText(final String message) {
		this.statusText = message;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(message);
		}
	}

	private void setCurrentTimeText(final String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	private void setTotalTimeText(final String message) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}


	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onTrackClick(final int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects the track in the activity's list, then, if the adapter yields an item and a service
	 * exists, hands the list to the service and starts its PLAY action for that index. Clearing
	 * titleView makes the next updatePlayerUi replace the title with the service's now-playing
	 * text; an unbound service is bound first, and onServiceConnected then refreshes the controls.
	 */
	private void playTrackAt(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem selectedItem = (trackAdapter != null ? (AudioItem) trackAdapter.getItem(trackIndex) : null);
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio470854.this, audioService.getClass());
			playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Creates the adapter on the first call and later swaps the playlist into it, then scrolls to
	 * the listIndex that savePlaylistState stored. With both playlist and service present it
	 * consumes the autoplay request: an explicit track first, otherwise track 0 when
	 * autoPlayPending is set.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470854));
		} else {
			PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (trackAdapter != null) {
				trackAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||: a stopped service always qualifies, a paused one only
				// when it holds a different list, a playing one never, so a running session is not
				// interrupted.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending request nothing is consumed and the method returns.
				if (!autoPlayPending) {
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Track info needs an item; the ringtone entry also needs a cellular radio; the cache entries
	 * need a cacheable, non-live item. An invalid index or missing playlist adds no entries at
	 * all.
	 */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					contextMenu.setHeaderTitle(selectedItem.title);
					contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (showRingtoneOption && hasCellularRadio()) {
					contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (showNotificationOption) {
					contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (showAlarmOption) {
					contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (showShareOption) {
					contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
					contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
				}
			}
		}
	}

	/**
	 * Handler on the thread that constructs the activity, the main thread, so runnables posted
	 * from metadata callbacks can touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run flips the current-time text between visible and invisible, giving a blinking time
	 * while paused; stopBlinking halts it and leaves the text visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar lazily, then zeroes the bar and the time text.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Service broadcasts for any playlist arrive here, and those for another screen's playlist are
	 * dropped at once. State changes update buttons, progress, blinking and title, then redraw
	 * every row so row states follow; position, now-playing text and errors update single views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.STATE");
				intent.getIntExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
				// The state name must match a PlaybackState constant, or valueOf throws
				// IllegalArgumentException; a missing extra makes it throw NullPointerException.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
				switch (newState) {
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked unless it already shows the no-track
						// message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					default: {
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are ignored until updatePlayerUi has found the seek bar.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.bramemex.rhomairamamp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track message. While the service is stopped and the
				// title shows something other than the no-track message, new text blanks it
				// instead; otherwise the new text is shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTitleText(nowPlayingText);
			} else if ("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.bramemex.rhomairamamp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}

	}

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

	private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService cacheService;

	private boolean cacheBound;

	/**
	 * showingTrackInfo is true while the info dialog is up and is saved with the dialog's texts;
	 * pendingItem and pendingTask are the item being fetched and the fetch running for it, both
	 * null when none runs.
	 */
	boolean showingTrackInfo;
	
	private View trackInfoView;

	AudioItem pendingItem;

	MetadataTask pendingTask;

	private CacheSyncTask cacheSyncTask;
	
	/**
	 * serviceBinding is set from the bind call until onStop; serviceBound from onServiceConnected
	 * until disconnection or onStop.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;

	private AudioService audioService;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Once the cache service connects it is pointed at the shared cache file, asked to merge in
	 * and delete this screen's own cache file, and a CacheSyncTask reconciles the playlist's
	 * tracks with the cache, reading the activity's fields from its background thread.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestMergeAndDelete("Audio470854_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio470854.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag and helper are reset; cacheService stays set until onStop clears it.
			cacheBound = false;
			statusHelper = null;
		}
	};


	/**
	 * Takes the service from the binder, refreshes the controls and resumes blinking when this
	 * list is paused. It then settles which list object both sides use: a non-empty service list
	 * that isSameAs ours replaces the activity's field and the adapter's list, so selection and
	 * state are shared; an empty or missing one receives ours. Finally any autoplay request is
	 * consumed and the mode indicators redrawn.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (trackAdapter != null) {
							trackAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Pending autoplay is consumed here; an explicit track takes priority over playing
				// from the first track. As in refreshPlaylistView, it plays only when the service
				// is stopped, or paused on a different list.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag drops; audioService keeps its reference until onDestroy clears it.
			serviceBound = false;
		}

	};

	/**
	 * Copies the service position to the seek bar and time text, then reposts itself after 1000 ms
	 * while the service plays, so the loop ends by itself after a pause or stop; updatePlayerUi
	 * starts it.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Full refresh of the controls. When the service plays this list, the bar is enabled, its max
	 * set to the duration, position and total time shown with -1 shown as 0:00, the title set only
	 * if missing or showing no-track, the progress loop started while playing, and a seek listener
	 * installed. Otherwise the bar is disabled, times zeroed, the title set to no-track, blinking
	 * stopped and rows redrawn.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int currentDuration = audioService.getDuration();
					seekBar.setMax(currentDuration);
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					currentDuration = audioService.getDuration();
					if (currentDuration != -1) {
						setTotalTimeText(TimeFormatter.format(currentDuration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only drags by the user seek, and only while this list is playing; the
						// time text follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String positionText = TimeFormatter.format(progress);
							setCurrentTimeText(positionText);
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
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private SeekBar seekBar;

	/**
	 * Order matters: the controls stub is inflated before buttons are looked up, and the
	 * RecyclerView and layout manager exist before any refreshPlaylistView. Autoplay is requested
	 * only on a fresh start: the AutoPlayTrack extra names a track, and autoPlayPending asks for
	 * track 0 unless the launch came from the notification.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio470854_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own id instead of taking one from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppDefaults.getAppNameId(this);
		}
		boolean savedShowingTrackInfo = false;
		if (savedInstanceState != null) {
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			infoLastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending metadata request also counts as showing track info, which gives the
			// playlist load below an age limit of 0.
			if (pendingItem != null) {
				savedShowingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoCategory = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// When the manager is idle, an expandable list is loaded from its saved file and a plain
		// list is built straight from the four resource arrays. When it is busy no new request is
		// made; only the expandable flag is set on a fresh start, and the spinner resumes if it is
		// expanding.
		if (!Audio470854_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio470854_track_types, R.array.Audio470854_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist((showingTrackInfo || savedShowingTrackInfo ? 0L : 86400000L));
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio470854/playlist_898883_657132_470854";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio470854_track_files, R.array.Audio470854_track_titles, R.array.Audio470854_track_descriptions, R.array.Audio470854_track_types);
				resourceBuilder.loadMode = LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = Audio470854.this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio470854_track_types, R.array.Audio470854_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio470854_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdView);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 derives the icon colours from the toolbar theme until onToolbarSwatchReady supplies
		// one.
		applyToolbarTheme(-1);
	}

	/**
	 * Share is forced into the toolbar when enabled. The refresh item exists only when needRefresh
	 * is set, and a spinner requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the stored modes; repeat starts from the off entry and
	 * switches for ONE_TRACK or ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu = null;
		MenuItem subMenuItem = null;
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				subMenuItem = null;
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				subMenuItem = null;
				int selectedMenuId = R.id.repeat_mode_off;
				RepeatMode selectedMode = getRepeatMode();
				switch (selectedMode) {
					case ONE_TRACK: {
						selectedMenuId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						selectedMenuId = R.id.repeat_mode_all;
						break;
					}
					default: {
						// Do nothing
					}
				}
				subMenuItem = subMenu.findItem(selectedMenuId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share prefers the service's now-playing text plus a remote item's uri, then the playlist's
	 * current item, then the app-name line. Shuffle entries leave used false, so the superclass
	 * also sees them; repeat entries need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean used = false;
		switch(item.getItemId()) {
			case R.id.share: {
				String sharedText = "";
				
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						sharedText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (sharedText.length() > 0) {
							sharedText += " ";
						}
						// For example now-playing text "Song" on a remote item gives the
						// listening-to line for "Song", a space, then the uri.
						sharedText += audioItem.uri;
					}
				} else if (playlist != null) {
					int playingTrack = playlist.getCurrentIndex();
					if (playingTrack != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						sharedText = buildNowPlayingText(audioItem);
					}
				}
				if (sharedText.length() == 0) {
					sharedText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(sendIntent);
				used = true;
				break;
			}
			// Saving the scroll position first lets refreshPlaylistView restore it when the
			// rebuilt list arrives.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				used = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio470854.this, audioService.getClass());
					startService(stopIntent);
				}
				used = true;
				break;
			}
			// This entry only shows a toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				used = true;
				break;
			}
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off: {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				if (item.getItemId() == R.id.shuffle_mode_on) {
					shuffleMode = ShuffleMode.SHUFFLE;
				}
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.OFF;
					if (item.getItemId() == R.id.repeat_mode_single) {
						repeatMode = RepeatMode.ONE_TRACK;
					} else if (item.getItemId() == R.id.repeat_mode_all) {
						repeatMode = RepeatMode.ALL_TRACKS;
					}
					setRepeatMode(repeatMode, null);
					used = true;
				}
				break;
			}
		}
		if (!used) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Play hands the list to the service and plays its current index, or 0 without a list.
	 * Previous and next go to the service only while it plays this list; otherwise they just move
	 * this list's selection and redraw the rows.
	 */
	@Override
	public void onClick(final View v) {
		Intent playIntent = null;
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				playIntent = new Intent(audioService.getPlayAction(), null, Audio470854.this, audioService.getClass());
				int currentTrack = 0;
				// An index of -1, as when nothing is selected, is sent unchanged.
				if (playlist != null) {
					currentTrack = playlist.getCurrentIndex();
				}
				playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", currentTrack);
				playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				playIntent = new Intent(audioService.getPauseAction(), null, Audio470854.this, audioService.getClass());
				startService(playIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				playIntent = new Intent(audioService.getStopAction(), null, Audio470854.this, audioService.getClass());
				startService(playIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				playIntent = new Intent(audioService.getPrevAction(), null, Audio470854.this, audioService.getClass());
				startService(playIntent);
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
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				playIntent = new Intent(audioService.getNextAction(), null, Audio470854.this, audioService.getClass());
				startService(playIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL, each with a toast
			// naming the new state.
			ShuffleMode shuffleMode = getShuffleMode();
			switch (shuffleMode) {
				case SEQUENTIAL: {
					// Toggle shuffle on
					shuffleMode = ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
					break;
				}
				default:
				case SHUFFLE: {
					// Toggle shuffle off
					shuffleMode = ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; two taps from OFF leave
			// ALL_TRACKS with the repeating-all toast.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					// Toggle mode to repeat the current track
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					// Toggle mode to repeat playlist
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					// Toggle repeat off
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Stores in activity-private preferences the first fully visible row (0 when none is), the
	 * player state name and the current track index; nothing is saved before the layout manager
	 * exists.
	 */
	private void savePlaylistState() {
		int index = 0;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Binds the audio service unless already bound or binding, so a second onStart before
	 * onServiceConnected does not bind twice. It also binds the cache service and registers the
	 * three receivers with LocalBroadcastManager, so only broadcasts sent inside this app arrive;
	 * onStop undoes each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent serviceIntent = null;
		playbackMode = PodcastPreferences.getPlayerType((Context) this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			serviceIntent = new Intent("com.bramemex.rhomairamamp3.audio.action.START", null, Audio470854.this, AudioService.class);
			serviceIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Taking bindService's return marks the cache bound at once, so onStop unbinds even
			// before the connection callback has run.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED");
			filter.addAction("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.bramemex.rhomairamamp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bramemex.rhomairamamp3.Audio470854.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Before the service connects this shows the no-track state; onServiceConnected refreshes
		// it again.
		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services whether connected or still binding, unregisters the
	 * receivers and drops cached view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio470854_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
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
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
		stopRefreshSpinner();
	}

	/**
	 * Saves scroll position and track state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		activityPaused = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * On return, an expandable list follows the manager's last stored status: EXPANDED triggers a
	 * rebuild, SAVED a load with a one-day age limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio470854_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels the pending metadata task and clears the pending item, the service reference and the
	 * blinker before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A swatch of -1 leaves the controls' background as it is; the icon colour goes to
	 * applyToolbarTheme, where -1 again means theme-derived.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int iconColor) {
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarTheme(iconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private int displayRotation = -1;

	/**
	 * Keys mirror those read in onCreate; the dialog's scroll offset is read from its scroll view
	 * so onPrepareDialog can restore it.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", infoLastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoCategory);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	int trackInfoScrollY;

	/**
	 * Replaced in onStart by the player type from the podcast preferences.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * The info view is kept in a field because onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset; OK and cancel both clear showingTrackInfo. Cancelling the progress
	 * dialog cancels its task and removes the dialog, so the next showDialog creates and prepares
	 * it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// With no task pending, cancelling leaves the fields and the dialog as
						// they are.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional section (artist, album, year, stream details, description) is shown with
		// its heading and divider only when its text is non-empty and hidden otherwise; an empty
		// title shows the no-title text.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(infoArtist);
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(infoAlbum);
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(infoYear);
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
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoCategory != null && infoCategory.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(infoCategory);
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied after layout by posting to the scroll
						// view, and only when there is a description.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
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
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams fetch stream metadata, assets are read through an asset file
			// descriptor, and other items are read by uri; the stream task reports back through
			// showTrackInfo, the tag tasks through TrackInfoLoadedCallback.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose uri equals infoLastBadHtml skips fetching and shows the
					// dialog with empty stream info at once.
					if (isDifferentFromLast(item.uri)) {
						this.pendingItem = item;
						MetadataTask2.ResultListener streamListener = new MetadataTask2.ResultListener() {
							@Override
							public void onResult(StreamInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String streamUrl, int code) {
								// On failure the listener helper is told, the pending state
								// cleared and the unable-to-get-info runnable posted to the main
								// thread.
								new TrackFetchListener(Audio470854.this, item).onError(streamUrl, code);
								pendingTask = null;
								pendingItem = null;
								handler.post(new UnableToGetTrackInfoTask(Audio470854.this));
							}
						};
						FetchMetadataTask fetchTask = new FetchMetadataTask(streamListener);
						pendingTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				this.pendingItem = item;
				DialogCallback fileListener = new TrackInfoLoadedCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask assetLoader = new AssetMetadataTask(fileListener);
					pendingTask = assetLoader;
					try {
						String trackUri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Joins a non-empty playlist folder and the item uri, so folder "music"
						// and uri "a.mp3" give "music/a.mp3"; without a folder the uri is used
						// alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
						assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						pendingTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									setTrackInfo(item, StreamInfo.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				FileMetadataTask fileTask = new FileMetadataTask(fileListener);
				pendingTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item the progress dialog is removed by a posted runnable, which runs
			// after this preparation has returned.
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

	/**
	 * Called from the stream metadata listener; clears the pending request, then on the main
	 * thread replaces the progress dialog with the info dialog, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLast(audioItem.uri);
				}
			});
		}
	}

	/**
	 * With real stream info the title gains the stream's song after a blank line, so "Radio" and
	 * "Song" give "Radio", two line breaks, then "Song", and the stream section lists status,
	 * listeners, peak, maximum and bitrate. StreamInfo.empty() is compared by reference; with it
	 * or null only title and description are set. Artist, album and year are cleared either way.
	 */
	private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
		String streamText;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			infoTitle = streamInfo.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : audioItem.title;
			streamText = new StringBuilder()
					.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
					.toString();
		} else {
			infoTitle = audioItem.title;
			streamText = "";
		}
		infoCategory = streamText;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = audioItem.description;
	}

	/**
	 * One Toast is reused, so a new message replaces the one showing instead of queuing behind it;
	 * null or empty messages are ignored.
	 */
	private void showToast(String errorMessage) {
		if (errorMessage != null && errorMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(errorMessage);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * False for null; otherwise true unless the uri equals infoLastBadHtml.
	 */
	private boolean isDifferentFromLast(String streamUri) {
		if (streamUri == null) {
			return false;
		}
		return (!streamUri.equals(infoLastBadHtml));
	}

	/**
	 * Builds the shared text, for example title "Song", artist "A" and year "1990" give "Song (A,
	 * 1990)"; remote items get their uri appended, and an item with no title uses its uri alone.
	 * An empty text is returned as is, not wrapped in the "listening to" line.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackTitle = "";
		String artistText = "";
		if (audioItem != null) {
			trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " ";
					artistText = "(";
					if (hasArtist) {
						artistText += artist;
						if (hasAlbum) {
							artistText += ", " + album;
						}
						if (hasYear) {
							artistText += ", " + year;
						}
					} else if (hasAlbum) {
						// Without an artist, album and year join the same way, so album "B" and
						// year "1990" give "(B, 1990)".
						artistText += album;
						if (hasYear) {
							artistText += ", " + year;
						}
					} else if (hasYear) {
						artistText += year;
					}
					trackTitle += artistText + ")";
				}
				if (audioItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
			} else {
				trackTitle = "";
				String trackUri = audioItem.uri;
				if (trackUri != null && trackUri.length() > 0) {
					trackTitle = audioItem.uri;
				}
			}
		}
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Background pass over the playlist's cache entries: a downloaded flag is cleared when caching
	 * is off or the file is gone; a DOWNLOADED status becomes the flag when the file exists, else
	 * NONE; QUEUED items restart when preloading is allowed; stale PLAYING or STREAMING marks
	 * become STOPPED; the current track gets STREAMING, PLAYING or PAUSED. The activity field must
	 * be set before execute, and any change makes onPostExecute redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio470854 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean needRefresh = false;
			final AudioCacheService cacheService = activity.cacheService;
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			if (playlist == null || cacheService == null) {
				return new Boolean(needRefresh);
			}
			boolean cacheEnabled = NetworkUtils.isCacheEnabled();
			boolean preloadEnabled = NetworkUtils.isDownloadAllowed();
			if (audioService != null) {
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				AudioItem audioItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
				final int numTracks = playlist.size();
				for (int i = 0; i < numTracks; i++) {
					// Checked per track, so the cancel in onStop ends the pass between tracks.
					if (isCancelled()) {
						break;
					}
					final AudioItem item = playlist.getItem(i);
					if (item != null) {
						final String trackUri = item.uri;
						// item.matches picks the row of the service's current item; when another
						// list plays, the empty item is compared instead, so no row is current.
						boolean isSelected = item.matches(audioItem);
						CacheItem cacheItem = null;
						if (cacheService.hasEntry(trackUri)) {
							cacheItem = cacheService.getCacheItem(trackUri);
							if (cacheItem.downloaded) {
								if (!cacheEnabled || cacheService == null
										|| cacheItem.fileName == null
										|| cacheItem.fileName.length() == 0
										|| !new File(cacheService.getCachePath(cacheItem.fileName)).exists()) {
									needRefresh = true;
									cacheService.setDownloadedFlag(trackUri, false);
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (cacheEnabled && cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(cacheService.getCachePath(cacheItem.fileName)).exists()) {
									cacheService.setDownloadedFlag(trackUri, true);
								} else {
									cacheService.setItemStatus(trackUri, CacheItem.CacheStatus.NONE);
								}
								needRefresh = true;
							}
							final CacheItem.CacheStatus cacheState = cacheItem.status;
							if (preloadEnabled && cacheState == CacheItem.CacheStatus.QUEUED) {
								if (!item.isCacheable() || item.type.isLiveStream()) {
								} else {
									cacheService.downloadFile(item.uri);
								}
							} else if (cacheState == CacheItem.CacheStatus.PLAYING ||
									cacheState == CacheItem.CacheStatus.STREAMING) {
								// A row marked as playing or streaming that is not the current
								// track of this list is reset to STOPPED.
								if (!isPlaying || !isSelected) {
									cacheService.setItemStatus(trackUri, CacheItem.CacheStatus.STOPPED);
									needRefresh = true;
								}
							}
						}
						if (isPlaying && isSelected) {
							CacheItem.CacheStatus trackState = null;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									trackState = CacheItem.CacheStatus.STREAMING;
								} else {
									trackState = CacheItem.CacheStatus.PLAYING;
								}
								cacheService.setItemStatus(trackUri, trackState);
								needRefresh = true;
							} else if (audioService.isPaused()) {
								// The track is paused
								cacheService.setItemStatus(trackUri, CacheItem.CacheStatus.PAUSED);
								needRefresh = true;
							}
						}
					}
				}
			} else {
				// Without a service only the file checks run; playback marks are left untouched.
				final int numTracks = playlist.size();
				for (int i = 0; i < numTracks; i++) {
					if (isCancelled()) {
						break;
					}
					final AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}
					final String trackUri = item.uri;
					if (!cacheService.hasEntry(trackUri)) {
						continue;
					}
					final CacheItem cacheItem = cacheService.getCacheItem(trackUri);
					if (cacheItem.downloaded) {
						if (!cacheEnabled || cacheService == null
								|| cacheItem.fileName == null
								|| cacheItem.fileName.length() == 0
								|| !new File(cacheService.getCachePath(cacheItem.fileName)).exists()) {
							needRefresh = true;
							cacheService.setDownloadedFlag(trackUri, false);
						}
					} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
						if (cacheEnabled
								&& cacheService != null
								&& cacheItem.fileName != null
								&& cacheItem.fileName.length() > 0
								&& new File(cacheService.getCachePath(cacheItem.fileName)).exists()) {
							cacheService.setDownloadedFlag(trackUri, true);
						} else {
							cacheService.setItemStatus(trackUri, CacheItem.CacheStatus.NONE);
						}
						needRefresh = true;
					}
				}
			}
			return new Boolean(needRefresh);
		}

		/**
		 * Runs on the main thread, redrawing only when something changed and the list view still
		 * exists.
		 */
		@Override
		protected void onPostExecute(final Boolean needRefresh) {
			if (!isCancelled() && needRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
