/*
 * Shows a fixed audio playlist as a scrolling list with a bottom bar of playback controls.
 * Playback runs in a bound AudioService and downloads run in a bound AudioCacheService; the
 * activity sends both of them intents and direct calls. The playlist is built straight from
 * resource arrays, or, when it must be expanded, it is loaded, expanded and saved as a JSON file
 * by a playlist manager service that reports back through local broadcasts. Player state changes
 * also come back as local broadcasts and drive the seek bar, time labels, title and play/pause
 * buttons. Bindings and receivers exist only between onStart and onStop, so every field they fill
 * can be null outside that window.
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

public class Audio470777 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean enabled = true;

    /**
     * One checker shared by every instance of the activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static ActivityHelper sParentCheck = new ActivityHelper();

    /**
     * Holds the primary color from onToolbarSwatchReady and is painted onto the bottom controls.
     * It is left unchanged when that callback passes -1.
     */
    private int toolbarSwatchColor;
    /**
     * The last text given to setTrackTitle, stored even when the title view is missing. It is
     * saved and restored across recreation. Title logic compares it with the no_track string to
     * decide whether to replace or blank the title.
     */
    private String statusText;
    /**
     * Assigned in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service from an earlier binding after onStop. Every use checks it for null because binding
     * is asynchronous.
     */
    private AudioService audioService;

    /**
     * Non-null only while registered. onStart creates it only when it is null, which prevents a
     * second registration, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only when the cache binding connects. Context menu download actions fall back to
     * starting the cache service with intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's return value, so it can be true before the connection callback arrives.
     * onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheListener cacheListener;

    /**
     * Created on each cache service connection and cancelled in onStop, so a reconcile pass never
     * outlives the visible period.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The inflated content of dialog 2. It is kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info text. showTrackInfo resets it to 0, it is saved across
     * recreation, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;

    // Track info strings shown by the track info dialog.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose details are being fetched while progress dialog 3 is shown. It is saved as a
     * parcelable so onCreate knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The metadata task that is running, if any. The progress dialog's cancel handler and
     * onDestroy cancel it, and showTrackInfo clears it once results arrive.
     */
    MetadataTask trackInfoTask;

    /**
     * A stream uri that shouldFetchTrackInfo will not fetch again. It is saved under the key
     * "LastBad7Html". volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist the manager service must expand. Only then
     * do load, save and refresh go through that service.
     */
    private boolean playlistIsExpandable;

    /**
     * True only for a fresh launch that did not come from the notification. refreshPlaylistView or
     * onServiceConnected then plays track 0 once, and either of them clears the flag.
     */
    private boolean autoPlayOnStart;

    private int lastRotation = -1;

    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    // Track to start playing once the service is connected, or -1.
    private int autoPlayTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, kept only when onCreateOptionsMenu keeps that item. It stays null
     * when the item is removed or the menu does not exist yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the menu item existed.
     * onCreateOptionsMenu starts the animation and startRefreshAnimation clears the flag. It is
     * saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    // Toast messages, reused for every message.
    private Toast infoToast = null;

    /**
     * applyToolbarColors overwrites both colors when the toolbar theme resolves or an accent color
     * arrives; otherwise these starting values are used for the icons.
     */
    private int primaryIconColor = -536870913;
    private int accentIconColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only if both are false. onStop unbinds if either is true, so a bind
     * still pending is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context menu entries and the handling of the chosen entry. They
     * start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;

    private boolean shareEnabled = true;
    /**
     * When true the share item is shown in the toolbar; otherwise it is removed from the menu.
     */
    private boolean shareActionShown = true;

    /**
     * Flipped on every blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Built during construction, so it posts to the thread that created the activity;
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * True while dialog 2 is meant to be on screen. The dialog's OK and cancel handlers clear it.
     * It is saved so the dialog content survives recreation and so a reload then skips the cached
     * playlist.
     */
    boolean showingTrackInfo;

    /**
     * The resource id of the app name; -1 until onCreate fetches it.
     */
    int appNameId = -1;

    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The sound kind (1 ringtone, 2 notification, 3 alarm, as the context menu group ids use them)
     * and the track index. They are held across the permission prompt and the system settings
     * screen. -1 means nothing is pending, and every outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Takes RingtoneManager type values, as applySoundToTrack passes them (ringtone 1,
     * notification 2, alarm 4), and returns the matching display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        final int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Takes a menu sound kind 1 to 3. If storage write permission is missing, it asks for it
     * either through a rationale dialog or directly, with the kind as the request code, and
     * onRequestPermissionsResult finishes the job. If the permission is already granted, it
     * applies the sound at once.
     */
    private void requestSoundPermissionAndApply(int type, int index) {

        // Stored before any check so the dialog callbacks, onActivityResult and
        // onRequestPermissionsResult can read the request after this method has returned.
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // True when the user denied the permission earlier without choosing not to be asked
            // again. In that case an explanation is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the sound kind, which lets
                                        // onRequestPermissionsResult switch on 1, 2 or 3 to pick
                                        // the RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio470777.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining clears the pending request so a later
                                        // permission result cannot apply a stale track.
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                // Returns without clearing the pending values, because the dialog or the
                // permission result still needs them.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            return;
        }

        // Maps the menu kind to a RingtoneManager type; note that kind 3 becomes TYPE_ALARM. Any
        // other kind does nothing.
        switch (type) {

            case 1:
                applySoundToTrack(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                applySoundToTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                applySoundToTrack(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared once the apply step has run, so onActivityResult cannot repeat it.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the maximum age
     * in milliseconds it may have. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one makes the receiver rebuild the list with
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470777.PlaylistManager.action.LOAD", null, this, Audio470777_PlaylistManager.class);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470777_playlist.json");
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Used when system settings cannot be written yet. OK opens the system write-settings screen
     * for this package with request code 50. onActivityResult checks the permission again and, if
     * it was granted, continues with the pending kind and index.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {

        pendingPermissionType = type;
        pendingPermissionIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.bramemex.rhomairamamp3"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the text "listening to" is filled with, for example title "Song", artist "A" and year
     * "1990" give "Song (A, 1990)". Remote items get their uri appended after a space. Without a
     * title, the uri alone is used. A null item or an empty track gives an empty text.
     */
    private String buildTrackDescription(AudioItem item) {

        String track = "";

        if (item != null) {

            if (item.title != null && item.title.length() > 0) {

                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Null and empty strings count as missing, so they add neither text nor
                // separators.
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Parts join in the order artist, album, year. For example, title "Song" with no
                // artist, album "Best" and year "1990" gives "Song (Best, 1990)", and a title
                // alone gives just "Song".
                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear) {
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
                track = title;
            } else {
                // With no title the item's uri stands in; if that is empty too, the track text
                // stays empty.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    track = item.uri;
                }
            }
        }

        // The built text is the only format argument of listening_to.
        return track.length() > 0 ? getString(R.string.listening_to, track) : "";
    }

    /**
     * Null or empty messages are ignored. On first use the toast is created with empty text, and
     * after that each message is set on the same toast before it is shown.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            if (infoToast == null) {
                infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (infoToast != null) {
                infoToast.setText(message);
                infoToast.show();
            }
        }
    }

    /**
     * Receives the result of a metadata fetch and turns it into the track info dialog. It clears
     * the task and pending item at once, so the progress dialog's cancel handler no longer has
     * anything to cancel. The dialog work is posted to uiHandler, so callers on any thread end up
     * working on the handler's thread.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo info) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {

            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    // Removes the progress dialog before the info dialog is shown, and also forces
                    // a fresh progress dialog for the next fetch.
                    removeDialog(3);

                    String r = System.getProperty("line.separator");
                    String title, shoutcast;
                    // StreamInfo.empty() is compared by reference; that shared empty instance
                    // means there is no stream data, which gives a title-only dialog.
                    if (info != null && info != StreamInfo.empty()) {
                        String description = info.getSongTitle();
                        boolean hasDescription = description.length() > 0;
                        title = track.title;
                        if (hasDescription) {
                            // The song title goes below the track title after a blank line. For
                            // example, track "Radio" playing song "Tune" gives "Radio", an empty
                            // line, then "Tune".
                            title += r + r + info.getSongTitle();
                        }
                        shoutcast = "";
                        // A nonzero status reads as online. Then come lines for current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, with no
                        // separator after the last line.
                        shoutcast += getString((info.status != 0)
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + r;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + r;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + r;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + r;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = track.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides their rows for
                    // this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // Starting at scroll 0 means a newly shown result opens at the top of the
                    // description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 gets its text filled in onPrepareDialog from the fields set just
                    // above.
                    Audio470777.this.showDialog(2);
                    shouldFetchTrackInfo(track.uri);
                }
            });
        }
    }

    /**
     * Takes a RingtoneManager type. After checking for mounted external storage, a playlist, a
     * valid index and a track that is not a live stream, it starts SetRingtoneService with the
     * item, the playlist folder and the type. Each failed check shows its own long toast.
     */
    private void applySoundToTrack(int trackIndex, int type) {

        // "mounted" is the value Environment.MEDIA_MOUNTED stands for.
        boolean canSet = "mounted".equals(Environment.getExternalStorageState());

        if (canSet) {

            if (playlist != null) {

                boolean couldGetItem;
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                couldGetItem = item != null;

                if (couldGetItem) {

                    if (item.type.isLiveStream()) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Only the ringtone type (1) needs a phone radio. Notification and alarm
                        // sounds go ahead on devices without one, and isTelephonyAvailable treats
                        // a missing TelephonyManager as a radio being present.
                        if (isTelephonyAvailable() || type != 1) {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs in the background after each cache service connection and brings the cache records in
     * line with the files on disk and with what the player is doing. It returns a Boolean telling
     * whether any record changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads the activity's cache service, playlist
         * and player through it.
         */
        Audio470777 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {

            boolean updated = false;

            // The three references are read into locals once, so the loop keeps working with the
            // objects it started with even if the fields change.
            AudioCacheService cache = activity.audioCacheService;
            Playlist playlist = activity.playlist;
            AudioService player = activity.audioService;
            if (playlist != null && cache != null) {

                // canKeep decides whether a downloaded file may stay marked as downloaded. canSave
                // decides whether QUEUED entries start downloading.
                boolean canKeep = NetworkUtils.isCacheEnabled();
                boolean canSave = NetworkUtils.isDownloadAllowed();

                if (player != null) {

                    boolean isPlaylistPlaying;
                    AudioItem playingItem;

                    // When the service is playing a different list, playingItem becomes the empty
                    // item, so no entry of this list counts as playing.
                    isPlaylistPlaying = playlist.isSameAs(player.getPlaylist());
                    if (isPlaylistPlaying) {
                        playingItem = player.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    int listItemCount = playlist.size();
                    // Checking isCancelled on each pass lets onStop end the walk early.
                    for (int i = 0; i < listItemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uriOrPath = item.uri;

                            boolean itemPlaying = item.matches(playingItem);

                            if (cache.hasEntry(uriOrPath)) {

                                CacheItem cachedItem = cache.getCacheItem(uriOrPath);

                                // A record marked downloaded loses that mark when keeping is off
                                // or its file is missing. For example, a deleted cache file turns
                                // the downloaded flag off.
                                if (cachedItem.downloaded) {

                                    boolean fileMounted;
                                    if (cache != null) {
                                        fileMounted = cachedItem.fileName != null
                                                && cachedItem.fileName.length() > 0
                                                && new File(cache.getCachePath(cachedItem.fileName)).exists();
                                    } else {
                                        fileMounted = false;
                                    }
                                    if (!canKeep || !fileMounted) {
                                        cache.setDownloadedFlag(uriOrPath, false);
                                        updated = true;
                                    }
                                } else if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileMounted;
                                    if (cache != null) {
                                        fileMounted = cachedItem.fileName != null
                                                && cachedItem.fileName.length() > 0
                                                && new File(cache.getCachePath(cachedItem.fileName)).exists();
                                    } else {
                                        fileMounted = false;
                                    }
                                    if (canKeep && fileMounted) {
                                        cache.setDownloadedFlag(uriOrPath, true);
                                    } else {
                                        cache.setItemStatus(uriOrPath, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }

                                // The status is read from the record fetched above, after any flag
                                // change made in this pass.
                                CacheItem.CacheStatus state = cachedItem.status;
                                // QUEUED entries start downloading only when saving is allowed and
                                // the track is cacheable and not a live stream.
                                if (canSave && state == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cache.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheStatus.PLAYING
                                        || state == CacheItem.CacheStatus.STREAMING) {

                                    if (!isPlaylistPlaying || !itemPlaying) {
                                        cache.setItemStatus(uriOrPath,
                                                CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The item the player is on takes its status from the player:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused. Any
                            // other player state leaves the status as it is.
                            if (isPlaylistPlaying && itemPlaying) {

                                if (player.isPlaying()) {

                                    if (player.isStreaming()) {
                                        cache.setItemStatus(uriOrPath, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cache.setItemStatus(uriOrPath, CacheItem.CacheStatus.PLAYING);
                                    }
                                    updated = true;

                                } else if (player.isPaused()) {
                                    cache.setItemStatus(uriOrPath, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {

                    int listItemCount = playlist.size();
                    for (int i = 0; i < listItemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uriOrPath = item.uri;
                            if (cache.hasEntry(uriOrPath)) {
                                CacheItem cachedItem = cache.getCacheItem(uriOrPath);
                                boolean updateFlag = false;
                                if (cachedItem.downloaded) {
                                    boolean fileMounted;
                                    if (cache != null) {
                                        fileMounted = cachedItem.fileName != null
                                                && cachedItem.fileName.length() > 0
                                                && new File(cache.getCachePath(cachedItem.fileName)).exists();
                                    } else {
                                        fileMounted = false;
                                    }
                                    if (!canKeep || !fileMounted) {
                                        cache.setDownloadedFlag(uriOrPath, false);
                                        updateFlag = true;
                                    }
                                } else if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileMounted;
                                    if (cache != null) {
                                        fileMounted = cachedItem.fileName != null
                                                && cachedItem.fileName.length() > 0
                                                && new File(cache.getCachePath(cachedItem.fileName)).exists();
                                    } else {
                                        fileMounted = false;
                                    }
                                    if (canKeep && fileMounted) {
                                        cache.setDownloadedFlag(uriOrPath, true);
                                    } else {
                                        cache.setItemStatus(uriOrPath, CacheItem.CacheStatus.NONE);
                                    }
                                    updateFlag = true;
                                }
                                if (updateFlag) {
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the untyped AsyncTask passes its result as Object.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean updated = (Boolean)result;
            // Every row is redrawn because any row's record may have changed.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    } // End CacheSyncTask class.

    /**
     * Builds an empty playlist with the shared path, the stored modes and the class name as id,
     * and makes it the manager's current playlist. It then asks the manager to expand it from the
     * four resource arrays and save it to the JSON file. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470777.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio470777_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio470777/playlist_898883_657132_470777";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the list id, the same id the non-expandable branch of onCreate gives
        // its list.
        builder.id = getClass().getName();
        Audio470777_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470777_track_files);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470777_track_titles);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470777_track_descriptions);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470777_track_types);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470777_playlist.json");
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through its static setter before starting the SAVE
     * action, so the service finds the list already in place when it runs.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470777.PlaylistManager.action.SAVE", null,
                this, Audio470777_PlaylistManager.class);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470777_playlist.json");

        Audio470777_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row, the player state name and the current track index in
     * this activity's own preferences. When no row is fully visible,
     * findFirstCompletelyVisibleItemPosition returns -1 and row 0 is stored instead. commit writes
     * synchronously.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {
            // refreshPlaylistView later scrolls back to this row; for example, 7 means the list
            // reopens with row 7 at the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {

                SharedPreferences.Editor editor = sp.edit();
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
     * Creates the adapter the first time and afterwards only swaps its playlist, so scroll and
     * view state stay put. It then restores the saved row and may start auto-play.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is built with this activity as both click and context menu listener, so
        // onTrackClick and onCreateTrackContextMenu receive row events.
        if (recyclerView.getAdapter() == null) {

            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio470777);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play only steps in when the service is stopped, or is paused on a different
        // list. It never takes over playback the user already has running. autoPlayOnStart is used
        // up whenever both playlist and service exist.
        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {

                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;

            } else if (autoPlayOnStart) {

                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Moves the list's current index to the given track. If the adapter has an item there, it
     * gives the playlist to the service and sends a PLAY intent with the track index. If the
     * adapter is missing or has no such item, only the index changes.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null ? adapter.getItem(index) != null : false) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                // Start position 0 and autoplay off are set on the service before the intent is
                // sent.
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes setTrackTitle look it up again, and makes
                // refreshPlayerUi treat the title as not yet shown, so it is replaced with the
                // service's now-playing text.
                trackTitleView = null;

                // When the service is not bound yet, it is bound with the same intent, and
                // onServiceConnected refreshes the controls once it connects.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Reads the player type, binds the audio service with a START intent unless it is bound or
     * binding, binds the cache service, and registers three local receivers. onStop undoes each of
     * these steps.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bramemex.rhomairamamp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's return value records whether a binding was requested, and onStop
            // relies on it to unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Five player broadcasts are handled by AudioServiceReceiver: state change,
            // now-playing text, position, track change and error.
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
            // Playlist manager results (loaded, not loaded, saved, expanded, error) go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.bramemex.rhomairamamp3.Audio470777.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bramemex.rhomairamamp3.Audio470777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bramemex.rhomairamamp3.Audio470777.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bramemex.rhomairamamp3.Audio470777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bramemex.rhomairamamp3.Audio470777.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This runs before the new binding connects. audioService may still be the instance from
        // an earlier connection, because onStop does not clear it; otherwise the controls show the
        // idle state until onServiceConnected refreshes them.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers, drops cached views
     * and stops the refresh animation.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistIsExpandable && !Audio470777_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but has not connected yet is unbound too, so each bindService
        // from onStart or playTrackAt gets its matching unbind.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Dropped so the next title and seek bar updates look the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The view is found on first use and cached, and the call does nothing when the layout has no
     * such view. setTotalTimeText below works the same way.
     */
    private void setCurrentTimeText(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * When the menu item exists, a progress action view replaces its icon. When it does not, the
     * request is kept in refreshAnimating so onCreateOptionsMenu can start the animation once the
     * item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clearing refreshAnimating keeps a menu created later from starting an animation that is no
     * longer wanted.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * Most UI updates from the service are gated on this check: the service is connected, a
     * playlist exists, and the service's list is the same list as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M the permission is granted at install time, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as available; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the track index, which is how onContextItemSelected decodes the choice. Invalid
     * indexes get an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // The track info entry appears only when the item exists, and its title becomes
                // the menu header.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check applySoundToTrack
            // makes later.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Download entries appear only for cacheable tracks that are not live streams, the
            // same test the download handlers repeat.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateTrackContextMenu and uses the item id as the track
     * index. An id of -1 and unknown groups go to the base class; every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            case 1:
                if (ringtoneEnabled) {
                    // Writing system sound settings comes first: with that permission the flow
                    // moves on to the storage check, and without it the system settings screen is
                    // opened. Both paths reach requestSoundPermissionAndApply with kind 1.
                    if (canWriteSettings()) {
                        requestSoundPermissionAndApply(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndApply(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndApply(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent iShare = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {

                            // An empty description, such as an item with no title and no uri,
                            // falls back to "listening to" followed by the app name.
                            String message = buildTrackDescription(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                            }
                            iShare = new Intent(Intent.ACTION_SEND);
                            iShare.setType("text/plain");
                            iShare.putExtra(Intent.EXTRA_TEXT, message);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (iShare != null) {
                        startActivity(iShare);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Shows progress dialog 3 with this item pending; onPrepareDialog for id 3
                        // starts the actual fetch.
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise match and
                        // reuse an earlier one's extras.
                        int intentId = IdGenerator.next();
                        Playlist thisPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        // The PLAY intent carries the track index, player type, playlist id, the
                        // manager's action prefix and the title. It also carries a PendingIntent
                        // that reloads the playlist JSON, so the service can rebuild the list when
                        // it fires.
                        Intent playIntent = new Intent("com.bramemex.rhomairamamp3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null) {
                            playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio470777_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TITLE", trackTitle);
                        }

                        Intent playlistIntent = Audio470777_PlaylistManager.createLoadIntent(this, "Audio470777_playlist.json");
                        PendingIntent playlistPI = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                        playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_LOAD_INTENT", playlistPI);

                        PendingIntent playPI = PendingIntent.getService(this, intentId, playIntent, 0);
                        if (playPI != null) {
                            // A bound cache service gets the download call directly. Otherwise a
                            // DOWNLOAD intent starts the service with the same uri, the autoplay
                            // flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPI);
                            } else {
                                Intent cacheIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT", playPI);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download only: the same cacheable, non-live test, but with no PendingIntent
                    // and autoplay false.
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14: // Play
            case 15: // Play
                playTrackAt(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only on the current track of the list the service is
                    // playing; for any other row they do nothing.
                    if (playingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current track of the playing list the player seeks to 0 as well. For any
            // other track only the cache's saved progress is zeroed, which needs the cache
            // service. The list is redrawn only when one of these happened.
            case 18: // Reset playback position
                if (audioService != null && playlist != null) {

                    boolean processed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        processed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            processed = true;
                        }
                    }

                    if (processed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, either directly or through a DELETE intent to the cache
            // service when it is not bound.
            case 19: // Remove cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", audioItem.uri);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onTrackClick(int index) {

        // Negative indexes are ignored, so a click that maps to no row does nothing.
        if (index >= 0) {
            playTrackAt(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the modes stored in preferences.
     * Any repeat mode other than single or all checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = sm.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = sm.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = false;

        switch (item.getItemId()) {

            // When the service has a track, the text is built from its now-playing text, unless
            // that is the no_track string, with a remote uri added after a space. Otherwise it
            // comes from the playlist's current item. An empty result falls back to the app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    message = buildTrackDescription(item2);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                }

                Intent iShare = new Intent(Intent.ACTION_SEND);
                iShare.setType("text/plain");
                iShare.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(iShare);
                processed = true;
                break;

            // The shuffle cases leave processed false, so the base class also receives these
            // items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices take effect only when a playlist is loaded.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            // Only shows the no_current_track toast.
            case R.id.goto_current_track: {
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list reopens at the same row
                // after expansion.
                savePlaylistState();
                expandPlaylist();
                processed = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * A preferences file under a fixed name stores the shuffle and repeat modes. It is separate
     * from getPreferences, which holds the per-activity list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bramemex.rhomairamamp3.AudioActivity", 0);
    }

    /**
     * The stored name wins and defaults to OFF, so the list and service fallbacks run only if no
     * preferences object is returned. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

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
     * Same pattern as getRepeatMode: the stored name defaults to SEQUENTIAL, and the list and
     * service fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Sets the mode on the activity's list (shuffling it when turned on) and on the service's
     * list. It then updates the indicator, stores the name, and shows the message when one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            // Don't reshuffle the service's list when it already shares our order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // The service is told first, then the list; both are skipped when they do not exist, but
        // the mode is still stored.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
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
     * Sequential shows the shuffle icon in the accent color, and shuffle shows it in the primary
     * color; the difference in color is the on/off cue.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentIconColor;
                    break;
                case SHUFFLE:
                    color = primaryIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. OFF is drawn
     * in the accent color and the others in the primary color, which the final color filter sets.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentIconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track if it is the same list.
    private void syncWithService(Playlist newList) {

        // Callers pass the list they have just stored in playlist. If the service holds a list
        // that is neither equal to it nor the same list, the method returns and the service keeps
        // its own list.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                if (!serviceList.isEqualTo((Object) playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // The service's current index is trusted only when its item matches the item
                    // the service is actually on. Otherwise the new list is searched, first for
                    // that item and then for its uri. For example, a current item that moved from
                    // position 2 to 5 leaves the new list on 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before the service receives it.
                newList.playerState = audioService.getState();
            }
            // Reached also when the service had no list at all, so a service without a list takes
            // the new one.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A primary color of -1 means no color is available, so the bottom bar keeps its background.
     * The accent is always passed on, and applyToolbarColors treats -1 as a request to read colors
     * from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {

        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;
            LinearLayout bottomUI = (LinearLayout)findViewById(R.id.music_controls);
            if (bottomUI != null) {
                bottomUI.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is delegated to the shared checker with the
        // "material" key.
        return sParentCheck.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470777_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call the base class implementation.
    }

    /**
     * Sets up the views, restores dialog and status state, then starts loading the playlist,
     * through the manager or synchronously, unless the manager is already busy. The service
     * binding itself waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Display display;
        boolean needLoad;
        boolean restoring;
        Intent intent;

        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio470777_activity_title);

        restoring = savedInstanceState != null;

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it rather than one
            // assigned by the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The transport buttons and both indicators all report to onClick, which tells them apart
        // by view id.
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

        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no id yet. It is fetched once and then reused by the share fallback text.
        if (appNameId == -1) {
            appNameId = AppDefaults.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        if (restoring) {

            // gettingTrackInfo becomes true when the dialog was showing or a fetch was pending; it
            // makes the playlist load below use a max age of 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
                setTrackTitle(statusText);
            }

            // A refresh animation that was running before recreation is started again when the
            // menu is rebuilt.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = restoring ? -1 : intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is made and the pending
        // result arrives through the broadcast receiver.
        needLoad = !Audio470777_PlaylistManager.isLoadingOrExpanding(this);
        if (needLoad) {

            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio470777_track_types, R.array.Audio470777_track_files);
            if (playlistIsExpandable) {

                needRefreshAction = true;
                // 0 when track info is involved; otherwise 86400000, which is one day in
                // milliseconds.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);

            } else {

                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays, with the same path, modes and id that expandPlaylist uses, and shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Audio470777/playlist_898883_657132_470777";
                builder = builder.fromResources(this,
                        R.array.Audio470777_track_files,
                        R.array.Audio470777_track_titles,
                        R.array.Audio470777_track_descriptions,
                        R.array.Audio470777_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh creation while the manager is busy, the expandable check still runs so
            // the refresh item appears; after recreation the saved values are kept.
            if (!restoring) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio470777_track_types, R.array.Audio470777_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio470777_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Turn on the UI volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies an accent.
        applyToolbarColors(-1);
    }

    /**
     * Takes the primary icon color from the accent when one is given, or from the toolbar theme's
     * text color when accentColor is -1. The accent icon color is the theme's secondary text color
     * based on that primary color. It then tints the transport icons and time labels with the
     * primary color and both indicators with the accent color.
     */
    private void applyToolbarColors(int accentColor) {

        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryIconColor = accentColor;
            }
        } else {
            primaryIconColor = accentColor;
        }
        // Without a toolbar theme, the accent icon color stays equal to the primary one.
        accentIconColor = primaryIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryIconColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryIconColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryIconColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryIconColor);
        }
    }

    /**
     * Writes the keys onCreate reads back, including "LastBad7Html", so the two key lists must
     * stay in step.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise no offset
        // is stored, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * The share item is pinned as an action with its icon or removed. The refresh item is kept
     * only when needRefreshAction is set, and an animation requested earlier starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Id 2 is the track info dialog, built around trackInfoView. Id 3 is an indeterminate progress
     * dialog shown while metadata loads. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not restored after recreation.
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

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds it fresh. When no task exists, the handler does
                        // nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on each showDialog call. For id 2 it fills the rows from the trackInfo fields; for id 3
     * it starts the metadata fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView tv, ttl;

                    ttl = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (ttl != null) {
                        String title;
                        // A missing or empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        ttl.setText(title);
                    }

                    boolean emptyValue;

                    // Artist, album, year, stream status and description each show their heading,
                    // divider and text only when the value is non-empty, and hide all three
                    // otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    emptyValue = trackInfoArtist == null || trackInfoArtist.length() == 0;
                    if (!emptyValue) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    emptyValue = trackInfoAlbum == null || trackInfoAlbum.length() == 0;
                    if (!emptyValue) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    emptyValue = trackInfoYear == null || trackInfoYear.length() == 0;
                    if (!emptyValue) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    emptyValue = trackInfoShoutcast == null || trackInfoShoutcast.length() == 0;
                    if (!emptyValue) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    emptyValue = trackInfoDescription == null || trackInfoDescription.length() == 0;
                    if (!emptyValue) {

                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll happens after the new text is laid out;
                                // before layout there is nothing to scroll.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Tracks that are not live streams read tags locally: asset tracks through a
                    // file descriptor opened from the assets, other tracks from their uri. Live
                    // streams fetch stream info over the network.
                    if (!item.type.isLiveStream()) {
                        pendingTrackInfoItem = item;
                        DialogCallback callback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask loader = new AssetMetadataTask(callback);
                            trackInfoTask = loader;
                            try {
                                String path = item.uri;
                                // A non-empty playlist folder is put in front of the uri. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                String root = playlist != null ? playlist.folder : null;
                                if (root != null && !"".equals(root)) {
                                    path = root + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                loader.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new ShowTrackTask(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    } else {
                        // A uri recorded in lastBadHtml is not fetched again; the dialog opens
                        // with empty stream info.
                        if (shouldFetchTrackInfo(item.uri)) {
                            pendingTrackInfoItem = item;
                            TrackLoadCallback callback = new TrackLoadCallback(this, item);
                            FetchMetadataTask task = new FetchMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed with the failure toast.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Leaves the time label visible, since the timer may have stopped it while it was hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null uri is never fetched.
     */
    private boolean shouldFetchTrackInfo(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * For expandable lists, reads the manager's saved status on the way back to the foreground:
     * EXPANDED expands again, and SAVED reloads the file if it is no older than one day.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio470777_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshPlaylistView can restore it.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Cached title view; playTrackAt and onStop clear it so the next update finds it again.
     */
    private TextView trackTitleView;

    /**
     * statusText is updated even without a view, so the text is still saved for recreation.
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
     * The pause button shows only when playing and the service is on this list; the play button
     * shows in every other case, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service. The controls are active
     * only while the service plays this list. In every other case they reset to zero and the
     * no_track title, blinking stops, and the list redraws. Nothing happens when the layout has no
     * seek bar.
     */
    private void refreshPlayerUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // Show the track title if none is showing yet.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;
                    int track = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0 and "0:00"; the duration is handled the same
                    // way.
                    if (track != -1) {
                        seekBar.setProgress(track);
                        timeText = TimeFormatter.format(track);
                    } else {
                        track = 0;
                        seekBar.setProgress(track);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    track = audioService.getDuration();
                    if (track != -1) {
                        timeText = TimeFormatter.format(track);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater polls the position once a second and
                        // keeps posting itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this list;
                        // the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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

            } else {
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
    }

    /**
     * Play sends PLAY with the list's current index, or 0 without a list. Prev and next go to the
     * service while it plays this list; otherwise they move the list's current index and redraw
     * the rows. The indicators cycle the shuffle and repeat modes.
     */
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
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int track = 0;
                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                }
                intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", track);
                intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {

            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {

            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {

            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                        new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {

            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                        new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {

            // Shuffle toggles between sequential and shuffle, with a toast for each.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any metadata fetch and stops the blink timer before the activity goes away, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // The pending kind and index are both needed to continue; with write access
                    // granted, the flow moves on to the storage permission step.
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        requestSoundPermissionAndApply(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Request codes 1 to 3 are the sound kinds used in requestSoundPermissionAndApply, and each
     * maps to its RingtoneManager type. A denied permission applies nothing. The pending values
     * are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundToTrack(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundToTrack(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundToTrack(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ignores every broadcast while the service is not playing this list. STATE_CHANGED updates
     * the controls for the new state and redraws the rows. The other actions update the seek
     * position, the title text, or show an error message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            AudioService.PlaybackState state;

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.STATE");

                intent.getIntExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);

                // valueOf needs a state name that exists; a missing or unknown name throws.
                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {

                    // Preparing shows the pause button and resets the position before playback
                    // starts.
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
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused makes the current time blink until a later state stops it.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.bramemex.rhomairamamp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }

            } else if ("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, any other text is blanked unless the
                // title already reads no_track; for example, stopped with the title "Song" gives
                // an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.bramemex.rhomairamamp3.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
            if (!"com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bramemex.rhomairamamp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Loaded and expanded results replace the playlist. Not loaded rebuilds it from the resources
     * by expanding. An ERROR with ERROR_EXPANDING stops the refresh animation, and other statuses
     * are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.bramemex.rhomairamamp3.Audio470777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                onPlaylistLoaded();
            } else if ("com.bramemex.rhomairamamp3.Audio470777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.bramemex.rhomairamamp3.Audio470777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                onPlaylistExpanded();
            } else if ("com.bramemex.rhomairamamp3.Audio470777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.bramemex.rhomairamamp3.Audio470777.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusKey = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    // valueOf needs a status name that exists; a missing extra skips the switch.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:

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

        /**
         * Takes the manager's expanded list, applies the stored modes, syncs it with the service
         * and shows it. The refresh animation stops even when there is no list.
         */
        private void onPlaylistExpanded() {

            // Worked out before playlist is replaced, so it asks whether the service had no list
            // or the list shown before this result.
            boolean usePlayer = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist currentList = Audio470777_PlaylistManager.getCurrentPlaylist();
            if (currentList != null) {

                playlist = currentList;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncWithService(playlist);

                refreshPlaylistView();
                // Update visual indicators.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                if (usePlayer) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }
            }

            stopRefreshAnimation();
        }

        /**
         * Same steps as onPlaylistExpanded, then it saves the list back, refreshes the controls
         * and resumes blinking if the service is paused on this list.
         */
        private void onPlaylistLoaded() {

            boolean usePlayer = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist currentList = Audio470777_PlaylistManager.getCurrentPlaylist();
            if (currentList != null) {

                playlist = currentList;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncWithService(playlist);
                refreshPlaylistView();
                // Update visual indicators.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                savePlaylist();

                if (usePlayer) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }

                refreshPlayerUi();

                if (audioService != null && isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible; it runs while playback
     * is paused and is stopped by stopBlinking and onDestroy.
     */
    private BlinkTimer blinkTimer
            = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and label, and posts itself again one second
     * later for as long as the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int track = audioService.getCurrentPosition();
                    if (track != -1) {
                        seekBar.setProgress(track);
                        setCurrentTimeText(TimeFormatter.format(track));
                    } else {
                        seekBar.setProgress(track);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Keeps audioService and the bound flag up to date, refreshes the controls, and reconciles the
     * activity's playlist with the service's playlist before any auto-play.
     */
    private ServiceConnection serviceConnection
            = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder)binder;
            AudioService service = (AudioService) serviceBinder.serviceRef.get();
            audioService = service;
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Adopt the service's playlist if it is the same list, otherwise hand ours to the service.
            if (playlist != null && audioService != null) {

                // Worked out before the lists are swapped. Auto-play may start only when the
                // service is stopped, or paused on another list.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

                Playlist thisList = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this playlist.
                if (thisList == null || thisList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(thisList)) {
                    // When the service already holds this list, its instance is adopted so the
                    // activity and the service share one current index and state.
                    playlist = thisList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(thisList);
                    }
                }

                // The pending auto-play is used up here even when it cannot play, so it never
                // fires later.
                if (autoPlayTrackIndex >= 0) {

                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;

                } else if (autoPlayOnStart) {

                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it points the cache at its shared data file and asks it to merge in and delete
     * this activity's own cache file. It then starts a CacheSyncTask to reconcile the list.
     */
    private ServiceConnection cacheConnection
            = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder)binder;
            AudioCacheService service = (AudioCacheService)serviceBinder.serviceRef.get();
            audioCacheService = service;
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio470777_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio470777.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Loads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }
} // End Audio470777 activity.
