/*
 * Drives a music player screen: it lists a playlist in a RecyclerView, turns play, pause, stop,
 * skip and seek requests into start-service intents for a bound AudioService, and updates its
 * controls from that service's local broadcasts. The playlist is either built here from array
 * resources or, when Playlist.isExpandable says so, loaded and expanded by
 * Audio470010_PlaylistManager, whose broadcasts then replace the playlist field. A second bound
 * AudioCacheService handles downloads, and CacheUpdateTask checks its per-track flags against
 * files on disk each time it connects. Per-track context menus offer ringtone, notification and
 * alarm sounds behind settings and storage permission steps, sharing, cache actions, and a track
 * info dialog filled by background metadata tasks. onStart binds both services and registers the
 * receivers and onStop undoes all of it, so the service references and cached views are valid only
 * between those two calls.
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

public class Audio470010 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackContextMenuListener {

  private static boolean firstRun = true;
  /**
   * The permission request codes have the same values as the matching CONTEXT_MENU_SET_* group ids
   * (1, 2 and 3). setRingtoneWithPermission passes the menu group id straight to
   * requestPermissions, and onRequestPermissionsResult then matches it against these constants.
   */
  private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_SET_ALARM = 3;
  /**
   * Request code for the system write-settings screen. When that screen returns with this code,
   * onActivityResult resumes the pending ringtone action.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_PROGRESS = 3;
  /**
   * Context menu group ids. Each menu item's id is the track position, so onContextItemSelected
   * switches on the group and reads the track from the item id.
   */
  private static final int CONTEXT_MENU_SET_RINGTONE = 1;
  private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_SET_ALARM = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_PLAY_CACHED = 11;
  private static final int CONTEXT_MENU_CACHE = 12;
  private static final int CONTEXT_MENU_CANCEL_CACHE = 13;
  private static final int CONTEXT_MENU_PLAY = 14;
  private static final int CONTEXT_MENU_PLAY_PLAYLIST = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_RESET_POSITION = 18;
  private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

  /**
   * Static, so every instance shares it. isParentReachable asks it about the key "material".
   */
  private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
  private int toolbarColor;
  private String mStatusText;
  /**
   * Set in onServiceConnected and cleared in onDestroy. Handlers test it for null because clicks
   * and broadcasts can arrive before the connection does.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * Takes bindService's return value in onStart and is set again when the connection arrives.
   * onStop unbinds only while it is true.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Created once per cache connection and cancelled in onStop.
   */
  private CacheUpdateTask cacheTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackTitleInfo;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Track whose info dialog is being prepared. It is set by the context menu choice and cleared by
   * showTrackInfo or a cancel, and it is saved across recreation as GettingTrackInfo.
   */
  AudioItem pendingTrack;
  /**
   * Metadata task currently running for pendingTrack. It is kept so that the progress dialog's
   * cancel and onDestroy can stop it.
   */
  MetadataTask pendingLoader;
  /**
   * Uri of the last live stream whose metadata lookup failed with status -1 or -3. isNewBadHtml
   * compares against it so that the same stream is not fetched again.
   */
  volatile String lastBadHtml;
  /**
   * True when the track list comes from the playlist manager rather than straight from resources.
   * It decides loading in onCreate, reloading in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Request to start the first track once both the playlist and the service are ready. Whichever
   * of onServiceConnected and refreshPlaylistView sees both first consumes it.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Remembers a spinner request made while refreshItem is still null; onCreateOptionsMenu shows
   * the spinner once the menu exists.
   */
  private boolean progressVisible;
  /**
   * Whether the options menu keeps its refresh item; when false, onCreateOptionsMenu removes it.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog is up. It is saved and restored so the dialog's scroll
   * position can survive recreation.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheListener progressHolder;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int appNameId = -1;
  /**
   * Ringtone action and track position waiting on a permission step; -1 in both means nothing is
   * pending.
   */
  private int pendingPermissionCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Replaced by applyToolbarColor during onCreate and again when the toolbar swatch arrives.
   */
  private int defaultColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;
  private boolean serviceBound = false;
  /**
   * Set when a bind to AudioService has been requested. It stays set after the connection arrives
   * and is cleared only in onStop, which keeps onStart from binding twice.
   */
  private boolean bindingPending = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Phase of the blinking elapsed-time view; it flips on every blinker tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created together with the activity, so runnables posted to it run on the activity's thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It
   * takes priority over autoPlayPending and is reset to -1 once used.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The value read from the binder may be null, so every call below tests audioService first.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // The controls are refreshed first, so the paused blink below starts from an up-to-date
      // display.
      updatePlayerUi();
      if (audioService != null && isPlayingCurrentPlaylist() && audioService
          .getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      // Reconciles the two playlists. If the service already holds a non-empty playlist that
      // isSameAs this one, the activity adopts the service's object so both share one index. If
      // the service holds no playlist or an empty one, it is handed ours. A different non-empty
      // playlist is left in the service untouched.
      if (playlist != null && audioService != null) {
        Playlist apl = audioService.getPlaylist();
        if (apl != null && apl.size() != 0) {
          if (playlist.isSameAs(apl)) {
            playlist = apl;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(apl);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }

        // Auto play may only take over a stopped service, or one paused on another playlist. For
        // example, a service paused on this same playlist gives false, so the user's paused track
        // is kept, and the pending flags are still cleared below.
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
            && !playlist.isSameAs(audioService.getPlaylist()));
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

      // make sure the indicators match the current shuffle/repeat mode...
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The cache service is given its data file names before CacheUpdateTask starts, because the
      // task reads cache entries straight away.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.requestMergeAndDelete("Audio470010_cache.dat");
      cacheTask = new CacheUpdateTask();
      // The task reads cacheService, playlist and audioService through this field, so the field
      // must be set before execute.
      cacheTask.activity = Audio470010.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // progressHolder is dropped along with the connection; cacheService keeps its reference
      // until onStop nulls it.
      cacheBound = false;
      progressHolder = null;
    }
  };

  /**
   * Toggles the elapsed time view to make it blink while paused.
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

  /**
   * Updates the seek bar and elapsed time once a second while playing.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (null != audioService) {
        if (seekBar != null) {
          // getCurrentPosition returns -1 when there is no position, and the time then shows 0:00.
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          // Reschedules itself every 1000 ms only while the service is playing, so pausing or
          // stopping ends the loop. updatePlayerUi starts it again.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private static String getEventName() {
    // Yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * TrackClickListener callback.
   */
  @Override
  public void onTrackClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * TrackContextMenuListener callback.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // The header title and the track info entry need a real item. The sound and share entries are
    // added even when the position holds no item.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry needs a phone. isPhoneAvailable also returns true when no
      // TelephonyManager is found.
      if (ringtoneEnabled && isPhoneAvailable()) {
        menu.add(CONTEXT_MENU_SET_RINGTONE, position, Menu.NONE,
            R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, Menu.NONE,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(CONTEXT_MENU_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE,
            R.string.audio_context_menu_share);
      }

      // Download entries appear only for cacheable items that are not live streams. The
      // PLAY_CACHED and CACHE handlers repeat the same test.
      if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
        menu.add(CONTEXT_MENU_PLAY_CACHED, position, Menu.NONE,
            R.string.audio_context_menu_download_and_play);
        menu.add(CONTEXT_MENU_CACHE, position, Menu.NONE, R.string.audio_context_menu_download);
        menu.add(CONTEXT_MENU_CANCEL_CACHE, position, Menu.NONE,
            R.string.audio_context_menu_cancel_download);
        menu.add(CONTEXT_MENU_DELETE_FROM_CACHE, position, Menu.NONE,
            R.string.audio_context_menu_delete_download);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio470010_activity_title);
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
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Handles the return from the write-settings screen. If the permission is now granted, the
    // pending ringtone action resumes, and setRingtoneWithPermission may then ask for storage
    // permission as well. If it is still denied, the pending values are dropped.
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
            setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
          }
        } else {
          pendingPermissionCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();

      // Plays the playlist's current index from the start after handing the service this playlist.
      // With no playlist, the index defaults to 0.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent i =
              new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          i.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          i.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
          startService(i);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent i =
              new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());
          startService(i);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent i =
              new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
          startService(i);
        }
      } else if (id == R.id.prev) {
        // While the service plays this playlist, the service moves the track itself. Otherwise
        // only the local selection moves, and the list is redrawn to show it.
        if (isPlayingCurrentPlaylist()) {
          Intent i =
              new Intent(audioService.getPrevAction(), null, this,
                  audioService.getClass());
          startService(i);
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
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent i =
              new Intent(audioService.getNextAction(), null, this,
                  audioService.getClass());
          startService(i);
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
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE. setShuffleMode saves the choice and shows it in
        // a toast.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming the
        // new mode.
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
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track position set in onCreateTrackContextMenu. NO_POSITION hands the
    // choice to the superclass.
    int position = item.getItemId();
    if (position == RecyclerView.NO_POSITION) {
      return super.onContextItemSelected(item);
    }
    // Any known group that ends in break still returns true at the bottom, so only unknown groups
    // reach the superclass.
    switch (item.getGroupId()) {
      case CONTEXT_MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem muItem = playlist.getItem(position);
          if (muItem != null) {
            muItem.type.isLiveStream();
            // onPrepareDialog reads pendingTrack for DIALOG_TRACK_PROGRESS and starts the metadata
            // lookup from it.
            pendingTrack = muItem;
            showDialog(DIALOG_TRACK_PROGRESS);
          }
        }
        break;
      case CONTEXT_MENU_SET_RINGTONE:
        if (ringtoneEnabled) {
          // On Android M and later, write-settings approval must come first.
          // requestWriteSettingsPermission sends the user to system settings, and onActivityResult
          // continues from there.
          if (canWriteSettings()) {
            setRingtoneWithPermission(CONTEXT_MENU_SET_RINGTONE, position);
          } else {
            requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
          }
          return true;
        }
        break;
      case CONTEXT_MENU_SET_NOTIFICATION:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(CONTEXT_MENU_SET_NOTIFICATION, position);
          } else {
            requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, position);
          }
          return true;
        }
        break;
      case CONTEXT_MENU_SET_ALARM:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(CONTEXT_MENU_SET_ALARM, position);
          } else {
            requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM, position);
          }
          return true;
        }
        break;
      case CONTEXT_MENU_SHARE:
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem muItem = playlist.getItem(position);
            if (muItem != null) {
              // When the now-playing text is empty, the app's name is used instead, inside the
              // listening_to format.
              String shareText = getNowPlayingText(muItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    AppDefaults.getAppName(this, appNameId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
            return true;
          }
        }
        break;
      case CONTEXT_MENU_PLAY_CACHED:
        if (playlist != null) {
          AudioItem muItem = playlist.getItem(position);
          if (muItem != null && muItem.isCacheable() && !muItem.type.isLiveStream()) {
            // Builds the intent AudioService receives once the download finishes. It plays this
            // position with player type 0, names the playlist and its manager, and carries a
            // PendingIntent that reloads the playlist JSON.
            int requestId = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = muItem.title;
            Intent intent = new Intent("com.bramemex.rhomairamamp3.audio.action.PLAY", null, this,
                AudioService.class);
            intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", position);
            intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_MANAGER_PREFIX",
                Audio470010_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              intent.putExtra("com.bramemex.rhomairamamp3.extra.TITLE", title);
            }
            Intent loadIntent =
                Audio470010_PlaylistManager.createLoadIntent(this, "Audio470010_playlist.json");
            intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            // Wraps the play intent so it can be handed to the cache service. Each PendingIntent
            // here takes its request code from IdGenerator.next().
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, intent, 0);

            // Uses the bound cache service when there is one. Otherwise it starts the service with
            // a DOWNLOAD intent carrying the same uri and autoplay request.
            if (autoPlayIntent != null) {
              if (cacheService != null) {
                cacheService.startDownload(muItem.uri, false, true, autoPlayIntent);
              } else {
                Intent i = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", muItem.uri);
                i.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", true);
                i.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(i);
              }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            // A null PendingIntent is reported to the user, yet the choice still counts as
            // handled.
            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      case CONTEXT_MENU_CACHE:
        if (playlist != null) {
          AudioItem muItem = playlist.getItem(position);
          if (muItem != null && muItem.isCacheable() && !muItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.downloadFile(muItem.uri);
              return true;
            }
            // Without a connection, a DOWNLOAD intent asking for no autoplay starts the cache
            // service instead.
            Intent i = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            i.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", muItem.uri);
            i.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);
            startService(i);
            return true;
          }
        }
        break;
      case CONTEXT_MENU_CANCEL_CACHE:
        // Cancelling needs the bound service; there is no intent fallback for it.
        if (playlist != null && cacheService != null) {
          AudioItem muItem = playlist.getItem(position);
          if (muItem != null) {
            cacheService.cancelDownload(muItem.uri);
            return true;
          }
        }
        break;
      case CONTEXT_MENU_PLAY:
      case CONTEXT_MENU_PLAY_PLAYLIST:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case CONTEXT_MENU_PAUSE:
        // Pause and stop act only when the service plays this playlist and the chosen row is its
        // current track. Otherwise nothing is sent.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent i = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(i);
          return true;
        }
        break;
      case CONTEXT_MENU_STOP:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent i = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(i);
          return true;
        }
        break;
      case CONTEXT_MENU_RESET_POSITION:
        // Rewinds the track's saved position. For the current track of the playing playlist, the
        // player also seeks to 0. Any other track only has its cache progress cleared, which needs
        // the cache service.
        if (audioService != null && playlist != null) {
          boolean notify = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(position), 0);
            }
            notify = true;
          } else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(position), 0);
            notify = true;
          }
          if (notify) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case CONTEXT_MENU_DELETE_FROM_CACHE:
        if (playlist != null) {
          AudioItem muItem = playlist.getItem(position);
          if (muItem != null) {
            if (cacheService != null) {
              cacheService.deleteCached(muItem.uri);
              return true;
            }
            // Without a connection, deletion is requested through a DELETE intent carrying the
            // item's uri.
            Intent i = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            i.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", muItem.uri);
            startService(i);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // This one LocalBroadcastManager is used both to register the receivers in onStart and to
    // unregister them in onStop.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio470010_activity_title);

    // The controls layout is inflated into the stub; if inflate returns null, the stub is hidden.
    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.music_controls);
      controls.setInflatedId(View.NO_ID);
      if (controls.inflate() == null) {
        controls.setVisibility(View.GONE);
      }
    }

    // Buttons are looked up only when not already cached. Every control that is found sends its
    // clicks to onClick.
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
    ImageButton button = (ImageButton) findViewById(R.id.prev);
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

    // recycler must exist in audio_main, since it is used from here on without a null check.
    recycler = (RecyclerView) findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppDefaults.getAppNameId(this);
    }

    boolean showingInfo = false;

    // Restores dialog and status state written by onSaveInstanceState. A saved pendingTrack means
    // a track info lookup was under way.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        showingInfo = true;
      }

      trackTitleInfo = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      mStatusText = savedInstanceState.getString("StatusText");
      if (mStatusText != null) {
        setTrackTitle(mStatusText);
      }

      progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack and automatic start apply only to a fresh launch. Recreation, or opening
      // from the notification, never auto plays.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = savedInstanceState == null && !fromNotification;

    // When the manager is not already loading or expanding, this picks the playlist source. An
    // expandable playlist is loaded from its saved JSON; any other playlist is built here from
    // resources straight away.
    if (!Audio470010_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio470010_track_types,
              R.array.Audio470010_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // The max age is 86,400,000 ms, which is 24 × 60 × 60 × 1000, or one day. When an info
        // dialog is in progress or showing, 0 is passed instead.
        long ttl = 86400000;
        if (showingTrackInfo || showingInfo) {
          ttl = 0;
        }
        loadPlaylist(ttl);
      } else {
        // Build the playlist before building the recycler view.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio470010/playlist_898883_657132_470010";

        // The files, titles, descriptions and types arrays are combined into tracks. The modes
        // come from saved preferences, and the id is this class's name, the same id expandPlaylist
        // uses.
        Playlist.PlaylistBuilder filled = builder.fromResources(this, R.array.Audio470010_track_files,
            R.array.Audio470010_track_titles, R.array.Audio470010_track_descriptions,
            R.array.Audio470010_track_types);
        filled.loadMode = Playlist.LoadMode.AUTOMATIC;
        filled.shuffleMode = getShuffleMode();
        filled.repeatMode = getRepeatMode();
        filled.id = getClass().getName();
        this.playlist = filled.build();

        refreshPlaylistView();
      }
    } else {
      // A manager job is already running. On a fresh start, this recomputes whether the refresh
      // item is needed and shows the spinner if the manager is expanding; the manager's broadcast
      // will deliver the playlist.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio470010_track_types,
                R.array.Audio470010_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio470010_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, layout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 tells applyToolbarColor to take colours from the toolbar theme until onToolbarSwatchReady
    // supplies a complement.
    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs: each is created on its first showDialog and reused until removeDialog
    // discards it.
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach its
        // fields.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
      case DIALOG_TRACK_PROGRESS:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling stops the lookup and removes the dialog, so the next showDialog builds it
        // afresh. With no loader running, nothing is cleared.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingLoader != null) {
              pendingLoader.cancel(true);
              pendingLoader = null;
              pendingTrack = null;
              removeDialog(DIALOG_TRACK_PROGRESS);
            }
          }
        });
        return progress;
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is forced into the toolbar with its icon, or removed from the menu when
    // sharing is off.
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

    // refreshItem is captured here for showRefreshProgress. A spinner requested earlier is applied
    // now that the item exists.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressVisible) {
        showRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, layout);
  }

  @Override
  protected void onDestroy() {
    // Cancels a running metadata lookup and drops the pending track before the service reference
    // and blinker are released.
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
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    if (itemId == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    } else if (itemId == R.id.share) {
      String title = "";
      // Share text is chosen in order: the service's now-playing text when it is real, plus the
      // uri of a remote current item; then the playlist's current track; then the app name. For
      // example, text "Song" with a remote item gives listening_to("Song"), a space, and the uri.
      if (audioService != null && audioService.hasTrack()) {
        String text = audioService.getNowPlayingText();
        if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
          title = getString(R.string.listening_to, text);
        }
        // Is there a current url displayed?
        AudioItem item2 = audioService.getCurrentItem();
        if (item2 != null && item2.isRemote()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + item2.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        title = getNowPlayingText(playlist.getCurrentItem());
      }
      if (title.length() == 0) {
        title = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, title);
      startActivity(intent);
      handled = true;
    } else if (itemId == R.id.stop) {
      if (audioService != null) {
        Intent i =
            new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
        startService(i);
      }
      handled = true;
    } else if (itemId == R.id.shuffle_mode_off) {
      // Shuffle and repeat changes made from the menu pass null text, so no toast is shown.
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (itemId == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (itemId == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    } else if (itemId == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    } else if (itemId == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    } else if (itemId == R.id.refresh) {
      // Saves the list position before expanding, so the rebuilt list scrolls back to it.
      savePreferences();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      } else {
        return false;
      }
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // List position, player state and current track are saved on every pause.
    savePreferences();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    View titleV;
    TextView textV;
    View lineV;

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Fills the info dialog only while showingTrackInfo is set and its view exists. Each field
        // row (heading, divider line and text) is shown when its value is non-empty and hidden
        // otherwise.
        if (!showingTrackInfo || trackInfoView == null) {
          return;
        }
        textV = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textV != null) {
          // A missing or empty title shows track_has_no_title.
          textV.setText(
              (trackTitleInfo != null && trackTitleInfo.length() > 0) ? trackTitleInfo
                  : getString(R.string.track_has_no_title));
        }
        titleV = trackInfoView.findViewById(R.id.artist_heading);
        lineV = trackInfoView.findViewById(R.id.artist_line);
        textV = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (titleV != null) {
            titleV.setVisibility(View.VISIBLE);
          }
          if (lineV != null) {
            lineV.setVisibility(View.VISIBLE);
          }
          if (textV != null) {
            textV.setText(trackArtist);
            textV.setVisibility(View.VISIBLE);
          }
        } else {
          if (titleV != null) {
            titleV.setVisibility(View.GONE);
          }
          if (lineV != null) {
            lineV.setVisibility(View.GONE);
          }
          if (textV != null) {
            textV.setVisibility(View.GONE);
          }
        }
        titleV = trackInfoView.findViewById(R.id.album_heading);
        lineV = trackInfoView.findViewById(R.id.album_line);
        textV = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (titleV != null) {
            titleV.setVisibility(View.VISIBLE);
          }
          if (lineV != null) {
            lineV.setVisibility(View.VISIBLE);
          }
          if (textV != null) {
            textV.setText(trackAlbum);
            textV.setVisibility(View.VISIBLE);
          }
        } else {
          if (titleV != null) {
            titleV.setVisibility(View.GONE);
          }
          if (lineV != null) {
            lineV.setVisibility(View.GONE);
          }
          if (textV != null) {
            textV.setVisibility(View.GONE);
          }
        }
        titleV = trackInfoView.findViewById(R.id.year_heading);
        lineV = trackInfoView.findViewById(R.id.year_line);
        textV = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (titleV != null) {
            titleV.setVisibility(View.VISIBLE);
          }
          if (lineV != null) {
            lineV.setVisibility(View.VISIBLE);
          }
          if (textV != null) {
            textV.setText(trackYear);
            textV.setVisibility(View.VISIBLE);
          }
        } else {
          if (titleV != null) {
            titleV.setVisibility(View.GONE);
          }
          if (lineV != null) {
            lineV.setVisibility(View.GONE);
          }
          if (textV != null) {
            textV.setVisibility(View.GONE);
          }
        }
        titleV = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineV = trackInfoView.findViewById(R.id.shoutcast_line);
        textV = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (titleV != null) {
            titleV.setVisibility(View.VISIBLE);
          }
          if (lineV != null) {
            lineV.setVisibility(View.VISIBLE);
          }
          if (textV != null) {
            textV.setText(trackShoutcast);
            textV.setVisibility(View.VISIBLE);
          }
        } else {
          if (titleV != null) {
            titleV.setVisibility(View.GONE);
          }
          if (lineV != null) {
            lineV.setVisibility(View.GONE);
          }
          if (textV != null) {
            textV.setVisibility(View.GONE);
          }
        }
        titleV = trackInfoView.findViewById(R.id.description_heading);
        lineV = trackInfoView.findViewById(R.id.description_line);
        textV = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (titleV != null) {
            titleV.setVisibility(View.VISIBLE);
          }
          if (lineV != null) {
            lineV.setVisibility(View.VISIBLE);
          }
          if (textV != null) {
            textV.setText(trackDescription);
            textV.setVisibility(View.VISIBLE);
            // set scrollPosition...
            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so that it runs after the dialog has laid out its text.
              // trackInfoScrollY is 0 for a new dialog, or the saved offset after recreation.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (titleV != null) {
            titleV.setVisibility(View.GONE);
          }
          if (lineV != null) {
            lineV.setVisibility(View.GONE);
          }
          if (textV != null) {
            textV.setVisibility(View.GONE);
          }
        }
        break;
      case DIALOG_TRACK_PROGRESS:
        // Starts one of three lookups for the pending track. Each ends in showTrackInfo, which
        // replaces this progress dialog with the info dialog.
        final AudioItem muItem = this.pendingTrack;
        if (muItem != null) {
          if (muItem.type.isLiveStream()) {
            // For live streams, a uri that last failed with -1 or -3 skips the network fetch. For
            // example, if stream X fails with -1, lastBadHtml becomes X, and the next info request
            // for X shows empty stream info at once. A -2 failure leaves X to be fetched again.
            if (isNewBadHtml(muItem.uri)) {
              // start the metadata lookup task...
              pendingTrack = muItem;
              MetadataTask2.ResultListener listener = new MetadataTask2.ResultListener() {
                @Override
                public void onError(String streamUrl, int statusCode) {
                  // A page that is not a status line (-1) or an HTTP error (-3) is not fetched
                  // again; a network failure (-2) is.
                  if (statusCode == -1 || statusCode == -3) {
                    lastBadHtml = streamUrl;
                  }
                  showTrackInfo(muItem, StreamInfo.empty(), null);
                }

                @Override
                public void onResult(StreamInfo metadata) {
                  showTrackInfo(muItem, metadata, null);
                }
              };
              FetchMetadataTask metadataTask = new FetchMetadataTask(listener);
              pendingLoader = metadataTask;
              metadataTask.execute(new String[]{muItem.uri});
            } else {
              showTrackInfo(muItem, StreamInfo.empty(), null);
            }
          } else {
            pendingTrack = muItem;
            DialogCallback listener = new DialogCallback() {
              @Override
              public void onTrackInfo(TrackInfo tags) {
                showTrackInfo(muItem, StreamInfo.empty(), tags);
              }
            };
            // Asset tracks open their descriptor inside the playlist folder. For example, folder
            // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder uses the uri
            // alone.
            if (muItem.isAsset()) {
              // load the file description from the asset
              AssetMetadataTask assetLoader = new AssetMetadataTask(listener);
              pendingLoader = assetLoader;
              try {
                String path = muItem.uri;
                String folderName = playlist != null ? playlist.folder : null;
                if (folderName != null && !"".equals(folderName)) {
                  path = folderName + "/" + path;
                }
                assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                e.printStackTrace();
                pendingLoader = null;
                pendingTrack = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(muItem, StreamInfo.empty(), null);
                    }
                  });
                }
              }
            } else {
              // maybe an id3 tag...
              FileMetadataTask fileTask = new FileMetadataTask(listener);
              // Any other track goes to FileMetadataTask with its uri.
              pendingLoader = fileTask;
              fileTask.execute(new String[]{muItem.uri});
            }
          }
        } else {
          // With no pending track, for instance after the lookup was cancelled, the progress
          // dialog is removed through the handler instead of being shown.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_TRACK_PROGRESS);
              }
            });
          }
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item;
    MenuItem menuItem;
    // Checks the submenu entry for the current shuffle mode: the off entry for SEQUENTIAL and the
    // on entry otherwise.
    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        menuItem =
            sub.findItem(
                mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        int id = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        menuItem = sub.findItem(id);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_SET_RINGTONE:
        // Only the first result is read, since one permission is requested. An empty array means
        // the request was interrupted, and nothing runs.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PERMISSION_REQUEST_SET_NOTIFICATION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERMISSION_REQUEST_SET_ALARM:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending values are cleared whatever the result, including for codes passed to the
    // superclass.
    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // The playlist manager may have moved on while the activity was stopped. An EXPANDED status
    // runs the expansion again, and a SAVED status reloads the file with a one-day max age.
    if (playlistExpandable) {
      AdHelper.refresh();

      PlaylistStatus s = Audio470010_PlaylistManager.getStatus(this);
      if (s == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (s == PlaylistStatus.SAVED) {
        long ttl = 86400000;
        loadPlaylist(ttl);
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
    // Marks a configuration change in progress; onPause clears the mark again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the info dialog is up. Otherwise no offset is saved,
    // and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View titleV = trackInfoView.findViewById(R.id.scrollview);
      if (titleV != null) {
        trackInfoScrollY = titleV.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitleInfo);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressVisible);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", mStatusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    streamMode = PodcastPreferences.getPlayerType(this);

    // Binds only once: bindingPending blocks a second bind until onStop clears it. The bind intent
    // carries the START action and player type 0.
    if (!serviceBound && !bindingPending) {
      bindingPending = true;
      Intent i =
          new Intent("com.bramemex.rhomairamamp3.audio.action.START", null, this,
              AudioService.class);
      i.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
      bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // bindService's return value becomes cacheBound, so a failed bind is tried again on the next
      // start.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
          Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered with the local broadcast manager, and only when none is already
    // held, to match the unregistering in onStop.
    if (audioReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.bramemex.rhomairamamp3.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.bramemex.rhomairamamp3.Audio470010.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction(
          "com.bramemex.rhomairamamp3.Audio470010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction(
          "com.bramemex.rhomairamamp3.Audio470010.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
          "com.bramemex.rhomairamamp3.Audio470010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction(
          "com.bramemex.rhomairamamp3.Audio470010.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Shows the idle state until the service connects; onServiceConnected refreshes the controls
    // again.
    updatePlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is written back only when it came from the manager and no save or expansion is
    // already running.
    if (playlistExpandable && !Audio470010_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistToFile();
    }

    // Stops the background cache check so it doesn't outlive the connection it reads from.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // A bound or still pending connection is unbound. An unmatched unbindService throws.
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

    // Clears these references so that setTrackTitle and updatePlayerUi look the views up again
    // next time.
    trackTitleView = null;
    seekBar = null;

    // Hides the spinner and clears any pending spinner request.
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int complement) {
    // -1 means no swatch colour. The controls keep their background, but they still take the
    // complement colour.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(complement);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private boolean canWriteSettings() {
    // Before Android M the write-settings step does not exist, so it is treated as granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean isPhoneAvailable() {
    final TelephonyManager telMgr =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A device with no TelephonyManager service counts as a phone; only PHONE_TYPE_NONE rules one
    // out.
    return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void showRefreshProgress() {
    // Without a menu item yet, the request is remembered in progressVisible for
    // onCreateOptionsMenu.
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      progressVisible = false;
    } else {
      progressVisible = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    progressVisible = false;
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      // With shuffle off the icon is drawn in accentColor, and with shuffle on in defaultColor.
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
    if (icon != null) {
      // OFF uses accentColor. ONE_TRACK switches to the repeat-one icon, and both active modes end
      // up drawn in defaultColor.
      switch (repeatMode) {
        case OFF:
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          icon.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private boolean isNewBadHtml(String url) {
    // True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
    return url != null && !url.equals(lastBadHtml);
  }

  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      // A single Toast is created once and reused with new text, so quick mode changes update one
      // message instead of stacking separate toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  private void applyToolbarColor(int complement) {
    // defaultColor comes from the complement, or, when the complement is -1, from the toolbar
    // theme's text colour. accentColor is the theme's secondary text colour derived from
    // defaultColor, and it falls back to defaultColor when the theme attribute is missing.
    if (complement == -1) {
      int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (style != 0) {
        int c = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, style));
        defaultColor = c;
      }
    } else {
      defaultColor = complement;
    }
    accentColor = defaultColor;
    int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (style != 0) {
      int c = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, style), defaultColor);
      accentColor = c;
    }

    // The transport buttons, title and times use defaultColor, and the two mode indicators use
    // accentColor until the indicator update methods recolour them.
    ImageView button = (ImageView) findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(defaultColor);
    }
    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(defaultColor);
    }
    button = (ImageView) findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView total = (TextView) findViewById(R.id.time_total);
    if (total != null) {
      total.setTextColor(defaultColor);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
    // The mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
    // preference, which getRepeatMode reads first on every call.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
    // The local playlist is shuffled whenever SHUFFLE is chosen. The service's playlist is also
    // shuffled, but only when playlist is null or p.hasSameOrder(playlist) returns false.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist p = null;
    if (audioService != null) {
      p = audioService.getPlaylist();
    }
    if (p != null) {
      p.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !p.hasSameOrder(playlist)) {
          p.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        // Stored under PLAYLIST_MODE, the key that getShuffleMode reads.
        edit.putString("PLAYLIST_MODE", shuffleMode.name());
        edit.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    // The test used throughout this class: the service exists, a playlist is loaded, and isSameAs
    // says the two match.
    return audioService != null && playlist != null && playlist
        .isSameAs(audioService.getPlaylist());
  }

  private boolean cachedFileExists(String fileName) {
    AudioCacheService service = cacheService;
    // False without a bound cache, or with a null or empty name. Otherwise the file at the cache
    // path must exist.
    return service != null && fileName != null && fileName.length() > 0
        && new File(service.getCachePath(fileName)).exists();
  }

  private void syncPlaylist(Playlist p) {
    // When the service holds a playlist that isSameAs p but is not isEqualTo the playlist field,
    // this copies the service's position into p. Then p takes the service's state and is handed to
    // the service.
    if (audioService != null && p != null) {
      Playlist py = audioService.getPlaylist();
      if (py != null) {
        Playlist.checkConsistency();
        if (!py.isEqualTo((Object) playlist)) {
          // is the same playlist?
          if (!py.isSameAs(p)) {
            return;
          }
          // The service playlist's index is used only while it still points at the service's
          // current item. Otherwise that item is looked up in p, first by identity and then by
          // uri. For example, if the service's index 3 no longer holds the playing item and that
          // item's uri sits at index 5 of p, p's index becomes 5; an index that is not valid in p
          // is ignored.
          int serviceIndex = py.getCurrentIndex();
          if (serviceIndex == -1 || !AudioItem.areSame(py.getItem(serviceIndex),
              audioService.getCurrentItem())) {
            // is the same track?
            serviceIndex = -1;
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              serviceIndex = p.indexOf(item);
              if (serviceIndex == -1) {
                serviceIndex = p.indexOfUri(item.uri);
              }
            }
          }
          if (p.isValidIndex(serviceIndex)) {
            p.setCurrentIndex(serviceIndex);
          }
        }
        p.playerState = audioService.getState();
      }
      audioService.setPlaylist(p);
      audioService.startPosition = 0;
    }
  }

  private void updatePlayerUi() {
    // The seekbar is looked up on every call because onStop clears it; if it is missing, all
    // updates are skipped.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      // get current time and set the seekbar
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service's text replaces the title only when no title view is cached or the title
          // is unset or no_track, so an error message or a blanked title stays in place.
          if (trackTitleView == null || mStatusText == null || mStatusText
              .equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int dur = audioService.getDuration();
          if (dur != -1) {
            setTotalTime(TimeFormatter.format(dur));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Starts the once-a-second progressUpdater loop.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            // Only drags by the user seek, and only within this playlist; setProgress calls made
            // by the code are ignored here.
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(i);
              }
              setCurrentTime(TimeFormatter.format(i));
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
  }

  private void savePreferences() {
    if (layoutManager != null) {
      // Saves the first fully visible row (0 when there is none), the player state and the current
      // track index in the activity's own preferences. refreshPlaylistView later scrolls back to
      // listIndex.
      int x = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (x == RecyclerView.NO_POSITION) {
        x = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", x);
          if (playlist != null) {
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  private void setTrackTitle(String text) {
    // mStatusText keeps the text even when there is no view, for saving and for the comparisons
    // against no_track.
    mStatusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updatePlayPauseButtons(boolean ispPlaying) {
    // Pause is shown instead of play only when the caller reports playing and the service plays
    // this playlist.
    boolean showPause = ispPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Reads REPEAT_MODE and defaults to OFF; a stored name that is not a RepeatMode constant makes
    // valueOf throw. The playlist, service and OFF fallbacks apply only when no preferences object
    // is returned.
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.RepeatMode
          .valueOf(prefs.getString("REPEAT_MODE",
              Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          mode = audioService.getRepeatMode();
        } else {
          mode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Reads PLAYLIST_MODE and defaults to SEQUENTIAL, with the same fallback chain as
    // getRepeatMode when no preferences object is returned.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode
          .valueOf(prefs.getString("PLAYLIST_MODE",
              Playlist.ShuffleMode.SEQUENTIAL.name()));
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

  private SharedPreferences getPrefs() {
    // The modes live in this named preferences file, separate from the getPreferences store used
    // for list position.
    return getSharedPreferences("com.bramemex.rhomairamamp3.AudioActivity", MODE_PRIVATE);
  }

  private void playTrack(int position) {
    if (playlist != null) {
      // The adapter's item decides whether anything plays. With no adapter, no item at that
      // position, or no service, only the playlist index moves.
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    // Start playing...
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent i =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      i.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", position);
      startService(i);
      // Clearing trackTitleView makes updatePlayerUi refresh the title from the service.
      trackTitleView = null;
      // An unbound service is bound again with the same play intent, and the connection callback
      // then updates the controls.
      if (!serviceBound) {
        bindingPending = true;
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  private void setRingtoneWithPermission(int requestCode, final int position) {
    // The pending values are stored first, because both the rationale dialog and the system
    // request finish later in separate callbacks.
    pendingPermissionCode = requestCode;
    pendingTrackIndex = position;
    // Without storage write permission, this shows a rationale when the platform advises one and
    // otherwise requests the permission directly. Both paths pass the menu group id as the request
    // code, which equals the PERMISSION_REQUEST_* code that onRequestPermissionsResult handles.
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // We don't have permission to write to the external storage...
      if (ActivityCompat
          .shouldShowRequestPermissionRationale(this,
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat
                    .requestPermissions(Audio470010.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionCode);
                break;
              default:
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new
            DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
              }
            };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener,
            cancelListener);
      } else {
        // There is no permission.  Request it.
        ActivityCompat
            .requestPermissions(Audio470010.this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
      }
      return;
    }

    // We have the permission already; we can proceed.
    switch (requestCode) {
      // Maps group ids to RingtoneManager types; any other code does nothing.
      case CONTEXT_MENU_SET_RINGTONE:
        setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case CONTEXT_MENU_SET_NOTIFICATION:
        setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case CONTEXT_MENU_SET_ALARM:
        setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }

    // Reset the pending permission request vars.
    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingPermissionCode = requestCode;
    pendingTrackIndex = position;

    // OK opens the system write-settings page for this package, and the answer comes back in
    // onActivityResult with REQUEST_CODE_WRITE_SETTINGS. Cancel, any other button, or dismissing
    // the dialog clears the pending values.
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.bramemex.rhomairamamp3"));
            Audio470010.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            break;
          default:
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        listener, cancelListener);
  }

  private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and switches on which one was pressed.
    new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
  }

  private void setRingtoneFromItem(int position, int type) {
    // Check that external storage is mounted; then hand the item to the ringtone service.
    final String storageState = Environment.getExternalStorageState();
    // Every failure ends in a long toast: storage not mounted, no playlist, no item at the
    // position, a live stream, or a ringtone on a device without a phone.
    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            // can't set streaming items as ringtone!
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(
                R.string.unable_to_set_live_stream, typeName),
                Toast.LENGTH_LONG).show();
          } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            // The item, the playlist folder and the sound type go to SetRingtoneService.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      String typeName = getRingtoneTypeName(type);
      Toast.makeText(this, getString(
          R.string.unable_to_set_no_external_storage, typeName),
          Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int type) {
    String typeName;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      default:
        // Only the three RingtoneManager types are valid; any other type throws
        // IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  private void expandPlaylist() {
    // Start an intent to expand the playlist...
    Intent intent = new Intent(
        "com.bramemex.rhomairamamp3.Audio470010.PlaylistManager.action.EXPAND", null,
        getApplicationContext(),
        Audio470010_PlaylistManager.class);

    // The manager is given an empty playlist that carries the path, modes and id. The tracks come
    // from the resource array ids in the intent, and the result arrives as a PLAYLIST_EXPANDED or
    // ERROR broadcast.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio470010/playlist_898883_657132_470010";

    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio470010_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio470010_track_files);
    intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio470010_track_titles);
    intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio470010_track_descriptions);
    intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio470010_track_types);
    intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",
        "Audio470010_playlist.json");
    // Asks the manager to save its result under the same file name that loadPlaylist reads.
    intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // The spinner shows until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, hides it.
    showRefreshProgress();
  }

  private void loadPlaylist(long ttl) {
    // Start an intent to load the playlist...
    Intent intent = new Intent(
        "com.bramemex.rhomairamamp3.Audio470010.PlaylistManager.action.LOAD", null,
        this,
        Audio470010_PlaylistManager.class);
    intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",
        "Audio470010_playlist.json");
    // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
    // expandPlaylist.
    intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
    startService(intent);
  }

  private void refreshPlaylistView() {
    if (recycler == null) {
      return;
    }

    // The adapter is created once, with this activity as both click and context-menu listener;
    // later calls only swap its playlist.
    if (recycler.getAdapter() == null) {
      PlaylistAdapter adapter =
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470010);
      recycler.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Restores the row stored by savePreferences, or 0 when none was saved.
      int lastItemYPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(lastItemYPosition);
      }
    }

    // Applies the same auto-play rule as onServiceConnected; it runs here when the playlist
    // arrives after the service.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || (audioService.isPaused() &&
                !isSamePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || (audioService.isPaused() &&
                !isSamePlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  private void savePlaylistToFile() {
    // Start an intent to write out the playlist json to a file...
    Intent intent = new Intent(
        "com.bramemex.rhomairamamp3.Audio470010.PlaylistManager.action.SAVE", null,
        this,
        Audio470010_PlaylistManager.class);
    intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",
        "Audio470010_playlist.json");
    // The manager reads the playlist from its static slot, so the slot is set before the SAVE
    // request is sent.
    Audio470010_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void showTrackInfo(final AudioItem muItem, final StreamInfo muInfo,
      final TrackInfo tags) {
    // The loader and pending track are cleared at once. The dialog work is posted to handler, so
    // it runs on the activity's thread whichever thread reports the result.
    pendingLoader = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_PROGRESS);
          setTrackInfoFields(muItem, muInfo, tags);
          // A new info dialog starts scrolled to the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(muItem.uri);
        }
      });
    }
  }

  private void setTrackInfoFields(AudioItem muItem, StreamInfo muInfo, TrackInfo tags) {
    // Stream info counts only when it is not the StreamInfo.empty() sentinel. The title then joins
    // the item title and the current song with a blank line between them, and the status block
    // lists online state, listeners, peak, maximum and bitrate.
    if (muInfo != null && muInfo != StreamInfo.empty()) {
      String line = System.getProperty("line.separator");
      if (muInfo.getSongTitle().length() > 0) {
        trackTitleInfo = muItem.title + line + line + muInfo.getSongTitle();
      } else {
        trackTitleInfo = muItem.title;
      }
      trackShoutcast = getString(
          (muInfo.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline));
      trackShoutcast += line + getString(R.string.metadata_current_listeners,
          muInfo.currentListeners, muInfo.uniqueListeners);
      trackShoutcast += line + getString(R.string.metadata_peak_listeners, muInfo.peakListeners);
      trackShoutcast += line + getString(R.string.metadata_max_listeners, muInfo.maxListeners);
      trackShoutcast += line + getString(R.string.metadata_bitrate, muInfo.bitrate);
    } else {
      // A file's own title tag wins; without one the playlist title shows.
      trackTitleInfo = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title
          : muItem.title;
      trackShoutcast = "";
    }

    // The artist, album and year lines show a file's tags; a stream has none.
    trackArtist = tags != null ? tags.artist : "";
    trackAlbum = tags != null ? tags.album : "";
    trackYear = tags != null ? tags.year : "";
    // The description always comes from the playlist item.
    trackDescription = muItem.description;
  }

  /**
   * Builds "title (album, artist, year)" from whichever parts are non-empty. For example, "T (A,
   * Y)" with album and year only, "T (R)" with artist only, and plain "T" with none. Link items
   * get their url appended after a space. A non-empty result goes through the listening_to format;
   * with nothing to show, even for a null item, the result is empty.
   */
  private String getNowPlayingText(AudioItem item) {
    StringBuilder msg = new StringBuilder();
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        boolean hasAlbum = (item.album != null && item.album.length() > 0);
        boolean hasArtist = (item.artist != null && item.artist.length() > 0);
        boolean hasYear = (item.year != null && item.year.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          msg.append(item.title);
          msg.append(" (");

          if (hasAlbum) {
            msg.append(item.album);
            if (hasArtist) {
              msg.append(", ");
              msg.append(item.artist);
            }
            if (hasYear) {
              msg.append(", ");
              msg.append(item.year);
            }
          } else if (hasArtist) {
            msg.append(item.artist);
            if (hasYear) {
              msg.append(", ");
              msg.append(item.year);
            }
          } else if (hasYear) {
            msg.append(item.year);
          }
          msg.append(")");
        } else {
          msg.append(item.title);
        }
        if (item.isRemote()) {
          if (msg.length() > 0) {
            msg.append(" ");
          }
          msg.append(item.uri);
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        msg.append(item.uri);
      }
    }
    return msg.length() > 0 ? getString(R.string.listening_to, msg.toString()) : "";
  }

  /**
   * Checks each playlist track's AudioCacheService entry against the files on disk and against the
   * player, off the main thread, and redraws the list if any entry changed.
   */
  final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {

    Audio470010 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Boolean doInBackground(final Object... args) {

      boolean changed = false;
      // References are read once at the start of the run, and cancellation is checked between
      // tracks.
      final AudioCacheService cache = activity.cacheService;
      final Playlist playlist = activity.playlist;
      final AudioService player = activity.audioService;
      if (playlist != null && cache != null) {
        final boolean isStorageAvailable = NetworkUtils.isCacheEnabled();
        final boolean isPreloadEnabled = NetworkUtils.isDownloadAllowed();

        if (player != null) {
          // The current item is the service's only when the service plays this playlist. Otherwise
          // it is AudioItem.empty(), which the loop's matches test compares against.
          boolean isPlayingPlaylist =
              playlist.isSameAs(player.getPlaylist());
          AudioItem currentItem;
          if (isPlayingPlaylist) {
            currentItem = player.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }
          int n = playlist.size();
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.matches(currentItem);
              if (cache.hasEntry(url)) {
                CacheItem cacheItem = cache.getCacheItem(url);
                // A downloaded flag whose file is missing, or whose storage is unavailable, is
                // cleared. A DOWNLOADED status without the flag gets the flag when the file
                // exists, and is reset to NONE when it does not.
                if (cacheItem.downloaded) {
                  // Make sure it still exists on disk.
                  if (!(isStorageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                    cache.setDownloadedFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  // Make sure it still exists on disk.
                  if (isStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    cache.setDownloadedFlag(url, true);
                  } else {
                    cache.setItemStatus(url, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheStatus state = cacheItem.status;
                // QUEUED items start downloading again when preloading is allowed. A PLAYING or
                // STREAMING status left on any track other than the player's current one becomes
                // STOPPED.
                if (isPreloadEnabled && state == CacheItem.CacheStatus.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    // Restart preloading.
                    cache.downloadFile(item.uri);
                  }
                } else if ((state == CacheItem.CacheStatus.PLAYING
                    || state == CacheItem.CacheStatus.STREAMING)
                    && (!isPlayingPlaylist || !isCurrentItem)) {
                  // Reset stale state flags...
                  cache.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // Fix the UI.
              if (isPlayingPlaylist && isCurrentItem) {
                CacheItem.CacheStatus newState;
                if (player.isPlaying()) {
                  if (player.isStreaming()) {
                    newState = CacheItem.CacheStatus.STREAMING;
                  } else {
                    newState = CacheItem.CacheStatus.PLAYING;
                  }
                } else if (player.isPaused()) {
                  newState = CacheItem.CacheStatus.PAUSED;
                } else {
                  continue;
                }
                cache.setItemStatus(url, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a player, only the disk check runs, following the same flag rules as above.
          int n = playlist.size();
          // Sync files on disk with cache data...
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (cache.hasEntry(url)) {
                CacheItem cacheItem = cache.getCacheItem(url);
                if (cacheItem.downloaded) {
                  // Make sure it still exists on disk.
                  if (isStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  cache.setDownloadedFlag(url, false);
                } else {
                  // Entries that are neither flagged nor marked DOWNLOADED need no change.
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  // Make sure it still exists on disk.
                  if (isStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    cache.setDownloadedFlag(url, true);
                  } else {
                    cache.setItemStatus(url, CacheItem.CacheStatus.NONE);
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

    @Override
    protected final void onPostExecute(final Boolean result) {
      // A cancelled task never touches the list; otherwise the adapter is refreshed only when
      // something changed.
      if (!isCancelled()) {
        if (result && activity.recycler != null) {
          RecyclerView.Adapter adapter = activity.recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about any other playlist are ignored entirely.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.STATE");
        intent.getIntExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant.
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
        switch (newState) {
          // Preparing shows the pause button and resets the time to 0:00. Stopped clears the title
          // unless it is no_track. Playing restarts the progress updates, and Paused blinks the
          // time. Every state change redraws the list.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (mStatusText != null && !mStatusText
                .equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.bramemex.rhomairamamp3.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
      } else if ("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Non-empty text arriving while the service is stopped blanks
        // any title that isn't no_track.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        }
        setTrackTitle(text);
      } else if ("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to do...
      } else if ("com.bramemex.rhomairamamp3.broadcast.ERROR".equals(action)) {
        // Errors replace the track title; a null message is ignored.
        String msg = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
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

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.bramemex.rhomairamamp3.Audio470010.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // does the audio service playlist match the current one?
        boolean audioPlaylistMatches = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          audioPlaylistMatches = false;
        }

        Playlist.RepeatMode mode = Audio470010.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio470010.this.getShuffleMode();

        // The loaded playlist replaces the field and takes the saved modes. It is then synced with
        // the service, shown, written back, and given to the service when the two matched.
        Playlist p = Audio470010_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;

          // make sure the current playlist is updated with the correct indices if possible...
          syncPlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          savePlaylistToFile();

          if (audioPlaylistMatches) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // Fix the player's ui...
          updatePlayerUi();
          // A paused track from this playlist starts blinking again after the refresh.
          if (audioService != null && isPlayingCurrentPlaylist() && audioService
              .getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if (
          "com.bramemex.rhomairamamp3.Audio470010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        // A failed load falls back to expanding the playlist from resources.
        expandPlaylist();
      } else if (
          "com.bramemex.rhomairamamp3.Audio470010.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        // does the audio service playlist match the current one?
        boolean audioPlaylistMatches = true;
        // Applies the same matching test and adoption as PLAYLIST_LOADED, without the save, since
        // the expansion was already asked to save its result.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          audioPlaylistMatches = false;
        }

        Playlist.RepeatMode mode = Audio470010.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio470010.this.getShuffleMode();

        Playlist p = Audio470010_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;

          // make sure the current playlist is updated with the correct indices if possible...
          syncPlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (audioPlaylistMatches) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner is hidden even when no playlist was delivered.
        hideRefreshProgress();
      } else if (
          "com.bramemex.rhomairamamp3.Audio470010.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {
        // nothing to do...
      } else if ("com.bramemex.rhomairamamp3.Audio470010.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusName =
            intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Only ERROR_EXPANDING hides the spinner. A statusName that is not a PlaylistStatus
          // constant makes valueOf throw.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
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

}
