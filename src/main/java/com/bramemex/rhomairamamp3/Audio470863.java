/*
 * Shows one playlist and drives playback through a bound AudioService, to which the buttons and
 * context menu send start intents. In onCreate the playlist is either built from resource arrays
 * or, when expandable, requested from Audio470863_PlaylistManager. In the manager case it arrives
 * later through PlaylistManagerReceiver, which swaps it in, hands it to the service and refreshes
 * the list. onStart binds the audio and cache services and registers three local receivers; onStop
 * undoes all of it, so every service and view reference must be treated as possibly null.
 * Auto-play runs once, from whichever of onServiceConnected or refreshPlaylistView first sees both
 * the playlist and the service. The pending permission fields carry a ringtone, notification or
 * alarm request across the system permission and settings screens.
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
import android.content.res.AssetManager;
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
 * This activity shows one playlist and drives the shared AudioService through start intents and a
 * binding. It also handles per-track context actions: info, ringtone, notification and alarm
 * sound, share, and cache. When the playlist is expandable, it is loaded through
 * Audio470863_PlaylistManager, and the results arrive as local broadcasts.
 */
public class Audio470863 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Codes 1 to 3 serve twice: as the context menu group ids for the three sound actions, and as
     * the requestPermissions codes, so onRequestPermissionsResult can map each back to its
     * RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;

    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;

    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches only this value,
     * and it must stay distinct from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to long; sent as
     * the MAX_AGE_MILLISECS extra when loading the saved playlist.
     */
    private static final long DAY_IN_MS = 24 * 60 * 60 * 1000;

    private static boolean initialized = true;

    /**
     * Static, so one helper is shared by all instances; here it is only asked whether the parent
     * screen is reachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    protected RecyclerView recycler;

    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private AudioService audioService;

    private AudioCacheService cacheService;

    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    private View trackInfoView;

    private MenuItem refreshItem;

    private int toolbarColor;

    /**
     * -1 means no sound request is waiting. Set before any permission or settings dialog, and
     * reset to -1 once the request finishes, is refused or is cancelled.
     */
    private int pendingPermissionCode = -1;

    /**
     * Playlist position of the track whose sound request is waiting; -1 when none. Read by
     * setSound after the permission result.
     */
    private int pendingTrackIndex = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, read only on a fresh start; reset to -1
     * once auto-play has been handled, so a reconnect does not replay it.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation captured in onCreate; stays -1 if the default display is unavailable.
     */
    private int displayRotation = -1;

    /**
     * Tint for the transport buttons, title and time labels. applyThemeColors replaces it with the
     * theme text colour or the toolbar swatch accent.
     */
    private int defaultColor = 0xDFFFFFFF;

    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors derives it from the
     * theme's secondary text colour, falling back to defaultColor.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog so a rotation keeps the reading position.
     */
    int trackInfoScrollY;

    /**
     * True while auto-play from track 0 is still owed. Cleared by onServiceConnected or
     * refreshPlaylistView once both the service and the playlist exist.
     */
    private boolean autoPlayPending;

    /**
     * Whether the playlist comes from the playlist manager rather than fixed resource arrays;
     * decides the load, save and refresh paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * serviceBoundFlag is set in onServiceConnected. bindingPending covers the gap between
     * bindService and that callback. onStop unbinds when either is true, so a bind still in flight
     * is not leaked.
     */
    private boolean serviceBoundFlag = false;

    /**
     * Holds the result of bindService and is set again on connect; a failed bind leaves it false,
     * so the next onStart tries again.
     */
    private boolean cacheBound;

    /**
     * Set when a configuration change retains the instance and cleared in onPause.
     */
    private boolean configRetained;

    private boolean bindingPending = false;

    /**
     * The four sound and share switches gate both which context menu items are added and whether a
     * selected item acts.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Whether the refresh menu item is kept; saved across recreation under NeedRefreshAction.
     */
    private boolean refreshNeeded;

    /**
     * True when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu shows the spinner once the item is found.
     */
    private boolean progressVisible;

    private boolean blinkVisible = false;

    /**
     * Track whose details are loading; saved as a parcelable so the progress dialog can restart
     * its loader after recreation.
     */
    AudioItem pendingTrack;

    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    MetadataTask pendingLoader;

    private Playlist playlist;

    private AudioCacheListener progressHolder;

    /**
     * Cache reconciliation task started on cache service connection and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Fields displayed by the track info dialog (2); all are saved and restored with the instance
     * state.
     */
    String trackTitle;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    String trackShoutcast;

    String trackDescription;

    /**
     * Compared against a stream uri in isNewBadHtml to decide whether to fetch stream metadata;
     * saved under LastBad7Html. Volatile, so a write on another thread is seen by the UI thread.
     */
    volatile String errorHtml;

    /**
     * True while the track info dialog should be shown; cleared by its OK button or by cancelling
     * it.
     */
    boolean showingTrackInfo;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Last text put in the title view, kept even when the view is missing; compared with the
     * no_track string to tell a real title from the placeholder.
     */
    private String statusText;

    /**
     * Created with the activity on the main thread, so posted runnables touch dialogs and views on
     * that thread.
     */
    final Handler handler = new Handler();

    /**
     * One Toast is reused so a new shuffle or repeat message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Connection to AudioService; on connect it syncs buttons, blink state, the playlist and
     * auto-play, in that order.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and dereferenced through serviceRef, so a
            // connection made after the service is gone yields null here; the checks below guard
            // for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBoundFlag = true;

            // set play and pause buttons
            refreshPlaybackUi();

            // blink the time while our playlist is paused
            if (audioService != null && isServicePlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                // Ticks every BlinkTimer period until stopTimeBlink or onDestroy stops it.
                blinker.start();
            }

            // handle auto-play
            // compares new playlist with last service playlist
            // if new playlist has same tracks, keep the old one
            // if it doesn't, assume it's a new or updated playlist and set it
            if (playlist != null && audioService != null) {
                // If the service has no playlist or an empty one, ours becomes its playlist
                // without starting playback.
                Playlist loaded = audioService.getPlaylist();
                if (loaded == null || loaded.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(loaded)) {
                    playlist = loaded;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(loaded);
                    }
                }

                // An explicit AutoPlayTrack index takes priority over starting at track 0. Both
                // flags are cleared so a later reconnect does not restart playback. As in
                // refreshPlaylistView, playback starts only when the service is stopped, or paused
                // on another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && playlist.isSameAs(audioService.getPlaylist()) == false);
                // Example: AutoPlayTrack 3 while the service is paused on another playlist gives
                // playTrack(3). If the service is playing, nothing starts, yet both flags are
                // still cleared.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // update the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            // Indicators are read from preferences, not from the service, so they match what the
            // shuffle and repeat menus show.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBoundFlag = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is told its current file first, then asked to merge and delete the
            // per-activity cache file, before the reconciliation task reads entries.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio470863_cache.dat");
            // A new task each connection; its activity field must be set before execute because
            // doInBackground reads the services and playlist through it.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio470863.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing progressHolder here drops progress state tied to the old binding.
            cacheBound = false;
            progressHolder = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible; blinkVisible holds the
     * state for the next tick.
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
     * Reschedules itself every 1000 ms only while the service reports playing, so pausing or
     * stopping ends the chain. A null seekBar, as after onStop, also ends it.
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
            int pos = audioService.getCurrentPosition();
            // getCurrentPosition returns -1 when there is no position; the label then shows 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            }
            else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Resource id of the app name used in share text; -1 until onCreate resolves it.
     */
    int appNameId = -1;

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
     * Each item carries the action in its group id and the track position in its item id;
     * onContextItemSelected switches on the group and uses the item id as the track index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        // Out-of-range positions get no menu, so later handlers can index the playlist with the
        // item id.
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // add an item to get track info
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            // Download, cancel and delete items are offered only for cacheable tracks that are not
            // live streams.
            if (item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with telephony, matching the check setSound repeats.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470863_activity_title);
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

    /**
     * The settings screen's resultCode is not used; canWriteSettings is asked again, and if
     * granted the stored request continues into the storage permission check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                // not granted, nothing we can do
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int btnId = v.getId();

        // Play hands our playlist to the service before starting it, so this button also switches
        // the service over from whatever playlist it had.
        if (btnId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Starts at the playlist's current index, or 0 when there is no playlist.
                int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", pos);
                intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        }
        else if (btnId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        }
        else if (btnId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        }
        else if (btnId == R.id.prev) {
            // When the service is on our playlist, prev is forwarded to it; otherwise only the
            // local current index moves and the list is redrawn, without starting playback.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        }
        else if (btnId == R.id.next) {
            // Same split as prev: forwarded to the service, or a local MANUAL advance of the
            // current index.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        }
        else if (btnId == R.id.indicator_shuffle) {
            // switch from sequential to shuffle and vice versa
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        }
        else if (btnId == R.id.indicator_repeat) {
            // cycle through off, single, all
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 has no track position, so the superclass handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem selAudioItem = playlist.getItem(id);
                    if (selAudioItem != null) {
                        if (selAudioItem.type.isLiveStream()) {
                            // always get metadata for streams
                            pendingTrack = selAudioItem;
                            // Both branches only store the track and show the progress dialog (3);
                            // onPrepareDialog then picks a stream, asset or file loader for
                            // pendingTrack.
                            showDialog(3);
                        }
                        else {
                            // local file, get id3 tags
                            pendingTrack = selAudioItem;
                            showDialog(3);
                        }
                    }
                }
                return true;

            // If system settings can be written, continue to the storage permission check;
            // otherwise ask for settings access first, and onActivityResult resumes the request.
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                    }
                    return true;
                }
                // A disabled action breaks out and still returns true at the end of the method.
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                // set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, id);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, id);
                    }
                    return true;
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                // set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, id);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, id);
                    }
                    return true;
                }
                break;

            case 4:
                // share
                if (shareEnabled) {
                    String title = null;
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(id);
                        if (trackInfo != null) {
                            // describeTrack returns an empty string for a track with no title and
                            // no uri; that case falls back to the listening_to text with the app
                            // name.
                            title = describeTrack(trackInfo);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppDefaults.getAppName(this,
                                        appNameId));
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // title stays null on a missing item or playlist, so no share sheet opens
                    // after the toast.
                    if (title != null) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, title);
                        startActivity(share);
                        return true;
                    }
                }
                break;

            case 11: {
                // download to the cache, then play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // A fresh request code per PendingIntent; PendingIntents compare intents
                        // without their extras, so a reused code could return an earlier intent
                        // with old extras.
                        int refId = IdGenerator.next();
                        Playlist playlistPtr = playlist;
                        String title = track.title;

                        // Play intent fired after the download; the playlist id and manager prefix
                        // let the service locate this playlist.
                        Intent playIntent = new Intent("com.bramemex.rhomairamamp3.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                        if (playlistPtr != null) {
                            playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_ID", playlistPtr.id);
                        }
                        playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio470863_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TITLE", title);
                        }

                        // lets the service reload the playlist before playing
                        Intent loadIntent = Audio470863_PlaylistManager.createLoadIntent(this, "Audio470863_playlist.json");
                        playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, refId,
                                playIntent, 0);
                        if (pending != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with the same uri, autoplay flag and play
                            // PendingIntent as extras.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, pending);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", track.uri);
                                intent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", true);
                                intent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else {
                            // play intent is invalid, show error message
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }

            // Download only, no playback; reports handled even when the track is not eligible or
            // the playlist is null.
            case 12: {
                // start downloading to cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(track.uri);
                        }
                        else {
                            // start a service to download a track
                            Intent intent = new Intent(
                                    "com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", track.uri);
                            intent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            case 13: {
                // Cancel runs only while the cache service is bound; unlike download and delete it
                // has no start-service fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            }

            // Groups 14 and 15 both just play the track at the item id.
            case 14:
            case 15: {
                // start playing this track
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: {
                // pause this track if it's playing now
                boolean playing = false;
                // Pause and stop apply only when the service holds our playlist and this row is
                // its current track; otherwise nothing is sent.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        playing = true;
                    }
                }

                if (playing) {
                    // Start position and auto-play are reset before the pause intent is sent.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 17: {
                // stop this track if it's playing now
                boolean stopping = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        stopping = true;
                    }
                }

                if (stopping) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            }

            case 18: {
                // reset this track if it's playing now, or if it's cached
                boolean reset = false;
                // On the current track of our playlist this seeks to 0 and zeroes cached progress;
                // for any other track only the cached progress is zeroed, and only when the cache
                // service is bound.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(id), 0);
                        reset = true;
                    }
                }

                if (reset) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                // Reset reports handled whether or not anything changed.
                return true;
            }

            case 19: {
                // delete the downloaded file of this track
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        // Deletion goes straight to the bound cache service, or starts it with a
                        // DELETE action when unbound.
                        if (cacheService != null) {
                            cacheService.deleteCached(track.uri);
                        }
                        else {
                            // start a service to delete the track
                            Intent intent = new Intent(
                                    "com.bramemex.rhomairamamp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Reached by cases that break, so disabled or failed actions still report the item as
        // handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init broadcast manager, for getting messages from the services
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio470863_activity_title);

        // load music controls into view stub if available
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setLayoutResource(R.layout.music_controls); // set layout to inflate
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // init controls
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
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // init recycler view
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list itself.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // resolve the app name used when sharing
        if (appNameId == -1) {
            appNameId = AppDefaults.getAppNameId(this);
        }

        // process state
        boolean loadingTrackInfo = false;
        // This local shadows the field; the chained assignment below sets both from the saved
        // state.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo
                    = savedInstanceState.getBoolean("ShowingTrackInfo");
            errorHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending track means a detail load was cut off by recreation; it suppresses
            // auto-play and forces a max age of 0 when loading.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                loadingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title into the track title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check intent for begin playing, such as called from playlist
        boolean autoPlayFlag = savedInstanceState == null;

        Intent i = getIntent();
        if (i != null) {
            // get track number from intent
            autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            // Auto-play is owed only on a fresh start that is not showing or loading track info
            // and was not opened from the notification.
            autoPlayFlag = savedInstanceState == null && showingTrackInfo == false
                    && loadingTrackInfo == false
                    && !i.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = autoPlayFlag;

        // When the manager is idle, this activity decides how to get the playlist; when it is
        // busy, its broadcast will deliver one.
        if (Audio470863_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // determine if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio470863_track_types,
                    R.array.Audio470863_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // load async
                // refresh if 24 hours old or more
                long maxAge = DAY_IN_MS;
                if (showingTrackInfo || loadingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // create the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio470863/playlist_898883_657132_470863";
                builder = builder.fromResources(this,
                        R.array.Audio470863_track_files,
                        R.array.Audio470863_track_titles,
                        R.array.Audio470863_track_descriptions,
                        R.array.Audio470863_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                // load view
                refreshPlaylistView();
            }
        }
        else {
            // playlist comes from the manager
            if (savedInstanceState == null) {
                // figure out if it's expandable
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio470863_track_types,
                        R.array.Audio470863_track_files);
                refreshNeeded = playlistExpandable;
            }
            // see if we're already retrieving it
            if (Audio470863_PlaylistManager.isExpanding(this)) {
                // in progress
                setRefreshSpinner();
            }
        }

        // set volume control to audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 means take the colour from the toolbar theme rather than a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = null;
        switch (id) {
            // track information
            case 2:
                // The view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                LayoutInflater inflater = LayoutInflater
                        .from(this);
                trackInfoView = inflater
                        .inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this).setCancelable(true)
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
                        });
                return builder.create();

            // progress while getting track information
            case 3:
                // Indeterminate progress shown while pendingLoader runs; onPrepareDialog starts
                // the loader.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the loader and clears both pending fields;
                        // removeDialog drops the dialog so the next request builds a fresh one.
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, share is always shown in the toolbar with its icon; otherwise
        // the item is removed.
        if (shareMenuEnabled) {
            // enable/disable sharing
            MenuItem it = menu.findItem(R.id.share);
            if (it != null) {
                it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (it != null) {
                    it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    it.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // hide the refresh button unless we need it
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                setRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the loader first stops it from calling back into a destroyed activity; the
        // blinker stops so no tick touches a dead view.
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareString = "";
                // With a current track in the service, the text is the listening_to string for the
                // now-playing title, then a space and the uri if the track is remote.
                if (audioService != null && audioService.hasTrack()) {
                    // playing, get the current title
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no_track placeholder is not shared as a title.
                        if (title.equals(getString(R.string.no_track)) == false) {
                            shareString = getString(R.string.listening_to, title);
                        }
                    }
                    // get URL
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null) {
                        if (trackInfo.isRemote()) {
                            if (shareString.length() > 0) {
                                shareString = shareString + " ";
                            }
                            shareString = shareString + trackInfo.uri;
                        }
                    }
                }
                else {
                    // not playing
                    if (playlist != null) {
                        // Without a track in the service, the playlist's current item is
                        // described; index -1 leaves the string empty.
                        int trackNum = playlist.getCurrentIndex();
                        if (trackNum != -1) {
                            AudioItem trackInfo = playlist.getCurrentItem();
                            shareString = describeTrack(trackInfo);
                        }
                    }
                }
                // An empty result falls back to the listening_to text with the app name.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppDefaults.getAppName(this,
                            appNameId));
                }

                // now we have something to share, start the sharing activity
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(share);

                handled = true;
                break;

            // Shuffle items set the mode without a toast and leave handled false, so the
            // superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat items apply only when a playlist exists; otherwise the item goes to the
                // superclass unapplied.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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

            // This option always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so
                // refreshPlaylistView can restore it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        // Unhandled items go to the superclass; its result is returned.
        if (handled == false) {
            if (super.onOptionsItemSelected(item) == true) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save the playlist position
        savePlaylistState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before each show, so the dialog reflects the current fields, not the ones from
        // creation.
        switch (id) {
            case 2:
                if (showingTrackInfo == true && trackInfoView != null) {
                    // set title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title string.
                        textView.setText((trackTitle != null && trackTitle.length() > 0) ?
                                trackTitle : getString(R.string.track_has_no_title));
                    }

                    // set artist
                    // if artist is null or empty, hide heading, line, and text view
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream info, description) hides its
                    // heading, line and text when its value is null or empty.
                    if (trackArtist == null || trackArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // set album
                    // if album is null or empty, hide heading, line, and text view
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum == null || trackAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // set year
                    // if year is null or empty, hide heading, line, and text view
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear == null || trackYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }

                    }

                    // set shoutcast info
                    // if shoutcast is null or empty, hide heading, line, and
                    // text view
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // if description is null or empty, hide heading, line, and
                    // text view
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription == null || trackDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // scroll the scroll view to the last position
                            // instead of the top
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog is laid out;
                                // before layout the view has no height to scroll in.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case 3:
                // launch load tasks for remote and local tracks
                if (pendingTrack != null) {
                    AudioItem itemToLoad = pendingTrack;
                    // A live stream has its metadata fetched, unless its uri equals errorHtml,
                    // in which case it is shown with empty stream info.
                    if (itemToLoad.type.isLiveStream() == true) {
                        // download to display stream metadata
                        if (isNewBadHtml(itemToLoad.uri) == true) {
                            pendingTrack = itemToLoad;
                            FetchMetadataTask metadataTask = new FetchMetadataTask(new Audio470863MetadataListener(this, itemToLoad));
                            pendingLoader = metadataTask;
                            metadataTask.execute(new String[]{itemToLoad.uri});
                        }
                        else {
                            // no point fetching this again
                            showTrackInfoDialog(itemToLoad, StreamInfo.empty());
                        }
                    }
                    else {
                        // not a stream, so local file or asset
                        pendingTrack = itemToLoad;
                        DialogCallback listener = new Audio470863TrackInfoCallback(this, itemToLoad);

                        if (itemToLoad.isAsset()) {
                            // load asset and get id3
                            AssetMetadataTask assetLoader = new AssetMetadataTask(listener);
                            pendingLoader = assetLoader;
                            AssetManager assets = getAssets();
                            try {
                                String resName = itemToLoad.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset names are resolved under the playlist folder, for example
                                // folder "music" and uri "a.mp3" give "music/a.mp3".
                                if (folder != null &&
                                        "".equals(folder) == false) {
                                    resName = folder + "/" + resName;
                                }
                                // openFd throws for a missing asset, and also for one stored
                                // compressed in the package; both land in the catch.
                                AssetFileDescriptor fd = assets.openFd(resName);
                                assetLoader.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingLoader = null;
                                pendingTrack = null;
                                // post the dismiss, and the item's own details
                                if (handler != null) {
                                    handler.post(new Audio470863ShowTrackRunnable(this, itemToLoad));
                                }
                            }
                        }
                        else {
                            // load external file and get id3
                            FileMetadataTask loader = new FileMetadataTask(listener);
                            pendingLoader = loader;
                            loader.execute(new String[]{itemToLoad.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update check box state for shuffle
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubmenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts from off; ONE_TRACK and ALL_TRACKS replace it.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = submenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // An empty grantResults array, as when the request is interrupted, counts as
                // refused.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from stopped: an expanded playlist is expanded again, a saved one is loaded
        // if no more than a day old; other statuses do nothing here.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio470863_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // load it and refresh it if 24 hours old or more
                loadPlaylist(DAY_IN_MS);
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
        // The flag lets later code tell a configuration change from a real exit; onPause clears
        // it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a load is running; onCreate uses its presence to restart the progress
        // dialog.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", errorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is showing; otherwise
        // nothing is written and onCreate restores 0.
        if (showingTrackInfo == true && trackInfoView != null) {
            // save position of scroll view
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // bindingPending prevents a second bind while the first has not connected; START with
        // player type 0 brings up the service.
        if (serviceBoundFlag == false && bindingPending == false) {
            bindingPending = true;
            // connect to the audio service
            Intent intent = new Intent("com.bramemex.rhomairamamp3.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false) {
            // The bind result goes into cacheBound, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register for events
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED");
            filter.addAction("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.bramemex.rhomairamamp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // register locally
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // register locally
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // register locally
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // set play and pause buttons and seek bar
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A manager-loaded playlist is handed back to be saved unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            // save the playlist unless it has been saved already
            if (!Audio470863_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding, so the loop stops between items rather than running after
        // the cache service is released.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBoundFlag == true || bindingPending == true) {
            // disconnect from the service
            unbindService(serviceConnection);
            serviceBoundFlag = false;
            bindingPending = false;
        }
        if (cacheBound == true) {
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
        // Dropping these forces a fresh lookup next time; a null seekBar also ends the progress
        // updater chain.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressVisible, so no spinner is owed after a restart.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int baseColor, int accentColor) {
        // set toolbar color
        if (baseColor != -1) {
            toolbarColor = baseColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * This builds the share line. For example, title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)", followed by the web URL after a space. With no title the uri is used instead.
     * A non-empty result is wrapped in the listening_to string; an empty one is returned as is.
     */
    private String describeTrack(AudioItem trackInfo) {
        // Example with album "B" and year "1999" but no artist: "Song (B, 1999)".
        String trackInfoString = "";
        if (trackInfo != null) {
            String trackTitle = trackInfo.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean artistValid = trackInfo.artist != null && trackInfo.artist.length() > 0;
                boolean albumValid = trackInfo.album != null && trackInfo.album.length() > 0;
                boolean yearValid = trackInfo.year != null && trackInfo.year.length() > 0;

                if (artistValid || albumValid || yearValid) {
                    trackTitle += " (";
                    if (artistValid) {
                        trackTitle += trackInfo.artist;
                        if (albumValid) {
                            trackTitle += ", " + trackInfo.album;
                        }
                        if (yearValid) {
                            trackTitle += ", " + trackInfo.year;
                        }
                    }
                    else if (albumValid) {
                        trackTitle += trackInfo.album;
                        if (yearValid) {
                            trackTitle += ", " + trackInfo.year;
                        }
                    }
                    else if (yearValid) {
                        trackTitle += trackInfo.year;
                    }
                    trackTitle += ")";
                }

                // now add the URL if there is one
                if (trackInfo.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += trackInfo.uri;
                }

                // set the info
                trackInfoString = trackTitle;
            }
            else {
                // A track with no title falls back to its uri alone; with neither the result stays
                // empty.
                if (trackInfo.uri != null && trackInfo.uri.length() > 0) {
                    trackInfoString = trackInfo.uri;
                }
            }
        }

        return trackInfoString.length() > 0 ? getString(R.string.listening_to, trackInfoString) : "";
    }

    private boolean isNewBadHtml(String html) {
        // This is true only for a non-null uri that differs from errorHtml. A null uri counts as
        // not new, so no fetch is attempted.
        return html != null && html.equals(errorHtml) == false;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Below that, writing settings needs no
        // runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            // not marshmallow
            return true;
        }
    }

    private boolean hasTelephony() {
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
        // without a phone radio, gives false.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void applyThemeColors(int accentColor) {
        // -1 takes the text colour of the toolbar theme, leaving defaultColor unchanged if the
        // theme attribute is missing; any other value is a swatch accent used as is.
        if (accentColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
            }
        }
        else {
            defaultColor = accentColor;
        }
        // The parameter shadows the field, hence this.accentColor. The field then becomes the
        // theme's secondary text colour, with defaultColor as fallback.
        this.accentColor = defaultColor;

        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, attr), defaultColor);
        }

        // Transport buttons, title and time labels take defaultColor; shuffle and repeat take
        // accentColor until their indicators highlight an active mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(defaultColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time2 = (TextView) findViewById(R.id.time_total);
        if (time2 != null) {
            time2.setTextColor(defaultColor);
        }
    }

    private static String getEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int soundType) {
        int resId = 0;
        // Only the three RingtoneManager types map to names; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    private void loadPlaylist(long maxAgeMs) {
        // tell the playlist manager we need a playlist
        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.action.LOAD", null,
                this, Audio470863_PlaylistManager.class);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470863_playlist.json");
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    private void requestSoundWithPermission(int permissionCode, int trackIndex) {
        // check for write permission for files
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        // Already granted: the sound is set at once and the pending fields are cleared. Otherwise
        // a rationale dialog or a direct request follows.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (permissionCode) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
        else {
            // no permission, ask for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // need to provide rationale to user
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        // ask for the permission
                                        ActivityCompat.requestPermissions(Audio470863.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionCode);
                                        break;

                                    case AlertDialog.BUTTON_NEGATIVE:
                                    default:
                                        // we will not save the file
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // we will not save the file
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // no rationale needed
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        }

    }

    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        // save params in case they give us the go-ahead
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                // continue
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write-settings page for this app only.
                                intent.setData(Uri.parse("package:com.bramemex.rhomairamamp3"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                // we will not override the settings
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // we will not save the file
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setSound(int trackIndex, int soundType) {
        // Checked in order: storage mounted, playlist present, valid index, not a live stream,
        // telephony for ringtones; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder for resolving
                    // assets, and the sound type; its result comes back as a SetRingtoneReceiver
                    // broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private void setRefreshSpinner() {
        boolean pending;
        // With the menu item present, the spinner layout replaces its icon now. Otherwise
        // progressVisible stays true until onCreateOptionsMenu applies it.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        }
        else {
            // no menu item yet, start when it's ready
            pending = true;
        }
        progressVisible = pending;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // when playing, show the pause button instead of the play button
        boolean playingOurPlaylist = (playing && isServicePlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingOurPlaylist == true) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingOurPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            // A null action view restores the normal refresh icon.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressVisible = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again each time because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is live only while the service holds our playlist; otherwise every
            // control is reset to the stopped state.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack() == false) {
                    seekBar.setProgress(0);
                }
                else {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached or the
                    // text is empty or the no_track placeholder, so a title set from a broadcast
                    // is not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String time = "0:00";
                    // A position of -1 shows 0:00 with the bar at 0; a duration of -1 likewise
                    // shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(time);

                    // restart the updater
                    if (audioService.isPlaying()) {
                        // Restarts the one-second updater, which playback changes may have
                        // stopped.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

                // Replaced on every refresh. A user drag seeks only while the service holds our
                // playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stops any blink left from a pause, so the stopped time is shown solidly.
                stopTimeBlink();

                // update list
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // tell manager to save playlist
        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.action.SAVE", null,
                this, Audio470863_PlaylistManager.class);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470863_playlist.json");

        // hand the playlist to the manager
        Audio470863_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void savePlaylistState() {
        final String listIndexKey = "listIndex";
        final String playerStateKey = "playerState";
        final String currentTrackKey = "currentTrack";

        // save the list position in preferences
        int pos = -1;
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0. refreshPlaylistView scrolls back to it.
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(listIndexKey, pos);

                    // save playlist state for auto-play
                    if (playlist != null) {
                        // The player state name and current index are stored for auto-play; commit
                        // writes synchronously before the activity may stop.
                        edit.putString(playerStateKey, playlist.playerState.name());
                        edit.putInt(currentTrackKey, playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    private void stopTimeBlink() {
        // stop the blinker and make sure the time is visible
        if (blinker != null && currentTimeView != null) {
            // The blinker may have left the label invisible, so it is forced visible after
            // stopping.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isServicePlayingPlaylist() {
        // True whenever the service's playlist isSameAs ours, whatever the playback state; false
        // when either side is null.
        boolean playingOurPlaylist = false;
        if (audioService != null && playlist != null) {
            playingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }

        return playingOurPlaylist;
    }

    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }

        // The adapter is created once; later playlists are swapped into it so the list keeps its
        // scroll state.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio470863));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore previous scroll position, if available
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the position saved by savePlaylistState, defaulting to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // handle auto-play
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 2 with the service stopped gives playTrack(2), then the index
            // is reset to -1. With no service yet, both flags survive until onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean playingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && playingOurPlaylist == false)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }

                boolean playingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Starts from track 0 only when the service is stopped, or paused on another
                // playlist, so a paused session on this playlist is not restarted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && playingOurPlaylist == false)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void setCurrentTimeText(String newText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // see if we already have one
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException on an unknown stored name. Nothing stored
            // gives OFF; the playlist and service are consulted only when getAppPreferences
            // returns null.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                // get from playlist
                return playlist.repeatMode;
            }
            if (audioService != null) {
                // get from audio service
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private SharedPreferences getAppPreferences() {
        // One preferences file holds PLAYLIST_MODE and REPEAT_MODE, so the stored modes outlive
        // any single playlist.
        return getSharedPreferences("com.bramemex.rhomairamamp3.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // see if we already have one
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Same lookup as getRepeatMode: nothing stored gives SEQUENTIAL, and an unknown name
            // throws.
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                // get from playlist
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                // get from audio service
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void playTrack(int newTrack) {
        // start playing this track
        if (playlist != null) {
            // The adapter item is looked up by the same index, so a position outside the adapter's
            // playlist plays nothing.
            playlist.setCurrentIndex(newTrack);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem trackInfo = null;
        if (adapter != null) {
            trackInfo = (AudioItem) adapter.getItem(newTrack);
        }
        if (trackInfo != null) {
            if (audioService != null) {
                // The service is switched to our playlist and sent PLAY with the track index,
                // replacing whatever it was playing.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", newTrack);
                startService(intent);

                // reset track title view, so we get an update
                trackTitleView = null;

                // If unbound, the play intent also binds, and onServiceConnected finishes the UI
                // update; if bound, the UI refreshes now.
                if (serviceBoundFlag == false) {
                    bindingPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String newTitle) {
        // statusText is updated even when no title view exists, so restores and later comparisons
        // see the latest text.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    private void setTotalTimeText(String newText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newText);
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio470863_PlaylistManager.class);
        // An empty playlist with the same path, id and stored modes as in onCreate is handed to
        // the manager, which fills it from the resource arrays passed as extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio470863/playlist_898883_657132_470863";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio470863_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio470863_track_files);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio470863_track_titles);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio470863_track_descriptions);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio470863_track_types);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470863_playlist.json");
        // The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again;
        // the spinner runs until that broadcast or an ERROR_EXPANDING.
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        setRefreshSpinner();
    }

    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            // With no playlist in the service, the new one is set directly. Otherwise the service
            // keeps playing its current track in the new list, and the player state is copied
            // over.
            if (serviceList != null) {
                Playlist.checkConsistency();
                if (!serviceList.isEqualTo((Object) playlist)) {
                    // A service list with different tracks is left alone and the method returns
                    // without replacing it.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is on
                    int index = serviceList.getCurrentIndex();
                    // The service's index is kept when it still points at the playing item;
                    // otherwise the item is found by identity, then by uri. Example: playing item
                    // at 4 in the old list and 5 in the new gives index 5.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    void showTrackInfoDialog(final AudioItem track, final StreamInfo info) {
        // Called when a metadata loader finishes; both pending fields are cleared so cancelling
        // afterwards does nothing.
        pendingLoader = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String extendedStreamInfoString;
                    // StreamInfo.empty() is compared by identity, so only the shared empty
                    // instance skips the stream section.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // A non-empty song title goes under the track title after a blank line; a
                        // non-zero status reads as online.
                        trackTitle = info.getSongTitle().length() > 0
                                ? track.title + newline + newline + info.getSongTitle()
                                : track.title;

                        extendedStreamInfoString =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        newline +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackTitle = track.title;
                        extendedStreamInfoString = "";
                    }

                    trackShoutcast = extendedStreamInfoString;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = track.description;

                    // display track info
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // save state
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // need to create new playback order
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update the service's playlist as well
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // need to create new playback order
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? serviceList.hasSameOrder(playlist) == false : true)) {
                serviceList.shuffle();
            }
        }

        // update indicator
        updateShuffleIndicator(mode);

        // save value
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the indicator button produces a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // save it in the service
        if (audioService != null) {
            // Set on the service for the current session and on the playlist for when it is next
            // handed over; stored under REPEAT_MODE.
            audioService.setRepeatMode(mode);
        }
        // in the playlist, for next time playlist is loaded
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // update indicator
        updateRepeatIndicator(mode);

        // save value
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once and only its text changes, so quick repeated taps show the
            // latest message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // An active shuffle is drawn in defaultColor; sequential restores the icon and the
            // dimmer accentColor.
            switch (mode) {
                case SHUFFLE:
                    imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // Off shows the repeat icon in accentColor; ONE_TRACK uses the repeat-one icon and
            // ALL_TRACKS the repeat icon, both in defaultColor.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is on our playlist, so another
            // screen's playback leaves this UI untouched.
            if (!isServicePlayingPlaylist()) {
                // ignore, it's not about our playlist
                return;
            }

            if ("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED".equals(action)) {
                String playStateString = intent
                        .getStringExtra("com.bramemex.rhomairamamp3.extra.STATE");
                intent.getIntExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);

                // The state name is parsed with valueOf; each state sets buttons, blink and seek
                // bar, then the list is redrawn.
                switch (AudioService.PlaybackState.valueOf(playStateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // preparing to play, so show the pause button
                        updatePlayPauseButtons(true);

                        // show the elapsed time instead of blinking
                        stopTimeBlink();

                        // reset the seek bar, since we're starting over
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // since we've stopped, make sure the timer is solid
                        stopTimeBlink();

                        // On stop, a real title is blanked; the no_track placeholder stays.
                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // update track title if it has changed in another
                        // activity
                        refreshPlaybackUi();

                        // set icons
                        updatePlayPauseButtons(true);

                        // show the elapsed time instead of blinking
                        stopTimeBlink();
                        break;

                    // Paused blinks the elapsed time; Playing and Preparing stop the blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // blink the time
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // update list
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and time label follow the service position; no seek bar, as
                    // after onStop, means nothing is updated.
                    int position =
                            intent.getIntExtra("com.bramemex.rhomairamamp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // set the track name in the text fields
                String newNowPlayingText = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked while the service is
                // stopped and a real title is already shown.
                if (newNowPlayingText == null ||
                        newNowPlayingText.length() == 0) {
                    newNowPlayingText = getString(R.string.no_track);
                }
                else {
                    // if service is stopped and a title is shown, blank out the field
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            newNowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(newNowPlayingText);
            }
            else if ("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.bramemex.rhomairamamp3.broadcast.ERROR".equals(action)) {
                String errText = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");
                // Service errors replace the title text; no dialog is shown.
                if (errText != null) {
                    setTrackTitle(errText);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is on the old playlist is decided before the new one
                // replaces the field; a service with no playlist counts as yes.
                boolean loadedIsPlaying = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null) {
                        if (serviceList.isSameAs(playlist)) {
                            loadedIsPlaying = true;
                        }
                    }
                    else {
                        // service has no playlist yet
                        loadedIsPlaying = true;
                    }
                }
                // use prefs to override
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist expanded = Audio470863_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // service has to update playlist
                    applyPlaylistToService(playlist);

                    // ui can now display buttons properly
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, with the stored modes, is handed back to the manager to
                    // be saved.
                    savePlaylist();

                    // update playing list
                    if (loadedIsPlaying == true) {
                        // loadedIsPlaying is only true with a non-null audioService, so this
                        // dereference follows the earlier check.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // and set play and pause buttons
                    refreshPlaybackUi();

                    // blink the time while our playlist is paused
                    if (audioService != null && isServicePlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            }
            else if ("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist
                expandPlaylist();

            }
            else if ("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, without saving again, since expansion was
                // requested with save-after-expanding.
                boolean loadedIsPlaying = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null) {
                        if (serviceList.isSameAs(playlist)) {
                            loadedIsPlaying = true;
                        }
                    }
                    else {
                        // service has no playlist yet
                        loadedIsPlaying = true;
                    }
                }
                // use prefs to override
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist expanded = Audio470863_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // service has to update playlist
                    applyPlaylistToService(playlist);

                    // ui can now display buttons properly
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // update playing list
                    if (loadedIsPlaying == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner always stops
                // after expansion.
                stopRefreshSpinner();
            }
            else if ("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.bramemex.rhomairamamp3.Audio470863.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra is parsed with valueOf; only ERROR_EXPANDING changes the
                    // UI, by stopping the spinner.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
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
                // nothing to do
            }
            else if ("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Raw AsyncTask that reconciles the cache service's entries for this playlist with the files
     * on disk and the service's playback state, then redraws the list if anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio470863 activity;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean cacheChanged = false;
            // Copied once, because onStop clears cacheService, onDestroy clears audioService and a
            // broadcast can replace the playlist while this runs.
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            Playlist playlist = activity.playlist;

            if (playlist != null &&
                    cacheService != null) {
                // With caching disabled, exists stays false, so every downloaded entry loses its
                // downloaded flag.
                boolean cacheSetting = NetworkUtils.isCacheEnabled();
                boolean autoCache = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    AudioItem playingItem = null;
                    boolean playingOurPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (playingOurPlaylist) {
                        playingItem = audioService.getCurrentItem();
                    }
                    else {
                        // A placeholder when the service is on another playlist; the final status
                        // update is skipped then anyway, since it needs playingOurPlaylist.
                        playingItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    // isCancelled is checked per item, so onStop's cancel ends the loop between
                    // items.
                    for (int i = 0; i < count && isCancelled() == false; ++i) {
                        AudioItem item =
                                playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean itemIsPlaying = item.matches(playingItem);

                            // in the cache?
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem =
                                        cacheService.getCacheItem(uri);

                                // A downloaded entry whose file is missing has its downloaded flag
                                // cleared.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (cacheSetting == true) {
                                        if (cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                // make sure it still exists
                                                File file = new File(
                                                        cacheService.getCachePath(cacheItem.fileName));
                                                exists = file.exists();
                                            }
                                        }
                                    }
                                    if (exists == false) {
                                        cacheService.setDownloadedFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else {
                                    // make sure it is still cached
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean exists = false;
                                        if (cacheSetting == true) {
                                            if (cacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    // make sure it still exists
                                                    File file = new File(
                                                            cacheService.getCachePath(
                                                                    cacheItem.fileName));
                                                    exists = file.exists();
                                                }
                                            }
                                        }
                                        if (exists == true) {
                                            cacheService.setDownloadedFlag(uri, true);
                                        }
                                        else {
                                            cacheService.setItemStatus(uri,
                                                    CacheItem.CacheStatus.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheStatus state = cacheItem.status;
                                // Queued entries start downloading only when downloads are allowed
                                // and the track is cacheable and not a live stream.
                                if (autoCache == true && state == CacheItem.CacheStatus.QUEUED) {
                                    // start downloading a queued track
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheStatus.PLAYING ||
                                        state == CacheItem.CacheStatus.STREAMING) {
                                    // make sure track is still playing
                                    if (playingOurPlaylist == false || itemIsPlaying == false) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // update cache state of the item to the current
                            // playing track
                            if (playingOurPlaylist && itemIsPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri,
                                                CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        cacheService.setItemStatus(uri,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                    cacheChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri,
                                            CacheItem.CacheStatus.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // audio service isn't running, so just make sure cached
                    // state matches the file data
                    int count = playlist.size();
                    for (int i = 0; i < count && isCancelled() == false; ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            // in the cache?
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem =
                                        cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (cacheSetting == true) {
                                        if (cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                // make sure it still exists
                                                File file = new File(
                                                        cacheService.getCachePath(cacheItem.fileName));
                                                exists = file.exists();
                                            }
                                        }
                                    }

                                    if (exists == false) {
                                        cacheService.setDownloadedFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheSetting == true) {
                                        if (cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                // make sure it still exists
                                                File file = new File(
                                                        cacheService.getCachePath(cacheItem.fileName));
                                                exists = file.exists();
                                            }
                                        }
                                    }
                                    if (exists == true) {
                                        cacheService.setDownloadedFlag(uri, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(uri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // notify UI of cache state change
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // Runs on the main thread; a cancelled task or unchanged cache leaves the list as it
            // is.
            if (isCancelled() == false &&
                    cacheChanged &&
                    activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
