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
import android.content.res.Resources;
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
 * Audio list screen. It binds to AudioService for playback and talks to
 * Audio470824_PlaylistManager and AudioCacheService through intents and local broadcasts. It keeps
 * its own Playlist, which it shares with the service when both describe the same list.
 */
public class Audio470824 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    private Toast toast = null;

    private static boolean sEnabled = true;
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    private String statusText;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Initial tints are opaque-ish white, alpha 0xdf (223 of 255), until applyToolbarColors
     * replaces them.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    private int toolbarColor;

    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareOnActionBar = true;

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedInstance;

    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefresh;
    private boolean blinkVisible = false;
    final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;

    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    MetadataTask currentTask;
    volatile String lastBadHtml;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    int appNameId = -1;
    private int rotation = -1;
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;

    private int pendingAutoPlayTrack = -1;
    private AudioCacheListener cacheObserver;
    private PlayerType playbackMode = PlayerType.STREAM;
    // UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggles the elapsed-time label on each tick, so the time blinks while paused.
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
     * Moves the seek bar every 1000 ms while playing and reschedules itself only while the service
     * reports playing. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };


    /**
     * Connection to the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service arrives as a reference that may yield null, so every use below is
            // guarded by a null check.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused
                        && blinker != null)
                    blinker.start();
            }
            // Make sure the service is using our playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this activity's playlist. If the service already holds an
                // equivalent playlist, this activity and its adapter switch to the service's
                // instance so both share one current index and state. A service busy with another
                // playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The adapter must get the same instance, or its highlighting would follow a
                    // copy the service never updates.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested by the launching intent wins over plain autoplay. Both flags
                // are cleared so the start happens once, whether this runs first or
                // setupRecyclerView does. Like setupRecyclerView, a track starts only when the
                // service is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (pendingAutoPlayTrack >= 0) {
                    if (idle)
                        playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio470824_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio470824.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the observer with the connection leaves no observer tied to a dead service.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    @Override
    public void onTrackClick(int index) {
        // Negative positions, such as an unbound row, are ignored.
        if (index < 0)
            return;
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Menu items carry the position as their id so onContextItemSelected can find the
                // track. Group 6 opens track info.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                if (item.isCacheable() && !item.type.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on phone-capable devices. Notification, alarm and
            // share are controlled only by their flags.
            if (ringtoneEnabled && isPhoneCapable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470824_activity_title);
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
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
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
        switch (requestCode) {
            // 50 is the request code used by requestWriteSettingsThenSetRingtone. If the user
            // granted write-settings access, continue to the storage-permission step with the
            // saved request and track index. Otherwise drop the pending request.
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
                        requestPermissionThenSetRingtone(pendingPermissionRequest, pendingPermissionCode);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionCode = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play always hands this playlist to the service first, so pressing play takes
                    // over from another screen's playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, Audio470824.this, audioService.getClass());
                    // Without a playlist the track index is 0.
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", currentTrack);
                    i.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, Audio470824.this, audioService.getClass());
                    startService(i);
                    return;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Audio470824.this, audioService.getClass());
                    startService(i);
                    return;
                }
                break;
            case R.id.prev:
                // When the service is not on this playlist, previous and next only move the local
                // cursor and redraw the list. Nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPrevAction(), null, Audio470824.this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio470824.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, Audio470824.this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio470824.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between two states. Repeat cycles OFF → ONE_TRACK → ALL_TRACKS →
                // OFF.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode rmode = getRepeatMode();
                switch (rmode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The menu item id is the track position and the group selects the action. Groups 1–4 and 6
     * match onCreateTrackContextMenu, and groups 11–19 are handled here too.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        final int index = item.getItemId();
        // Items that carry no track position go to the parent.
        if (index == -1)
            return super.onContextItemSelected(item);
        // Groups 1–3 need write-settings access before the storage-permission step. Without it,
        // the flow starts in system settings and resumes in onActivityResult.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // write request
                        requestPermissionThenSetRingtone(1, index);
                    } else {
                        // system settings request
                        requestWriteSettingsThenSetRingtone(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        // write request
                        requestPermissionThenSetRingtone(2, index);
                    } else {
                        // system settings request
                        requestWriteSettingsThenSetRingtone(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        // write request
                        requestPermissionThenSetRingtone(3, index);
                    } else {
                        // system settings request
                        requestWriteSettingsThenSetRingtone(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    int errMsg = -1;
                    intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            String text = buildNowPlayingText(currentItem);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errMsg = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errMsg = R.string.error_no_playlist;
                    }
                    if (errMsg != -1) {
                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                // Get info about track
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        final boolean isStream = currentItem.type.isLiveStream();
                        pendingItem = currentItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Download to cache
                intent = null;
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    // Downloads are offered only for cacheable, non-stream items, because a live
                    // stream cannot be saved.
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = currentItem.title;
                        intent = new Intent("com.bramemex.rhomairamamp3.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", index);
                        intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio470824_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.bramemex.rhomairamamp3.extra.TITLE", title);
                        // The load PendingIntent lets the download's autoplay reload the playlist
                        // from Audio470824_playlist.json, the same file loadPlaylistWithMaxAge and
                        // savePlaylist use.
                        Intent loadIntent = Audio470824_PlaylistManager.createLoadIntent(this, "Audio470824_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0);
                        intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in extras are shared for equal request
                        // codes, and with flags 0 the first extras would stay. Two downloads would
                        // then autoplay the same track.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Once bound, the cache service is called directly. Otherwise the same
                        // download is sent as a DOWNLOAD intent, with the application context so
                        // it does not depend on this activity.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(currentItem.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                // Queue download to cache
                intent = null;
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(currentItem.uri);
                        } else {
                            intent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel pending download
                intent = null;
                // Cancelling works only through a bound cache service. There is no intent fallback
                // as in the download and delete cases.
                if (playlist != null &&
                        audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                final boolean active = audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index);
                // Pause and stop act only when this track is the service's current track in this
                // playlist. errorCount and autoResume are reset first, as on every user-driven
                // command.
                if (active) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                // Stop
                final boolean playing = audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index);
                if (playing) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                // Reset progress
                boolean updateDisplay = false;
                if (audioService != null && playlist != null) {
                    final boolean current = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    // The current track also seeks back to 0. Any track's saved progress can only
                    // be reset through the cache service.
                    if (current) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        updateDisplay = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        updateDisplay = true;
                    }
                    if (updateDisplay) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete download
                intent = null;
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(currentItem.uri);
                        } else {
                            intent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                // If we didn't handle it, let our parent handle it
                return super.onContextItemSelected(item);
        }
        // Every handled group ends up consuming the event, including branches that did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean startPending = false;
        super.onCreate(savedInstanceState);
        final boolean firstRun = savedInstanceState == null;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio470824_activity_title);
        final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the music_controls layout gives its root, instead of
            // replacing it with an id set on the stub.
            controls.setInflatedId(View.NO_ID);
            final View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name's id is looked up once and kept for the activity's lifetime.
        if (appNameId == -1)
            appNameId = AppDefaults.getAppNameId(this);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Either an open info dialog or an unfinished fetch counts as pending, and that
            // changes the maximum age passed to loadPlaylistWithMaxAge.
            startPending = showingTrackInfo;
            // These keys must match onSaveInstanceState exactly, including the spelling
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                startPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean autoStart = false;
        final Intent newIntent = getIntent();
        if (newIntent != null) {
            // -1 means no track was requested. fromNotification suppresses plain autoplay.
            pendingAutoPlayTrack = firstRun ? newIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoStart = newIntent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is armed only on a fresh launch that did not come from the notification.
        // Recreation after rotation, or opening from the notification, never starts a track by
        // itself.
        autoPlayPending = firstRun && !autoStart;
        // A load or expand already running, for example across a rotation, is not restarted. Its
        // result arrives through PlaylistManagerReceiver, and expandable state is recomputed only
        // on the first run.
        if (Audio470824_PlaylistManager.isLoading(this)) {
            if (firstRun) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio470824_track_types,
                        R.array.Audio470824_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio470824_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio470824_track_types,
                    R.array.Audio470824_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86,400,000 ms is 24 hours. While the track-info dialog is showing or being
                // fetched, the maximum age passed is 0 instead.
                loadPlaylistWithMaxAge(showingTrackInfo || startPending ?
                                0L :
                                86400000L);
            } else {
                // A playlist that is not expandable is built directly from the resource arrays. It
                // uses the same name and id as the builder in expandPlaylist.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio470824/playlist_898883_657132_470824";
                final Playlist.PlaylistBuilder tracks = builder.fromResources(this,
                        R.array.Audio470824_track_files,
                        R.array.Audio470824_track_titles,
                        R.array.Audio470824_track_descriptions,
                        R.array.Audio470824_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                setupRecyclerView();
            }
        }
        // Media controls should alter the volume of
        // whatever audio stream we're using
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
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
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and discards the dialog, so the next
                        // showDialog builds a new one and prepares it from scratch.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean isAdding;
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnActionBar) {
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
        // The refresh action exists only for playlists that can be expanded. Otherwise the item is
        // removed and its reference cleared.
        if (needRefresh) {
            isAdding = false;
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu was built, in onCreate, expandPlaylist or a
            // restored state, starts animating here.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            isAdding = false;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, isAdding);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio470824.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    consumed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle choices also pass to super, because consumed is false. Repeat choices
                // are consumed only when a playlist exists.
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.share:
                String text = "";
                // The service's text is preferred while a track is loaded, skipping the "no track"
                // placeholder. A shareable URI is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                             !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2;
                    item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + item2.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Audio470824.this, audioService.getClass());
                    startService(i);
                }
                break;
            default:
                consumed = false;
        }
        // Anything not consumed here goes to the parent.
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position and playback state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Rebuilds dialog contents each time a dialog is shown. A fetch dialog starts the matching
     * metadata task, and the info dialog fills or hides each section.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View topView;
        TextView textView;
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                if (pendingItem == null) {
                    // With no item to fetch, for example after recreation once the fetch already
                    // finished, the progress dialog is removed. The removal is posted so it runs
                    // after this prepare call returns, not while the dialog is being shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }
                final AudioItem item = pendingItem;
                // A stream is queried for Shoutcast details only if its URI differs from
                // lastBadHtml. Otherwise the dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        final FetchMetadataTask infoTask = new FetchMetadataTask(new Audio470824MetadataListener(this, item));
                        currentTask = infoTask;
                        infoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    final DialogCallback metadataListener = new Audio470824TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        currentTask = assetTask;
                        try {
                            String assetName = item.uri;
                            String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            // Asset tracks can live under the playlist's audio folder. A folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetName = audioFolder + "/" + assetName;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, for example when it is missing or stored compressed. The
                            // catch block still shows the dialog with the item's own details.
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // The dialog switch is posted so it happens outside the current
                                // prepare call.
                                handler.post(new Audio470824ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        final FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
                        currentTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    topView = trackInfoView;
                    textView = (TextView) topView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    View infoHeading = topView.findViewById(R.id.artist_heading);
                    View infoLine = topView.findViewById(R.id.artist_line);
                    TextView infoText = (TextView) topView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (infoHeading != null)
                            infoHeading.setVisibility(View.VISIBLE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null)
                            infoHeading.setVisibility(View.GONE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }
                    infoHeading = topView.findViewById(R.id.album_heading);
                    infoLine = topView.findViewById(R.id.album_line);
                    infoText = (TextView) topView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (infoHeading != null)
                            infoHeading.setVisibility(View.VISIBLE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null)
                            infoHeading.setVisibility(View.GONE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }
                    infoHeading = topView.findViewById(R.id.year_heading);
                    infoLine = topView.findViewById(R.id.year_line);
                    infoText = (TextView) topView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (infoHeading != null)
                            infoHeading.setVisibility(View.VISIBLE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null)
                            infoHeading.setVisibility(View.GONE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }
                    infoHeading = topView.findViewById(R.id.shoutcast_heading);
                    infoLine = topView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView) topView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (infoHeading != null)
                            infoHeading.setVisibility(View.VISIBLE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null)
                            infoHeading.setVisibility(View.GONE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }
                    infoHeading = topView.findViewById(R.id.description_heading);
                    infoLine = topView.findViewById(R.id.description_line);
                    infoText = (TextView) topView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (infoHeading != null)
                            infoHeading.setVisibility(View.VISIBLE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) topView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied after layout. Scrolling now,
                                // before the new text is measured, would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (infoHeading != null)
                            infoHeading.setVisibility(View.GONE);
                        if (infoLine != null)
                            infoLine.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects preferences rather than the service.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grant array, for example from an interrupted request, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionCode holds the track index saved by
                    // requestPermissionThenSetRingtone, not a permission code. The request code
                    // picks the ringtone type.
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission request code 3 comes from the alarm entry (menu group 3), but it
                    // is passed on as ringtone type 4. Types 1, 2 and 4 are the values
                    // RingtoneManager uses for ringtone, notification and alarm, and
                    // getRingtoneTypeName accepts only those three.
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending fields are cleared after every result, including ones handed to super. A
        // denied or empty result therefore drops the pending ringtone request instead of leaving
        // it for a later grant.
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expandable playlist is refreshed to match the manager's stored status. An
        // expanded result is expanded again, and a saved one is reloaded if under 24 hours old.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio470824_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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

    /**
     * retainedInstance is true from a configuration change until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise it
        // is not saved and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending. onStop
        // clears it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent service = new Intent("com.bramemex.rhomairamamp3.audio.action.START", null,
                    Audio470824.this, AudioService.class);
            service.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Get notified when the playback state changes
        if (audioServiceReceiver == null) {
            // Receivers are registered on the local broadcast manager, so only broadcasts sent
            // within this app reach them. onStop unregisters them.
            IntentFilter filter = new IntentFilter("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED");
            filter.addAction("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.bramemex.rhomairamamp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable &&
                !Audio470824_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from audio service if bound
        if (serviceBound || bindRequested) {
            // bindRequested is cleared with the binding so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these views forces them to be looked up again, and makes updatePlayerUi rewrite
        // the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int trackSwatch) {
        // -1 means no primary swatch. The controls keep their color, and the track swatch is still
        // applied.
        if (primarySwatch != -1) {
            toolbarColor = primarySwatch;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(trackSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share line as title, then optional details in parentheses, then the URI if it is
     * shareable. Title "Song", artist "A" and year "1999" with no album give "Song (A, 1999)".
     * Without a title, the URI alone is used. A non-empty result goes through
     * R.string.listening_to; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String title;
        String artist;
        String album;
        String year;
        boolean addArtist;
        boolean addAlbum;
        boolean addYear;
        String text = "";
        if (currentItem != null) {
            title = currentItem.title;
            if (title != null && title.length() > 0) {
                artist = currentItem.artist;
                album = currentItem.album;
                year = currentItem.year;
                addArtist = artist != null && artist.length() > 0;
                addAlbum = album != null && album.length() > 0;
                addYear = year != null && year.length() > 0;
                if (addArtist || addAlbum || addYear) {
                    title += " (";
                    if (addArtist) {
                        title += artist;
                        if (addAlbum)
                            title += ", " + album;
                        if (addYear)
                            title += ", " + year;
                    } else if (addAlbum) {
                        title += album;
                        if (addYear)
                            title += ", " + year;
                    } else if (addYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (currentItem.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += currentItem.uri;
                }
                text = title;
            } else {
                title = currentItem.uri;
                if (title != null && title.length() > 0) {
                    text = currentItem.uri;
                }
            }
        }
        if (text.length() > 0)
            text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Saves the request and track index first, because the permission answer arrives later in
     * onRequestPermissionsResult. The request code passed to the system is the menu group (1–3),
     * which that method switches on.
     */
    private void requestPermissionThenSetRingtone(int request, int index) {
        pendingPermissionRequest = request;
        pendingPermissionCode = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The rationale dialog re-reads pendingPermissionRequest.
                                // Declining or cancelling clears both pending fields.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio470824.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingPermissionRequest);
                                } else {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionCode = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Storage permission is already granted, so the ringtone is set now and the pending fields
        // are cleared.
        switch (request) {
            case 1:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // Same mapping as in onRequestPermissionsResult. Request codes 1, 2 and 3 become
                // ringtone types 1, 2 and 4, so alarm is 3 → 4. Passing the request code straight
                // through would make getRingtoneTypeName throw for alarms.
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expand.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.action.LOAD", null, this,
                Audio470824_PlaylistManager.class);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470824_playlist.json");
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line. Item "Radio" with song "Tune"
            // becomes "Radio", newline, newline, "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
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
     * The handler was created with the activity on the main thread. Posting moves the dialog work
     * there, whatever thread the Shoutcast listener fires on.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;
                // Shuffle on keeps the current drawable and only switches to the active tint.
                case SHUFFLE:
                    color = activeTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled separately only when it is a different object.
            // Shuffling a shared instance twice is skipped.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat one uses its own icon. Off and all share an icon, and the tint tells them apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is set on both the service and the local playlist, then persisted under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener is passed twice, so callers tell the answers apart by `which`.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the service's
     * cached location.
     */
    private boolean isCachedFileAvailable(AudioCacheService service, String path) {
        return service != null && path != null && path.length() > 0
                && new File(service.getCachePath(path)).exists();
    }

    /**
     * A null URI never counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Sends the user to the system write-settings screen for this package. onActivityResult
     * continues under request code 50.
     */
    private void requestWriteSettingsThenSetRingtone(int request, int index) {
        pendingPermissionRequest = request;
        pendingPermissionCode = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.bramemex.rhomairamamp3"));
                            startActivityForResult(intent, 50);
                        } else {
                            pendingPermissionRequest = -1;
                            pendingPermissionCode = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's place
     * in it. If the service is playing something that matches neither the old nor the new
     * playlist, the service is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if the item at that index is still the
                    // item being played. Otherwise the played item is looked up in the new
                    // playlist, first by item and then by URI. An index of -1 leaves the new
                    // playlist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new playlist so the list shows
                // the same play or pause state after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text instead of queueing messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * -1 means no swatch. The active tint then comes from the toolbar theme's primary text color.
     * If the theme cannot be resolved, the previous active tint is kept.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }
        // The inactive tint defaults to the active one. When a toolbar theme exists, it becomes
        // that theme's secondary text color derived from the active tint.
        inactiveTint = activeTint;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), activeTint);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    /**
     * Requires mounted external storage, a playlist, a valid index and a non-stream item, and each
     * failure gets its own toast. The work itself is done by SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1, the phone ringtone, is refused on devices without telephony.
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The current index is moved even when nothing can play. Playback starts only if the adapter
     * has an item at that index and a service reference exists.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updatePlayerUi replace the title with
            // the service's now-playing text.
            trackTitleView = null;
            // The service reference can outlive the binding after a disconnect. In that case the
            // play intent is reused to bind again, and the UI updates in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only ringtone types 1, 2 and 4 are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * statusText keeps the last title so it survives recreation through onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager and saves it afterwards.
     * The seed playlist is passed through the manager's static setter, so it must be set before
     * the service starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio470824_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio470824/playlist_898883_657132_470824";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio470824_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio470824_track_files);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio470824_track_titles);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio470824_track_descriptions);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio470824_track_types);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470824_playlist.json");
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void setupRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, and later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio470824));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the row saved by savePlaybackState, defaulting to the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Precedence is isStopped() || (isPaused() && !samePlaylist). Autoplay only starts
                // when nothing is playing, or when the paused track belongs to another playlist,
                // so a track paused in this playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                // The pending track is consumed even when the condition above held it back, so
                // autoplay is tried only once.
                pendingAutoPlayTrack = -1;
            } else {
                // With nothing pending, return early and keep autoPlayPending unchanged.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.bramemex.rhomairamamp3.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            // The stored string must name a RepeatMode constant, because valueOf throws otherwise.
            // The default is a constant name, so the playlist and service fallbacks below apply
            // only when preferences are null.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            // Same rule as getRepeatMode. The stored name must be a ShuffleMode constant, and the
            // fallbacks apply only when preferences are null.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and that is saved as row 0. currentTrack may still
            // be saved as -1.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M), write-settings access needs no runtime grant, so it is treated as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE hides the ringtone
     * option.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item does not exist yet, only the flag is set, and onCreateOptionsMenu starts
     * the animation later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        // refreshAnimating means "start the refresh animation once the menu item exists". It
        // becomes true only when the item is not there yet, and onCreateOptionsMenu acts on it
        // later. It is saved as StartProgressWhenActionReady.
        refreshAnimating = startWhenReady;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Refreshes all player controls from the service. When the service is not on this playlist,
     * everything resets to "no track" with the time at 0:00.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when no title view has been looked up yet
                    // or the title still shows the placeholder, so a message set earlier is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second progress loop, which stops itself when playback
                    // pauses.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service is on this
                        // playlist. The time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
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
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.action.SAVE", null, this,
                Audio470824_PlaylistManager.class);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470824_playlist.json");
        // Like expandPlaylist, the playlist reaches the manager through its static setter, not
        // through the intent.
        Audio470824_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Visibility is restored after stopping, so the label is never left hidden mid-blink. Nothing
     * happens if the label was never looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dialog ids used with showDialog. They are handled here before falling back to
     * super.onCreateDialog, so they must not collide with ids the parent handles.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bramemex.rhomairamamp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists replace this activity's
     * playlist, a missing saved playlist triggers an expand, and an expand error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService must be decided before playlist is replaced below. It compares the
                // service's playlist with the old one, and it is false when there is no service or
                // the service is on a different playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio470824_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Repeat and shuffle come from preferences, so any modes stored in the loaded
                    // playlist file are overridden by the user's current choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is written straight back through the manager. In
                    // the EXPANDED branch below, the expand intent already asks the manager to
                    // save.
                    savePlaylist();
                    // audioService is non-null here, because updateService was set to false
                    // whenever it was null.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved playlist, so build one from resources.
            if ("com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio470824_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when no expanded playlist was returned.
                stopRefreshAnimation();
                return;
            }
            if (!"com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bramemex.rhomairamamp3.Audio470824.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has a visible effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Mirrors service broadcasts on the controls. A state change also redraws the list, so row
     * indicators follow the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service is playing this activity's
            // playlist, so another screen's playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.STATE");
                intent.getIntExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the "no track"
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position comes from the broadcast extra and defaults to 0 when absent.
            if ("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bramemex.rhomairamamp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // A title arriving after playback stopped is shown as blank, so a stale track
                    // name does not come back. An empty title becomes the "no track" text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bramemex.rhomairamamp3.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every track with the files on disk and with what
     * the service is playing. The work runs off the main thread. activity must be assigned before
     * execute, because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio470824 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService player = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean readable = NetworkUtils.isCacheEnabled();
                boolean writable = NetworkUtils.isDownloadAllowed();
                if (player != null) {
                    boolean samePlaylist = currentPlaylist.isSameAs(player.getPlaylist());
                    // With the service on another playlist, an empty item stands in for the
                    // current item. Each use of isCurrent is also paired with samePlaylist.
                    AudioItem currentItem = samePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded is cleared when storage is
                                    // unreadable or the cached file is gone.
                                    if (!(readable && activity.isCachedFileAvailable(cacheService, cacheItem.fileName))) {
                                        cacheService.setDownloadedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (readable && activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are re-queued only when storage is writable and
                                // the item can still be cached. A PLAYING or STREAMING status on
                                // anything other than the service's current item becomes STOPPED.
                                if (writable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped current item is left as it
                            // is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (readable && activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloadedFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (readable && activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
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
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is refreshed only when something changed and the task was not cancelled,
            // for example by onStop.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
