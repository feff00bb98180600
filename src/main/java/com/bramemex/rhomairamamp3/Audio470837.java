/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar, time labels and a now-playing line, and drives playback by binding to
 * AudioService and sending it action intents. The playlist is either built from resource arrays
 * or, when it can be expanded, loaded and expanded by Audio470837_PlaylistManager, which answers
 * through local broadcasts that replace the playlist field and hand it to the service. Player
 * broadcasts update the controls only while the service plays this screen's playlist, and a bound
 * AudioCacheService plus a background CacheSyncTask keep each row's download and play status in
 * line with the files on disk. Row context menus set ringtones after settings and storage
 * permission steps, share, show track details through two managed dialogs, and start or cancel
 * downloads. Services and receivers are bound and registered in onStart and released in onStop,
 * and the shuffle and repeat modes persist in shared preferences.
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
 * One instance receives the clicks of every control button, plus the row clicks and row context
 * menu requests that PlaylistAdapter forwards, so both the list and the control bar report to the
 * same state held in this activity.
 */
public class Audio470837 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the "material" parent is reachable from here.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * The adapter is created lazily by refreshList and is later handed each new playlist; many
     * handlers call notifyDataSetChanged on it so the rows redraw their play and download state.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only when onToolbarSwatchReady receives a value other than -1, and used there as the
     * background color of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Process-local broadcast channel; the three receivers below are registered on it in onStart
     * and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered, and onStart uses that null test so a second
     * onStart does not register a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Name of the shared preference file that stores the repeat and shuffle mode names; the list
     * scroll position and player state go instead to the activity-private file from
     * getPreferences.
     */
    private static final String AUDIO_PREFS         = "com.bramemex.rhomairamamp3.AudioActivity";
    private static final String REPEAT_MODE         = "REPEAT_MODE";
    private static final String PLAYLIST_MODE       = "PLAYLIST_MODE";

    /**
     * Keys of the saved instance state bundle, written in onSaveInstanceState and read back in
     * onCreate; the "AutoPlayTrack" key is read from the launching intent instead, as the index of
     * a track to start.
     */
    private static final String PLAY_TRACK_GETTING_INFO            = "GettingTrackInfo";
    private static final String PLAY_TRACK_AUTO_SET                = "AutoPlayTrack";
    private static final String PLAY_TRACK_TITLE_INFO              = "TrackInfoTitle";
    private static final String PLAY_TRACK_ALBUM_INFO              = "TrackInfoAlbum";
    private static final String PLAY_TRACK_ARTIST_INFO             = "TrackInfoArtist";
    private static final String PLAY_TRACK_YEAR_INFO               = "TrackInfoYear";
    private static final String PLAY_TRACK_SHOUTCAST_INFO          = "TrackInfoShoutcast";
    private static final String PLAY_TRACK_DESCRIPTION_INFO        = "TrackInfoDescription";
    private static final String PLAY_TRACK_SCROLLVIEW_Y            = "TrackInfoScrollY";
    private static final String PLAY_TRACK_SHOW_TRACK_INFO         = "ShowingTrackInfo";
    private static final String PLAY_TRACK_LAST_BAD_HTML           = "LastBad7Html";
    private static final String PLAY_TRACK_PROGRESS_VISIBLE         = "StartProgressWhenActionReady";
    private static final String PLAY_TRACK_SHOW_REFRESH_ACTION     = "NeedRefreshAction";
    private static final String PLAY_TRACK_EXPANDABLE              = "PlaylistIsExpandable";
    private static final String PLAY_TRACK_STATUS_TEXT             = "StatusText";

    int appNameId = -1;

    /**
     * Permission request in progress, as the context menu group that started it: 1 ringtone, 2
     * notification sound, 3 alarm, -1 none; together with pendingTrackIndex it survives the detour
     * through the system settings screen and the permission dialog, and each completion or cancel
     * path resets both to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refresh action of the options menu; null before the menu exists and whenever the playlist
     * cannot be refreshed, in which case showRefreshProgress records the request in
     * progressVisible instead.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was asked for before refreshItem existed; onCreateOptionsMenu shows it
     * once the item is created, and the flag is saved with the instance state.
     */
    private boolean progressVisible;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set true only for an
     * expandable playlist.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification; whichever of
     * onServiceConnected or refreshList first sees both a playlist and a bound service decides
     * whether to start playback and then clears it, so playback is started at most once per
     * launch.
     */
    private boolean autoPlayPending;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so quickly toggling shuffle or repeat replaces the
     * message text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint of the main controls and text; applyColors replaces it with the toolbar theme's text
     * color or with the swatch accent.
     */
    private int defaultColor = 0xdfffffff;
    /**
     * Tint of the shuffle and repeat indicators in their "off" look; applyColors derives it from
     * the toolbar theme's secondary text color.
     */
    private int accentColor = 0xdfffffff;

    /**
     * True from onServiceConnected until onStop unbinds; bindingPending covers the time between
     * bindService and the callback, so onStart and playTrackAt do not bind twice and onStop
     * unbinds in either state.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean bindingPending = false;

    /**
     * These flags gate both the context menu entries added in onCreateTrackContextMenu and the
     * matching actions in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Holds the return value of bindService until the connection arrives, is cleared by
     * onServiceDisconnected, and decides in onStop whether cacheConnection must be unbound.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheListener cacheListener;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;

    /**
     * Phase of the paused-state blink of the current time label; the blinker runnable flips it on
     * each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from metadata
     * callbacks run on the UI thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded once in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index taken from the launching intent on a fresh start; -1 when there is none, after
     * recreation, and once the index has been used or skipped.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * The playlist this screen shows; null until it is built from resources or delivered by the
     * playlist manager, and replaced by the service's own copy when onServiceConnected finds the
     * service already holds the same playlist.
     */
    private Playlist playlist;

    /**
     * On connection it picks up the service, syncs the controls, reconciles which playlist object
     * both sides use, and performs at most one pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder aBinder = (ServiceBinder)service;
            // The service object comes from the binder's serviceRef; later steps test audioService
            // for null before using it.
            audioService = (AudioService) aBinder.serviceRef.get();
            serviceBound = true;

            // Run first so the seek bar, times and title reflect the service's state before any
            // auto-play below changes it.
            refreshControls();

            // A service left paused on this playlist resumes the blinking time label that the
            // Paused broadcast would otherwise have started.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty playlist that is a different one,
                // neither branch runs: nothing is handed over and the service keeps playing its
                // own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // The service already holds this playlist: use its copy
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Sharing one object keeps the current index and shuffled order identical
                        // on both sides, so row highlighting follows what the service actually
                        // plays.
                        playlist = servicePlaylist;

                        // Each hand-off in this activity resets the service's start position to 0
                        // and turns its auto-play off before any explicit play request.
                        audioService.startPosition = 0;

                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // The service holds no playlist or an empty one, so it receives this screen's
                    // list.
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit index from the launching intent takes priority over the default
                // start at track 0. Both flags are cleared so a later rebind does not start
                // playback again. As in refreshList, playback starts only when the service is
                // stopped, or paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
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

            // Indicators are drawn from the stored modes now that the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, which lets playTrackAt
            // notice serviceBound is false and bind again.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is told its current file name, is asked by
     * requestMergeAndDelete to handle the activity-specific cache file, and then a CacheSyncTask
     * reconciles the playlist against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder cacheBinder = (ServiceBinder)service;
            cacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio470837_cache.dat");
            // A fresh task for each connection; onStop cancels it and drops the reference.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio470837.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Runs off the UI thread, walking every playlist item and correcting its cache entry:
     * downloaded flags against the files on disk and, when a player is bound, play statuses
     * against the player's state. The returned Boolean tells onPostExecute whether the list must
     * redraw. The creator must set activity before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute and read both in the background and in onPostExecute.
         */
        Audio470837 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // Becomes true as soon as any flag or status is written, and is the task's result.
            boolean changed = false;

            // Held locally, because onStop clears the activity's reference while this loop may
            // still be running, onDestroy clears audioService and a broadcast can replace the
            // playlist.
            AudioCacheService cacheService = activity.cacheService;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            if (playlist != null && cacheService != null) {

                // Every "file exists" test below is ANDed with wifiAlways. When isCacheEnabled() is
                // false, each item marked downloaded is therefore treated as missing and has its
                // downloaded flag cleared, even if the file is still on disk.
                boolean wifiAlways =  NetworkUtils.isCacheEnabled();
                boolean wifiQueue = NetworkUtils.isDownloadAllowed();

                // With a bound player both the file checks and the play status checks run; without
                // one only the file checks do.
                if (audioService != null) {

                    // Decides whether the service's current item can match rows of this list at
                    // all.
                    boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // For another playlist isCurrentItem is computed against AudioItem.empty()
                    // instead of the service's item.
                    AudioItem currentItem = thisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {

                        // onStop cancels the task with cancel(true); the loop stops at the next
                        // item and the result so far is still returned.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {

                            String file = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            boolean exists;

                            // Items with no cache entry skip the reconciliation below and only
                            // pass the play status step.
                            if (cacheService.hasEntry(file)) {

                                CacheItem cacheItem =
                                        cacheService.getCacheItem(file);

                                // Two states are reconciled: a downloaded flag whose file is gone
                                // is cleared, and an entry with status DOWNLOADED but no flag
                                // either gains the flag when its file exists or falls back to
                                // NONE.
                                if (cacheItem.downloaded) {

                                    // Worked example: fileName "a.mp3", isCacheEnabled() true and
                                    // the file present under getCachePath give exists true and no
                                    // change; if the file was deleted, exists is false, the flag
                                    // is cleared and changed becomes true.
                                    exists = wifiAlways &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(cacheService.getCachePath(cacheItem.fileName))).exists();

                                    if (!exists) {

                                        cacheService.setDownloadedFlag(file, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    // The same existence test as for flagged items; a null or
                                    // empty file name counts as missing.
                                    exists = wifiAlways &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(cacheService.getCachePath(cacheItem.fileName))).exists();

                                    if (exists) {
                                        cacheService.setDownloadedFlag(file, true);
                                    } else {
                                        cacheService.setItemStatus(file, CacheItem.CacheStatus.NONE);
                                    }

                                    // Set in both outcomes, because either a flag or a status was
                                    // written.
                                    changed = true;
                                }

                                // Queued downloads start only when isDownloadAllowed() allows it,
                                // and only for cacheable items that are not live streams.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                if (wifiQueue && cacheStatus == CacheItem.CacheStatus.QUEUED) {

                                    if (item.isCacheable() && !item.type.isLiveStream()) {

                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) {

                                    if (!thisPlaylist || !isCurrentItem) {

                                        cacheService.setItemStatus(file, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's status is then written from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused; in any
                            // other player state the status is left as it is.
                            if (thisPlaylist && isCurrentItem) {

                                if (audioService.isPlaying()) {

                                    if (audioService.isStreaming()) {

                                        cacheService.setItemStatus(file, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {

                                        cacheService.setItemStatus(file, CacheItem.CacheStatus.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (audioService.isPaused()) {

                                    cacheService.setItemStatus(file, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {

                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {

                            String file = item.uri;
                            boolean exists;

                            if (cacheService.hasEntry(file)) {

                                CacheItem cacheItem =
                                        cacheService.getCacheItem(file);

                                if (cacheItem.downloaded) {

                                    exists = wifiAlways &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(cacheService.getCachePath(cacheItem.fileName))).exists();

                                    if (!exists) {

                                        cacheService.setDownloadedFlag(file, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    exists = wifiAlways &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(cacheService.getCachePath(cacheItem.fileName))).exists();

                                    if (exists) {
                                        cacheService.setDownloadedFlag(file, true);
                                    } else {
                                        cacheService.setItemStatus(file, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes its result to onPostExecute as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {

            boolean changed = ((Boolean)result).booleanValue();

            // A cancelled task, no change, or a list that no longer exists means no redraw.
            if (!isCancelled() && changed && activity.recycler != null) {

                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            return;
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * The running cache reconciliation task; null when none is running or after onStop cancelled
     * it.
     */
    private CacheSyncTask cacheTask;

    /**
     * True while the track details dialog (id 2) is meant to be open; saved across recreation and
     * cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * View of the details dialog, replaced each time onCreateDialog builds dialog 2;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Fields of the details dialog, filled by showTrackInfo or by the file metadata callback and
     * read by onPrepareDialog; a null or empty value hides that section.
     */
    int trackInfoScrollY;
    String trackTitleInfo;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being loaded for the progress dialog (id 3); onPrepareDialog reads it
     * to start loading, and it is saved as a Parcelable so onCreate can tell a lookup was in
     * progress.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task; cancelled in onDestroy and when the progress dialog is cancelled, and
     * cleared when results arrive.
     */
    MetadataTask pendingLoader;

    /**
     * URI compared by isNewHtml; a live stream whose URI equals it skips the network fetch and
     * shows only the playlist details. Declared volatile, so a write from any thread is seen by
     * reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Blinks the current time label while paused; started on a Paused state and stopped by
     * stopBlink and onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run () {

                    if (currentTimeView != null) {

                        // The label is set from the flag before the flip, so with blinkVisible
                        // starting false the first tick hides the label and the next shows it.
                        currentTimeView.setVisibility(blinkVisible ?
                                View.VISIBLE : View.INVISIBLE);

                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Moves the seek bar and time label once a second while the service plays; the chain ends once
     * the service is not playing, audioService is null, or seekBar was cleared by onStop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run () {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position, and the label then shows "0:00".
                    if (position != -1) {

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {

                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying() == true) {

                        // Re-posting through the seek bar ties each next tick to that view's
                        // message queue.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the label up lazily and tolerates its absence, because the controls come from a
     * ViewStub that may not have been inflated.
     */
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Order matters here: the controls are inflated from the stub before buttons are looked up,
     * saved state is restored before the auto-play flags are derived, and the playlist is then
     * either built directly or requested from the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio470837_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlStub != null) {

            controlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it instead of
            // taking an id from the stub.
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();

            if (inflated == null) {

                controlStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached because updatePlayControls switches their visibility; the
        // other buttons only need their listener.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {

            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {

            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {

            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {

            imageButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip a full
        // relayout when rows change.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 means not yet resolved; the value is looked up once and later passed to
        // AppDefaults.getAppName for share texts.
        if (appNameId == -1) {

            appNameId = AppDefaults.getAppNameId(this);
        }

        // Restores the details dialog state, the title text, the deferred spinner and the refresh
        // flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(PLAY_TRACK_SHOW_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(PLAY_TRACK_LAST_BAD_HTML);

            pendingTrack = (AudioItem) savedInstanceState.getParcelable(PLAY_TRACK_GETTING_INFO);

            trackTitleInfo = savedInstanceState.getString(PLAY_TRACK_TITLE_INFO);
            trackAlbum = savedInstanceState.getString(PLAY_TRACK_ALBUM_INFO);
            trackArtist = savedInstanceState.getString(PLAY_TRACK_ARTIST_INFO);
            trackYear = savedInstanceState.getString(PLAY_TRACK_YEAR_INFO);
            trackShoutcast = savedInstanceState.getString(PLAY_TRACK_SHOUTCAST_INFO);
            trackDescription = savedInstanceState.getString(PLAY_TRACK_DESCRIPTION_INFO);
            trackInfoScrollY = savedInstanceState.getInt(PLAY_TRACK_SCROLLVIEW_Y, 0);

            statusText = savedInstanceState.getString(PLAY_TRACK_STATUS_TEXT);
            // The saved title is shown at once so the bar does not flash empty before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressVisible = savedInstanceState.getBoolean(PLAY_TRACK_PROGRESS_VISIBLE);
            refreshNeeded = savedInstanceState.getBoolean(PLAY_TRACK_SHOW_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAY_TRACK_EXPANDABLE);
        }

        boolean autoPlay = false;

        Intent i = getIntent();
        if (i != null) {

            // Read only on a fresh start, so recreating the activity after rotation does not start
            // the chosen track again.
            autoPlayTrack = savedInstanceState == null ? i.getIntExtra(PLAY_TRACK_AUTO_SET, -1) : -1;
            autoPlay = i.getBooleanExtra("fromNotification", false);
        }

        // Worked example: a launch with no saved state and no "fromNotification" extra gives true;
        // a launch from the notification or any recreation gives false.
        autoPlayPending = (savedInstanceState == null && !autoPlay);

        // When the manager is already loading or expanding, no second request is made; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio470837_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio470837_track_types, R.array.Audio470837_track_files);

            if (playlistExpandable) {

                // Keeps the refresh action in the options menu for expandable playlists.
                refreshNeeded = true;
                boolean hasTrackInfo = showingTrackInfo || pendingTrack != null;

                // A day old playlist is reloaded; with track info pending any saved copy is used
                startPlaylistLoad(hasTrackInfo ? 0L : 86400000L);
            }
            else {

                // A fixed playlist is built from four parallel resource arrays, with the stored
                // shuffle and repeat modes and the class name as its id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio470837/playlist_898883_657132_470837";

                Playlist.PlaylistBuilder loaded = builder.fromResources(
                        this,
                        R.array.Audio470837_track_files,
                        R.array.Audio470837_track_titles,
                        R.array.Audio470837_track_descriptions,
                        R.array.Audio470837_track_types
                );

                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();

                playlist = loaded.build();

                // In onCreate the service is not bound yet, since binding begins in onStart, so
                // the auto-play part of refreshList waits and onServiceConnected performs it
                // instead.
                refreshList();
            }
        }
        else {

            // Only a fresh start recomputes these flags; after recreation the restored values are
            // kept, and the playlist stays null until the manager's broadcast arrives.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio470837_track_types, R.array.Audio470837_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Audio470837_PlaylistManager.isExpanding(this)) {
                // Before the menu exists this only records progressVisible, and the spinner
                // appears when onCreateOptionsMenu runs.
                showRefreshProgress();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColors for the toolbar theme's colors until onToolbarSwatchReady supplies
        // an accent.
        applyColors(-1);
    }

    /**
     * -1 in either argument means that color is not available; the toolbar color changes the
     * controls bar background and the accent recolors the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarDefault, int actualAccent) {

        if (toolbarDefault != -1) {
            toolbarColor = toolbarDefault;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(actualAccent);
    }

    /**
     * Worked example: with actualAccent -1 and a resolvable toolbar_theme, defaultColor becomes
     * that theme's text color and accentColor its secondary text color; when the theme attribute
     * does not resolve, defaultColor keeps its previous value and accentColor copies it.
     */
    private void applyColors(int actualAccent) {

        if (actualAccent == -1) {

            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {

                actualAccent = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                defaultColor = actualAccent;
            }
        }
        else {

            defaultColor = actualAccent;
        }

        accentColor = defaultColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), defaultColor);
        }

        ImageView iv;

        // Play, pause, previous, next, title and both time labels use defaultColor; the shuffle
        // and repeat indicators start in accentColor, the "off" look, until the indicator methods
        // recolor them.
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(defaultColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(defaultColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(defaultColor);
        }
    }

    /**
     * May be called from a metadata callback on another thread, so all dialog and field work is
     * posted to the UI handler; the pending state is cleared first so onDestroy and the progress
     * dialog's cancel listener find no task to cancel.
     */
    void showTrackInfo(AudioItem item, final StreamInfo result) {

        final AudioItem item2 = item;

        pendingLoader = null;
        pendingTrack = null;

        if (handler != null) {

            handler.post(new Runnable () {

                @Override
                public void run () {
                    // Removing the progress dialog (id 3) before showing details (id 2) keeps only
                    // one dialog on screen.
                    removeDialog(3);

                    String status = "";

                    // Identity comparison: it matches only the very object StreamInfo.empty()
                    // returns. In that case, or with no result, only the playlist title is shown
                    // and the status is empty.
                    if ((result == null) || (result == StreamInfo.empty())) {

                        trackTitleInfo = item2.title;
                        status = "";
                    }
                    else {

                        // Worked example: playlist title "Radio One" and song title "Tune" give
                        // "Radio One", a blank line, then "Tune"; an empty song title leaves just
                        // "Radio One".
                        String line = System.getProperty("line.separator");

                        trackTitleInfo = result.getSongTitle().length() > 0 ?
                                item2.title + line + line + result.getSongTitle() :
                                item2.title;

                        // The status block is one line for online or offline, chosen by a non-zero
                        // result.status, followed by lines for current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        status = getString(
                                result.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline
                        );
                        status += line + getString(
                                R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners),
                                Integer.valueOf(result.uniqueListeners)
                        );
                        status += line + getString(
                                R.string.metadata_peak_listeners,
                                Integer.valueOf(result.peakListeners)
                        );
                        status += line + getString(
                                R.string.metadata_max_listeners,
                                Integer.valueOf(result.maxListeners)
                        );
                        status += line + getString(
                                R.string.metadata_bitrate,
                                Integer.valueOf(result.bitrate)
                        );
                    }

                    trackShoutcast = status;
                    // Artist, album and year are cleared so values from a previously shown file
                    // track do not appear for a stream.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item2.description;
                    // A new details dialog starts at the top, unlike a recreated one whose scroll
                    // position was saved.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item2.uri);
                }
            });
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the localized label used in toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {

        int msgId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: msgId = R.string.ringtone;               break;
            case RingtoneManager.TYPE_NOTIFICATION: msgId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: msgId = R.string.alarm_sound;               break;
            default: throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(msgId);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * holds a track and that the track is not a live stream, and for ringtones that the device has
     * a phone; only then does SetRingtoneService receive the item, the playlist folder and the
     * sound type.
     */
    private void setSoundFromTrack(int trackIndex, int soundType) {

        final String MICROSD_PREFIX = "mounted";

        // Environment reports a writable external storage as "mounted"; any other state, read-only
        // included, stops here with a toast.
        if (!MICROSD_PREFIX.equals(Environment.getExternalStorageState())) {

            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType) }),
                    Toast.LENGTH_LONG
            ) .show();
            return;
        }

        AudioItem desiredTrack = null;

        if (playlist != null) {

            // An invalid index leaves desiredTrack null, which ends in the "could not get selected
            // item" toast below.
            if (playlist.isValidIndex(trackIndex)) {

                desiredTrack = playlist.getItem(trackIndex);
            }
        }
        else {

            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ) .show();
            return;
        }

        if (desiredTrack != null) {

            if (desiredTrack.type.isLiveStream()) {

                Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType) }),
                        Toast.LENGTH_LONG
                ).show();
            }
            else {

                // Notifications and alarms are still allowed on a device without a phone; only the
                // ringtone is refused.
                if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {

                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_ITEM", desiredTrack);
                intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_TYPE", soundType);

                startService(intent);
            }
        }
        else {

            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
            ) .show();
        }
    }

    /**
     * The index is stored on this screen's playlist even when nothing can play; with a service
     * available the playlist is handed over and a play intent carrying the index is sent through
     * startService, so playback is not tied to this activity's binding.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {

            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

        if (adapter != null) {
            // The item is read through the adapter, so a position outside its list yields no item
            // and nothing is sent.
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes the next refreshControls replace the title
                // with the service's now-playing text.
                trackTitleView = null;

                // audioService can remain set after a disconnect while serviceBound is false, so a
                // new binding is started here.
                if (serviceBound == false) {

                    bindingPending = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else {

                    refreshControls();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored while the service plays another playlist, so this screen's
     * controls only ever follow its own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.STATE");
                intent.getIntExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw, so the service must send
                // one of the PlaybackState names.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

                switch (playerState) {

                    // Stopped resets the seek bar and time, shows the play button, ends blinking
                    // and blanks the title unless it already reads "no track".
                    case Stopped: {

                        if (seekBar == null) {

                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayControls(false);

                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Preparing shows the service's now-playing text and the pause button with
                    // position zero before playback has begun.
                    case Preparing: {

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
                    }

                    case Playing: {

                        // refreshControls sets the bar's maximum from the track duration and
                        // starts the once-a-second progress updates.
                        refreshControls();
                        updatePlayControls(true);
                        stopBlink();
                        break;
                    }

                    case Paused: {

                        updatePlayControls(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Row icons depend on the playback state, so all rows redraw after any state
                // change.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek bar is only updated when it is already cached, because this broadcast
                // does not look it up.
                if (seekBar != null) {

                    int position = intent.getIntExtra("com.bramemex.rhomairamamp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.NOW_PLAYING_TEXT");

                // Worked example: an empty text shows "no track"; a non-empty text while the
                // service is stopped and the title is not "no track" is replaced by "", so a
                // stopped player keeps a blank title.
                if (text == null || text.length() == 0) {

                    text = getString(R.string.no_track);
                }
                else {

                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {

                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if (!"com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bramemex.rhomairamamp3.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");

                if (message != null) {

                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved with the
     * instance state.
     */
    private void setTrackTitle(String trackTitle) {

        statusText = trackTitle;

        if (trackTitleView == null) {

            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {

            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Worked example: with lastBadHtml equal to the stream's URI this returns false; a different
     * URI returns true; a null URI returns false.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    private void updatePlayControls(boolean showPause) {

        // Worked example: showPause true while another playlist plays still shows the play button,
        // so this screen never offers pause for a list it is not playing.
        boolean showStop = showPause && isPlayingCurrentPlaylist();

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (showStop) {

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

            if (showStop) {

                pauseButton.setVisibility(View.VISIBLE);
            }
            else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again on each call and configures every control either from the
     * service when it plays this playlist, or to the idle "no track" state otherwise.
     */
    private void refreshControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                // Without a track the bar is enabled but left at zero, and times and title are not
                // touched.
                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it has no cached view, no text, or "no
                    // track", so a message already shown, such as an error, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {

                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {

                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // -1 from getDuration means unknown and shows as "0:00".
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying() == true) {

                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {

                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call; user drags seek the service only
                // when it plays this playlist, while the time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            if (fromUser) {

                                if (audioService != null) {

                                    if (isPlayingCurrentPlaylist()) {

                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }
                    }
                );

                updatePlayControls(audioService.isPlaying());
            }
            else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayControls(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The blinker is only stopped when the label is cached; the label is then forced visible so a
     * stop during the hidden phase does not leave it blank.
     */
    private void stopBlink() {

        if (blinker != null) {

            if (currentTimeView != null) {

                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor; ONE_TRACK the repeat-one icon in
     * defaultColor; ALL_TRACKS the plain icon in defaultColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {

        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {

            int color = 0;

            switch (mode) {

                case OFF: {

                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                }

                case ONE_TRACK: {

                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultColor;
                    break;
                }

                case ALL_TRACKS: {

                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultColor;
                    break;
                }

                default: {

                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            iv.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in accentColor; SHUFFLE keeps the current icon and tints
     * it with defaultColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {

        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (ib != null) {

            int color = 0;

            switch (mode) {

                case SEQUENTIAL: {

                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                }

                case SHUFFLE: {

                    color = defaultColor;
                    break;
                }

                default: {

                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            ib.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, persists it and optionally
     * toasts; with SHUFFLE the service's list is shuffled only when its order differs from this
     * one, so a shared playlist object is not shuffled twice.
     */
    private void applyShuffleMode(Playlist.ShuffleMode playMode, String toastMsg) {

        if (playlist != null) {

            playlist.shuffleMode = playMode;

            if (playMode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = playMode;

            if (playMode == Playlist.ShuffleMode.SHUFFLE) {

                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(PLAYLIST_MODE, playMode.name());
                // commit writes synchronously, so the mode is stored before any later
                // getShuffleMode reads it.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The service, this screen's playlist, the indicator and the stored preference all receive the
     * same mode, in that order.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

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

    private SharedPreferences getPrefs() {

        return getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF when none was saved; a stored name that is not a RepeatMode
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {

        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode mode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;

        if (mode == null) {

            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default; a stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode mode = prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (mode == null) {

            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Creates or updates the adapter, restores the saved scroll position and, once the service is
     * bound, performs the single pending auto-play.
     */
    private void refreshList() {

        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {

            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470837));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The activity-private preferences written by saveListState, separate from the AUDIO_PREFS
        // file that holds the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {

            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Worked example: a service paused on another playlist starts this track; paused
                // on this playlist it does not, so returning to the screen does not restart a
                // paused track.
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {

                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {

                boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {

                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * The playlist is handed over through Audio470837_PlaylistManager's static setter before the
     * SAVE intent is sent; the manager answers with PLAYLIST_SAVED or ERROR, which the receiver
     * does not act on.
     */
    private void savePlaylistIfNeeded() {

        Intent intent = new Intent(
                "com.bramemex.rhomairamamp3.Audio470837.PlaylistManager.action.SAVE",
                null,
                this,
                Audio470837_PlaylistManager.class
        );

        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470837_playlist.json");

        Audio470837_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListState() {

        if (layoutManager != null) {

            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {

                        // Player state and current index go with the scroll position into the same
                        // preference file.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The single test for "the service is playing this screen's list", shared by the receivers,
     * the controls and the prev and next buttons.
     */
    private boolean isPlayingCurrentPlaylist() {

        return (audioService != null && playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * maxAge is passed to the manager with the JSON file name; it answers with PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources.
     */
    private void startPlaylistLoad(long maxAge) {

        Intent intent = new Intent(
            "com.bramemex.rhomairamamp3.Audio470837.PlaylistManager.action.LOAD",
            null,
            this,
            Audio470837_PlaylistManager.class
        );

        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470837_playlist.json");
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    // Hands a newly loaded playlist to the service, carrying over its current track
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.checkConsistency();

                // When the service's list equals the old list the index is taken as is; otherwise
                // the service must hold the same playlist as the new one, or the method returns
                // without handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {

                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // Worked example: the service's index -1, or an item there differing from the
                    // playing one, makes the playing item be found in the new list by identity and
                    // then by URI; a track moved from position 4 to 6 yields 6, and a vanished
                    // track yields -1, which is not applied.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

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

                // The new list records the service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean canWriteSettings() {

        // Writing system settings needs an explicit grant from API 23 on; earlier versions always
        // allow it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers which sound to set and for which track, then asks the user to open the system
     * screen that grants write-settings access; onActivityResult with request code 50 continues
     * the flow.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {

        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(

                getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent;

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {

                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this application's own
                                // package, so the grant applies to this app.
                                intent.setData(Uri.parse("package:com.bramemex.rhomairamamp3"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {

                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {

                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * With storage permission already granted the sound is set at once; otherwise either an
     * explanation dialog or the system request is shown, and onRequestPermissionsResult finishes
     * the job using the stored track index.
     */
    private void requestSoundPermission(int permissionRequestCode, final int trackIndex) {

        pendingPermissionCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(

                        getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE: {

                                        // pendingPermissionCode serves as the request code, so
                                        // onRequestPermissionsResult can map 1, 2 and 3 to the
                                        // sound types.
                                        ActivityCompat.requestPermissions(
                                                Audio470837.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode
                                        );
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {

                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    default: {

                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

                return;
            }

            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            return;
        }

        // Reached only with permission granted; pendingPermissionCode was set from the argument
        // above, so this switch follows the group id of the context menu.
        switch (pendingPermissionCode) {

            case 1: {
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back-press and outside taps.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    private boolean hasPhone() {

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Without a TelephonyManager the device is assumed to have a phone.
        return manager != null ? manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
    }

    /**
     * The details dialog's scroll position is read from its live view only while it is showing;
     * otherwise the key is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {

            outState.putParcelable(PLAY_TRACK_GETTING_INFO, pendingTrack);
        }

        outState.putString(PLAY_TRACK_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(PLAY_TRACK_SHOW_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {

                trackInfoScrollY = sv.getScrollY();
                outState.putInt(PLAY_TRACK_SCROLLVIEW_Y, trackInfoScrollY);
            }
        }

        outState.putString(PLAY_TRACK_TITLE_INFO, trackTitleInfo);
        outState.putString(PLAY_TRACK_ALBUM_INFO, trackAlbum);
        outState.putString(PLAY_TRACK_ARTIST_INFO, trackArtist);
        outState.putString(PLAY_TRACK_YEAR_INFO, trackYear);
        outState.putString(PLAY_TRACK_SHOUTCAST_INFO, trackShoutcast);
        outState.putString(PLAY_TRACK_DESCRIPTION_INFO, trackDescription);

        outState.putBoolean(PLAY_TRACK_PROGRESS_VISIBLE, progressVisible);
        outState.putBoolean(PLAY_TRACK_SHOW_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAY_TRACK_EXPANDABLE, playlistExpandable);

        outState.putString(PLAY_TRACK_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Share is forced into the action bar when enabled; refresh is kept only for expandable
     * playlists, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {

            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {

                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {

            refreshItem = menu.findItem(R.id.refresh);

            if (progressVisible) {
                showRefreshProgress();
            }
        }
        else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Each submenu checks the entry that matches the stored mode, so the checkmarks reflect
        // the preferences rather than the service.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {

            SubMenu sub = item.getSubMenu();

            if (sub != null) {

                Playlist.ShuffleMode mode = getShuffleMode();

                item = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {

            SubMenu sub = item.getSubMenu();

            if (sub != null) {

                Playlist.RepeatMode mode = getRepeatMode();

                int repeatId = R.id.repeat_mode_off;

                switch (mode) {

                    case ONE_TRACK: {

                        repeatId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {

                        repeatId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                        break;
                }

                item = sub.findItem(repeatId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId) {

            case R.id.refresh: {

                // The scroll position is saved before expanding because the new playlist will
                // reset the list.
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {

                String songTitle = "";

                // Worked example: now-playing text "Song A" gives "listening to" around "Song A";
                // a remote item then adds a space and its URI; with no track, the current playlist
                // item is described instead, and an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {

                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {

                        songTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem playable = audioService.getCurrentItem();

                    if (playable != null && playable.isRemote()) {

                        if (songTitle.length() > 0) {
                            songTitle += " ";
                        }

                        songTitle += playable.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    songTitle = describeTrack(playlist.getCurrentItem());
                }

                String shareMsg = songTitle.length() == 0 ? getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId)) : songTitle;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMsg);

                startActivity(intent);
                break;
            }

            case R.id.goto_current_track: {

                // This entry always shows the "no current track" toast.
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG
                ).show();

                break;
            }

            case R.id.stop: {

                if (audioService != null) {

                    startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass())
                    );
                }

                break;
            }

            case R.id.shuffle_mode_on: {

                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false so the base class also receives the item after the mode has
                // been applied.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {

                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {

                // Without a playlist the repeat entries are passed on to the base class unchanged.
                if (playlist != null) {

                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {

                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all: {

                if (playlist != null) {

                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {

                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {

                if (playlist != null) {

                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {

                    handled = false;
                }

                break;
            }

            default: {

                handled = false;
                break;
            }
        }

        if (!handled) {

            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on pause keeps the scroll position even when the activity is later destroyed
        // without onStop.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Unbinding and receiver removal already happened in onStop; this cancels a running metadata
     * lookup, drops the service reference and stops the blinker.
     */
    @Override
    protected void onDestroy() {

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
    public void onClick(View viewClicked) {

        if (viewClicked != null) {

            switch (viewClicked.getId()) {

                case R.id.play: {

                    if (audioService != null) {

                        // Play hands this screen's playlist to the service and starts its current
                        // index, or index 0 when there is no playlist.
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
                }

                case R.id.pause: {

                    if (audioService != null) {

                        startService(
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass())
                        );
                    }

                    break;
                }

                case R.id.stop: {

                    if (audioService != null) {

                        startService(
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass())
                        );
                    }

                    break;
                }

                case R.id.prev: {

                    // The service moves to the previous track when it plays this list; otherwise
                    // only this list's index moves and the rows redraw, without starting playback.
                    if (isPlayingCurrentPlaylist()) {

                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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

                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }

                    break;
                }

                case R.id.next: {

                    if (isPlayingCurrentPlaylist()) {

                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else {

                        if (playlist != null) {

                            // MANUAL marks the step as user-requested for Playlist.next.
                            playlist.next(Playlist.TrackAdvance.MANUAL);

                            RecyclerView.Adapter adapter = recycler.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {

                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }

                    break;
                }

                case R.id.indicator_shuffle: {

                    Playlist.ShuffleMode playMode = getShuffleMode();

                    // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
                    if (playMode == Playlist.ShuffleMode.SEQUENTIAL) {

                        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {

                        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                case R.id.indicator_repeat: {

                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Tapping cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
                    // to OFF.
                    switch (repeatMode) {

                        case OFF: {

                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ALL_TRACKS: {

                            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }

                        case ONE_TRACK: {

                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        default:
                            break;
                    }

                    break;
                }
            }
        }
    }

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
     * Takes playlists delivered by the manager through its static current playlist, applies the
     * stored modes and passes them to the service; it also chains a failed load into an expansion
     * and hides the spinner when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.bramemex.rhomairamamp3.Audio470837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same one as the old list, which decides below whether the service
                // is given the new list.
                boolean isPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();

                // The manager hands the playlist over through a static field rather than the
                // intent.
                Playlist newPlaylist = Audio470837_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    // Stored preferences override the modes saved inside the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved again through the manager.
                    savePlaylistIfNeeded();

                    if (isPlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {

                        if (audioService.getState() == AudioService.PlaybackState.Paused) {

                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.bramemex.rhomairamamp3.Audio470837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A load that found nothing usable falls back to expanding the playlist from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.bramemex.rhomairamamp3.Audio470837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();

                Playlist newPlaylist = Audio470837_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save request here, because the EXPAND intent already asked the manager to
                    // save after expanding.
                    if (isPlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager delivered no playlist.
                hideRefreshProgress();
            }
            else if ("com.bramemex.rhomairamamp3.Audio470837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.bramemex.rhomairamamp3.Audio470837.PlaylistManager.broadcast.ERROR".equals(action)) {

                String errorStatus = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

                    // Only an expansion error ends the spinner; saving and loading errors are
                    // ignored here.
                    switch (status) {

                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {

                            hideRefreshProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying path, modes and id, passes the four
     * resource array ids and the JSON file name, asks it to save afterwards, and shows the spinner
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.bramemex.rhomairamamp3.Audio470837.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio470837_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio470837/playlist_898883_657132_470837";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio470837_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio470837_track_files
        );
        intent.putExtra(
                "com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio470837_track_titles
        );
        intent.putExtra(
                "com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio470837_track_descriptions
        );

        intent.putExtra(
                "com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio470837_track_types
        );

        intent.putExtra(
                "com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",
                "Audio470837_playlist.json"
        );

        intent.putExtra(
                "com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        startService(intent);

        showRefreshProgress();
    }

    /**
     * With the menu item present the spinner replaces it immediately; otherwise the request is
     * remembered in progressVisible for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {

        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressVisible = false;
        }
        else {

            // Shown once the menu item exists
            progressVisible = true;
        }
    }

    private void hideRefreshProgress() {

        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressVisible = false;
    }

    /**
     * Dialog 2 shows the track details and dialog 3 is the indeterminate progress shown while they
     * load; onPrepareDialog fills dialog 2 and starts the loading for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case 2: {

                // A new view for each creation, so a recreated activity fills a fresh view through
                // onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(
                        trackInfoView
                    )
                    .setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    );

                return builder.create();
            }

            case 3: {

                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {

                            // Cancelling with no task running leaves the dialog to the system's
                            // own dismissal.
                            if (pendingLoader != null) {

                                pendingLoader.cancel(true);

                                pendingLoader = null;
                                pendingTrack = null;

                                removeDialog(3);
                            }
                        }
                    }
                );

                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs on every showDialog; for dialog 2 it fills the sections from the fields, for dialog 3
     * it starts the metadata lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        int visibility;
        TextView tv;

        switch (id) {

            case 2: {

                if (showingTrackInfo && trackInfoView != null) {

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title shows the "track has no title" text.
                        tv.setText((trackTitleInfo != null && trackTitleInfo.length() > 0) ? trackTitleInfo : getString(R.string.track_has_no_title));
                    }

                    // Artist

                    View ruleTop = trackInfoView.findViewById(R.id.artist_heading);
                    View ruleBottom = trackInfoView.findViewById(R.id.artist_line);

                    TextView subTitle = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section below follows one rule: heading, divider and text are shown
                    // together when the value is non-empty and all hidden otherwise.
                    if (trackArtist != null && trackArtist.length() > 0) {

                        if (ruleTop != null) {
                            ruleTop.setVisibility(View.VISIBLE);
                        }

                        if (ruleBottom != null) {
                            ruleBottom.setVisibility(View.VISIBLE);
                        }

                        if (subTitle != null) {

                            subTitle.setText(trackArtist);
                            subTitle.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        visibility = View.GONE;

                        if (ruleTop != null) {
                            ruleTop.setVisibility(visibility);
                        }

                        if (ruleBottom != null) {
                            ruleBottom.setVisibility(visibility);
                        }

                        if (subTitle != null) {
                            subTitle.setVisibility(visibility);
                        }
                    }

                    // Album

                    ruleTop = trackInfoView.findViewById(R.id.album_heading);
                    ruleBottom = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0) {

                        if (ruleTop != null) {
                            ruleTop.setVisibility(View.VISIBLE);
                        }

                        if (ruleBottom != null) {
                            ruleBottom.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {

                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        visibility = View.GONE;

                        if (ruleTop != null) {
                            ruleTop.setVisibility(visibility);
                        }

                        if (ruleBottom != null) {
                            ruleBottom.setVisibility(visibility);
                        }

                        if (tv != null) {
                            tv.setVisibility(visibility);
                        }
                    }

                    // Year

                    ruleTop = trackInfoView.findViewById(R.id.year_heading);
                    ruleBottom = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0) {

                        if (ruleTop != null) {
                            ruleTop.setVisibility(View.VISIBLE);
                        }

                        if (ruleBottom != null) {
                            ruleBottom.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {

                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        visibility = View.GONE;

                        if (ruleTop != null) {
                            ruleTop.setVisibility(visibility);
                        }

                        if (ruleBottom != null) {
                            ruleBottom.setVisibility(visibility);
                        }

                        if (tv != null) {
                            tv.setVisibility(visibility);
                        }
                    }

                    // Shoutcast

                    ruleTop = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ruleBottom = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0) {

                        if (ruleTop != null) {
                            ruleTop.setVisibility(View.VISIBLE);
                        }

                        if (ruleBottom != null) {
                            ruleBottom.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {

                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        visibility = View.GONE;

                        if (ruleTop != null) {
                            ruleTop.setVisibility(visibility);
                        }

                        if (ruleBottom != null) {
                            ruleBottom.setVisibility(visibility);
                        }

                        if (tv != null) {
                            tv.setVisibility(visibility);
                        }
                    }

                    // Description

                    ruleTop = trackInfoView.findViewById(R.id.description_heading);
                    ruleBottom = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0) {

                        if (ruleTop != null) {
                            ruleTop.setVisibility(View.VISIBLE);
                        }

                        if (ruleBottom != null) {
                            ruleBottom.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {

                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (sv != null) {

                                // Posted so the scroll happens after the dialog has laid out its
                                // text; this restore runs only when a description is present.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {

                        visibility = View.GONE;

                        if (ruleTop != null) {
                            ruleTop.setVisibility(visibility);
                        }

                        if (ruleBottom != null) {
                            ruleBottom.setVisibility(visibility);
                        }

                        if (tv != null) {
                            tv.setVisibility(visibility);
                        }
                    }
                }

                break;
            }

            case 3: {

                // Live streams fetch stream metadata unless their URI equals lastBadHtml; other
                // tracks read tags from the bundled asset or from the file, and each path ends in
                // showDialog(2).
                final AudioItem item = pendingTrack;

                if (item != null) {

                    if (item.type.isLiveStream()) {

                        // Worked example: lastBadHtml "s1" and stream URI "s2" start a fetch; a
                        // URI of "s1" shows the playlist details at once.
                        if (isNewHtml(item.uri)) {

                            pendingTrack = item;

                            pendingLoader = new FetchMetadataTask(new Audio470837MetadataListener(this, item));
                            pendingLoader.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {

                        pendingTrack = item;

                        // Called with the tags read from the track, or null when they could not be
                        // read, and posts to the UI thread before touching dialogs.
                        DialogCallback fileHandler = new DialogCallback() {

                            @Override
                            public void onTrackInfo(final TrackInfo info) {

                                pendingLoader = null;
                                pendingTrack = null;

                                if (handler != null) {

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            // An empty metadata title falls back to the playlist
                                            // title; album, artist and year are shown as returned,
                                            // and left empty for a track that could not be read.
                                            trackTitleInfo = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
                                            trackAlbum = info != null ? info.album : "";
                                            trackArtist = info != null ? info.artist : "";
                                            trackYear = info != null ? info.year : "";
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {

                            AssetMetadataTask okTask = new AssetMetadataTask(fileHandler);
                            pendingLoader = okTask;

                            try {

                                String filename = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;

                                // Worked example: folder "tracks" and URI "a.mp3" open
                                // "tracks/a.mp3"; a null or empty folder opens "a.mp3".
                                String fileAndPath = (audioFolder != null && !"".equals(audioFolder)) ?
                                        audioFolder + "/" + filename : filename;

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the catch then shows the dialog with only the
                                // playlist details.
                                AssetFileDescriptor afd = getAssets().openFd(fileAndPath);
                                okTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException ioex) {

                                ioex.printStackTrace();

                                pendingLoader = null;
                                pendingTrack = null;

                                if (handler != null) {

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {

                            FileMetadataTask diskTask = new FileMetadataTask(fileHandler);

                            pendingLoader = diskTask;
                            diskTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {

                    // Posted so the dialog is removed after the current show call has returned; the
                    // lookup is reported as failed.
                    if (handler != null) {

                        handler.post(new Audio470837ErrorRunnable(this));
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes 1 to 3 are the context menu groups passed through requestSoundPermission;
        // any other code goes to the base class, and the pending state is reset in every case.
        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code used by requestWriteSettings; with the grant present the flow
        // continues to the storage permission step, otherwise the pending request is dropped.
        if (requestCode == 50) {

            if (canWriteSettings()) {

                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {

                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The group id selects the action and the item id carries the track position, as added in
     * onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();

        // An item id of -1 carries no track position, so the base class handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case 1: {

                // Setting a sound needs write-settings access first, then the storage permission.
                if (ringtoneEnabled) {

                    if (canWriteSettings()) {
                        requestSoundPermission(1, id);
                    }
                    else {
                        requestWriteSettings(1, id);
                    }
                }

                break;
            }

            case 2: {

                if (notificationEnabled) {

                    if (canWriteSettings()) {
                        requestSoundPermission(2, id);
                    }
                    else {
                        requestWriteSettings(2, id);
                    }
                }

                break;
            }

            case 3: {

                if (alarmEnabled) {

                    if (canWriteSettings()) {
                        requestSoundPermission(3, id);
                    }
                    else {
                        requestWriteSettings(3, id);
                    }
                }

                break;
            }

            case 4: {

                if (shareEnabled) {

                    Intent intent = null;

                    if (playlist != null) {

                        AudioItem item2 = playlist.getItem(id);

                        if (item2 != null) {

                            // An empty description falls back to "listening to" with the app name.
                            String title = describeTrack(item2);

                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else {

                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {

                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }

            case 6: {

                if (playlist != null) {

                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null) {

                        item2.type.isLiveStream();

                        // Only pendingTrack is set here; showDialog(3) leads to onPrepareDialog,
                        // which starts the lookup.
                        pendingTrack = item2;
                        showDialog(3);
                    }
                }

                break;
            }

            // Download the track and play it once it is cached
            case 11: {

                if (playlist != null) {

                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {

                        // A new request code keeps this PendingIntent from matching one made
                        // earlier with the same intent.
                        final int requestCode = IdGenerator.next();

                        Playlist playlist2 = playlist;
                        String title = item2.title;

                        // The play intent targets AudioService directly with the track index,
                        // playlist id, manager action prefix, title, and a PendingIntent that
                        // reloads the playlist file, so playback can start after the download
                        // without this activity.
                        Intent playIntent = new Intent(
                            "com.bramemex.rhomairamamp3.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class
                        );

                        playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);

                        if (playlist2 != null){

                            playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_ID", playlist2.id);
                        }

                        playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_MANAGER_PREFIX", Audio470837_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {

                            playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio470837_PlaylistManager.createLoadIntent(this, "Audio470837_playlist.json");

                        playIntent.putExtra(
                            "com.bramemex.rhomairamamp3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0
                            )
                        );

                        // The cache service is handed this PendingIntent and asked to auto-play
                        // once the download finishes; a null result stops here with a toast.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent == null) {

                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG
                            ).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts the service with the same URI and auto-play intent.
                        if (cacheService != null) {

                            cacheService.startDownload(item2.uri, false, true, autoplayIntent);
                        }
                        else {

                            Intent intent2 = new Intent(
                                    "com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            intent2.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", item2.uri);
                            intent2.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", true);
                            intent2.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT", autoplayIntent);

                            startService(intent2);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }

            case 12: {

                if (playlist != null) {

                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {

                        if (cacheService != null) {

                            cacheService.downloadFile(item2.uri);
                        }
                        else {

                            Intent intent2 = new Intent(
                                    "com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            intent2.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", item2.uri);
                            // A plain download, so auto-play is false and no play intent is sent.
                            intent2.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);

                            startService(intent2);
                        }
                    }
                }

                break;
            }

            case 13: {

                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {

                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null) {

                        cacheService.cancelDownload(item2.uri);
                    }
                }

                break;
            }

            case 14:
            case 15: {

                playTrackAt(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {

                // Pause, like stop below, acts only when the row is the current track of the
                // playlist the service is playing.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent2);
                }

                break;
            }

            case 17: {

                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }

                break;
            }

            // Rewind the track to its beginning
            case 18: {

                if (audioService != null && playlist != null) {

                    boolean changed = false;

                    // For the track now playing the service seeks to 0 and its stored progress is
                    // reset; for any other track only the stored progress is reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null) {

                        cacheService.setProgress2(playlist.getUri(id), 0);
                        changed = true;
                    }

                    if (changed) {

                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19: {

                if (playlist != null) {

                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null) {

                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // the service with the track's URI.
                        if (cacheService != null) {

                            cacheService.deleteCached(item2.uri);
                        }
                        else {

                            Intent intent2 = new Intent(
                                    "com.bramemex.rhomairamamp3.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            intent2.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", item2.uri);

                            startService(intent2);
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * The group id names the action and the item id carries the row position, as
     * onContextItemSelected expects; download entries appear only for cacheable, non-live tracks,
     * and the ringtone entry only on a device with a phone.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem assetItem = playlist.getItem(position);

            if (assetItem != null) {

                menu.setHeaderTitle(assetItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            if (assetItem != null && assetItem.isCacheable() && !assetItem.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Example: title "Intro", album "Live", artist "Band" gives "Intro (Live, Band)". A shareable
     * URL is appended after a space. With no title, the URI alone is used. A non-empty result is
     * wrapped in the "listening to" string; an empty one is returned as is.
     */
    private String describeTrack(AudioItem item) {

        String body = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean showingAlbum = album != null && album.length() > 0;
                boolean showingArtist = artist != null && artist.length() > 0;
                boolean showingYear = year != null && year.length() > 0;

                // Worked example: title "Intro" with only artist "Band" gives "Intro (Band)"; with
                // no album, artist or year the title stays bare.
                if (showingAlbum || showingArtist || showingYear) {

                    title += " (";

                    if (showingAlbum) {

                        title += album;

                        if (showingArtist) {
                            title += ", " + artist;
                        }

                        if (showingYear) {
                            title += ", " + year;
                        }
                    }
                    else if (showingArtist) {

                        title += artist;

                        if (showingYear) {
                            title += ", " + year;
                        }
                    }
                    else if (showingYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {

                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                body = title;
            }
            else if (item.uri != null && item.uri.length() > 0) {

                body = item.uri;
            }
        }

        return body.length() > 0 ? getString(R.string.listening_to, body) : "";
    }

    @Override
    public void onTrackClick(int position) {

        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470837_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Starts binding to the audio and cache services, registers the three receivers once each, and
     * draws the controls; until the service connects they show the idle state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindingPending == false) {

            bindingPending = true;

            // The START action and player type 0 travel in the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.bramemex.rhomairamamp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, and cacheBound then
            // stays false so onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

            String m = "com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED";

            IntentFilter iFilter = new IntentFilter(m);

            iFilter.addAction("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.bramemex.rhomairamamp3.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {

            String m = "com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET";

            IntentFilter iFilter = new IntentFilter(m);

            iFilter.addAction("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {

            String m = "com.bramemex.rhomairamamp3.Audio470837.PlaylistManager.broadcast.PLAYLIST_LOADED";

            IntentFilter iFilter = new IntentFilter(m);

            iFilter.addAction("com.bramemex.rhomairamamp3.Audio470837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.bramemex.rhomairamamp3.Audio470837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.bramemex.rhomairamamp3.Audio470837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.bramemex.rhomairamamp3.Audio470837.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Runs before the service has connected on a first start, so it usually shows the idle
        // state and onServiceConnected refreshes again.
        refreshControls();
    }

    /**
     * For expandable playlists the manager's last status decides: EXPANDED repeats the expansion,
     * SAVED reloads the file when it is older than a day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio470837_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * task, unbinds both services, removes the receivers, drops cached views and hides the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio470837_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylistIfNeeded();
        }

        if (cacheTask != null) {

            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindingPending) {
            // Unbinding also while the binding is still pending keeps a late onServiceConnected
            // from arriving after the screen stopped.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // cacheService is cleared because the cache connection's disconnect callback does not
            // run after an explicit unbind.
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

        // A null seek bar ends the progress updater chain at its next tick; onStart's
        // refreshControls looks the view up again.
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the content layout when the base class reports a delayed ad
        // load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

}
