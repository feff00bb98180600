/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, driven by a bound AudioService for playback and a bound
 * AudioCacheService for downloads. The list is either built straight from resource arrays or, when
 * expandable, loaded or expanded by Audio486120_PlaylistManager, whose results return as local
 * broadcasts to PlaylistManagerReceiver. AudioServiceReceiver mirrors playback broadcasts into the
 * seek bar, title and buttons, and CacheSyncTask reconciles each track's cache status. onStart
 * binds both services and registers the receivers, and onStop undoes all of it. onServiceConnected
 * merges the local and service lists and performs any pending auto-play.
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
import android.content.res.Resources;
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

public class Audio486120 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean firstRun = true;

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static, so one helper serves every instance of this activity; in this class it is read only
     * by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Holds the last usable vibrant swatch color from onToolbarSwatchReady, which paints it behind
     * the music controls; it keeps its previous value when a swatch arrives as -1.
     */
    private int toolbarColor;

    /**
     * Brings the cache state of every playlist item in line with the files on disk and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(), as cacheServiceConnection does. doInBackground reads the
         * playlist and both services through this reference, so a task run without it fails on its
         * first access.
         */
        Audio486120 activity;

        /**
         * Runs on the AsyncTask worker thread and returns a Boolean telling onPostExecute whether
         * any cache entry or playback status changed, so the list is redrawn only when needed. It
         * returns false at once when there is no playlist or no bound cache service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The three references are read once into locals, so the loop keeps working on the
            // same list and services even if the activity replaces its fields on the main thread
            // while the task runs.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService taskCacheService = activity.audioCacheService;
            AudioService taskAudioService = activity.audioService;
            boolean syncNeeded = false;
            if (currentPlaylist != null && taskCacheService != null) {
                // Whether a downloaded or pinned entry may count as present depends on
                // NetworkUtils.isCacheEnabled(). When it is false, every entry is treated as having
                // no usable file, whatever is on disk.
                boolean wifiAvailable = NetworkUtils.isCacheEnabled();
                // Gates the automatic download of queued entries further down; it is independent
                // of the cache-enabled flag above.
                boolean autoCacheEnabled = NetworkUtils.isDownloadAllowed();
                if (taskAudioService != null) {
                    // The service's current item counts only when the service holds this same
                    // list. Otherwise every track is compared with AudioItem.empty(), so tracks of
                    // this list are not treated as current while another list plays.
                    boolean currentPlaylistReady = currentPlaylist.isSameAs(taskAudioService.getPlaylist());
                    AudioItem current = currentPlaylistReady ? taskAudioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = currentPlaylist.size();
                    syncNeeded = false;

                    // isCancelled() is checked before each item, so a cancel from onStop ends the
                    // loop early. Entries changed before the cancel stay changed, and
                    // onPostExecute skips the redraw.
                    for (int playlistIndex = 0; playlistIndex < itemCount && !isCancelled(); playlistIndex++) {
                        AudioItem audioItem = currentPlaylist.getItem(playlistIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(current);
                            if (taskCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = taskCacheService.getCacheItem(uri);
                                // A pinned entry keeps its status; only its downloaded flag is
                                // cleared when the file is missing or isCacheEnabled() is false. A
                                // pinned entry whose file is present is left alone and does not
                                // cause a redraw.
                                if (cacheItem.downloaded) {
                                    // Example: an entry with downloaded true whose file is missing
                                    // from the cache directory has its flag cleared and sets
                                    // syncNeeded, so the row stops showing a download.
                                    if (!(wifiAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                        taskCacheService.setDownloadedFlag(uri, false);
                                        syncNeeded = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // An entry marked DOWNLOADED without the flag either gets the
                                    // flag back when its file exists, or drops to NONE; both
                                    // outcomes change what the row shows, hence the redraw in both
                                    // branches.
                                    if (wifiAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        taskCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        taskCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    syncNeeded = true;
                                }

                                CacheItem.CacheStatus itemStatus = cacheItem.status;
                                // Queued entries are downloaded only when
                                // NetworkUtils.isDownloadAllowed() is true, and never for items that
                                // are not cacheable or are live streams.
                                if (autoCacheEnabled && itemStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        taskCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (itemStatus == CacheItem.CacheStatus.PLAYING
                                        || itemStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!currentPlaylistReady || !isCurrentTrack) {
                                        taskCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        syncNeeded = true;
                                    }
                                }
                            }

                            // The current track's status is then taken from the service: playing
                            // maps to STREAMING or PLAYING according to isStreaming(), paused maps
                            // to PAUSED. Any other player state leaves the status as it was and,
                            // through continue, does not force a redraw.
                            if (currentPlaylistReady && isCurrentTrack) {
                                if (taskAudioService.isPlaying()) {
                                    if (taskAudioService.isStreaming()) {
                                        taskCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        taskCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else if (taskAudioService.isPaused()) {
                                    taskCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                } else {
                                    continue;
                                }

                                syncNeeded = true;
                            }
                        }
                    }
                } else {
                    int itemCount = currentPlaylist.size();
                    syncNeeded = false;

                    for (int playlistIndex = 0; playlistIndex < itemCount && !isCancelled(); playlistIndex++) {
                        AudioItem audioItem = currentPlaylist.getItem(playlistIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (taskCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = taskCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(wifiAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                        taskCacheService.setDownloadedFlag(uri, false);
                                        syncNeeded = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (wifiAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        taskCacheService.setDownloadedFlag(uri, true);
                                    } else {
                                        taskCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    syncNeeded = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the raw AsyncTask signature returns Object;
            // onPostExecute unboxes it again.
            return new Boolean(syncNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground. A cancelled task does not redraw, and a
         * redraw needs both a changed entry and a recycler with an adapter.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean syncNeeded = (Boolean) result;
            if (isCancelled()) {
                return;
            }
            if (syncNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // A full notifyDataSetChanged is used because the task does not record which
                    // rows changed.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * code 1, 2 or 3 selects ringtone, notification or alarm, and trackIndex the playlist row.
     * Both are parked in pendingRequestCode and pendingRequestExtra so onRequestPermissionsResult
     * or the rationale dialog can resume the request. With the storage permission already granted
     * (status 0, PERMISSION_GRANTED), the sound is set at once and the pending pair is cleared.
     */
    private void requestSoundPermission(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingRequestExtra = trackIndex;
        int permissionStatus = ContextCompat
                .checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionStatus != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive and -2 for the negative dialog button.
                        // showConfirmDialog puts this one listener on both buttons, so the switch
                        // tells OK from Cancel; any other value clears the pending request like
                        // Cancel.
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                            case -1:
                                // The stored pendingRequestCode is used as the request code, so
                                // the answer arrives in onRequestPermissionsResult under case 1, 2
                                // or 3, where pendingRequestExtra supplies the track index.
                                ActivityCompat.requestPermissions(Audio486120.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                };
                int messageId = R.string.file_save_permission_request;
                String message = getString(messageId);
                showConfirmDialog(message, dialogClickListener, cancelListener);
            } else {
                // Without a rationale to show, the system permission prompt opens directly; the
                // pending pair stays set until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        code);
            }
        } else {
            // Request codes are mapped to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4). Code 3 therefore reaches
            // setSoundFromTrack as 4, the value getSoundTypeName expects. Any other code sets
            // nothing.
            int ringtoneType = 0;
            switch (code) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setSoundFromTrack(trackIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setSoundFromTrack(trackIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setSoundFromTrack(trackIndex, ringtoneType);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * Starts Audio486120_PlaylistManager with its LOAD action, naming the saved playlist file and
     * passing maxAgeMillis as the MAX_AGE_MILLISECS extra. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.action.LOAD", null, this,
                Audio486120_PlaylistManager.class);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",
                "Audio486120_" + "playlist.json");
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the fields that onPrepareDialog reads for the track info dialog. A null or empty
     * StreamInfo gives just the title and no stream section. Otherwise, a non-empty description is
     * added to the title after a blank line. The stream section lists status, current and total
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * cleared, so the dialog hides those sections.
     */
    private void applyTrackInfo(AudioItem audioItem, StreamInfo loadResult) {
        String info;
        // The empty case is detected by identity against StreamInfo.empty(), so showTrackInfo's
        // callers pass that value when a lookup fails or is skipped.
        if (loadResult == null || loadResult == StreamInfo.empty()) {
            trackTitleInfo = audioItem.title;
            info = "";
        } else {
            // Two separators make a blank line. Example: item title "Live" and song title "Song A"
            // give "Live", an empty line, then "Song A"; an empty song title leaves just "Live".
            String lineBreak = System.getProperty("line.separator");
            if (loadResult.getSongTitle().length() > 0) {
                trackTitleInfo = audioItem.title + lineBreak + lineBreak + loadResult.getSongTitle();
            } else {
                trackTitleInfo = audioItem.title;
            }
            StringBuilder infoBuilder = new StringBuilder();
            // A non-zero status field selects the online string, zero the offline one.
            infoBuilder.append(getString(loadResult.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline));
            infoBuilder.append(lineBreak);
            infoBuilder.append(getString(R.string.metadata_current_listeners,
                    new Object[]{
                            Integer.valueOf(loadResult.currentListeners),
                            Integer.valueOf(loadResult.uniqueListeners)}));
            infoBuilder.append(lineBreak);
            infoBuilder.append(getString(R.string.metadata_peak_listeners,
                    new Object[]{Integer.valueOf(loadResult.peakListeners)}));
            infoBuilder.append(lineBreak);
            infoBuilder.append(getString(R.string.metadata_max_listeners,
                    new Object[]{Integer.valueOf(loadResult.maxListeners)}));
            infoBuilder.append(lineBreak);
            infoBuilder.append(getString(R.string.metadata_bitrate,
                    new Object[]{Integer.valueOf(loadResult.bitrate)}));
            info = infoBuilder.toString();
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item itself, so it is shown for streams and
        // files alike.
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from metadata task callbacks. The pending task and item are cleared first, so the
     * progress dialog's cancel listener and a later restart have nothing left to redo. The dialog
     * work is posted to the main-thread handler: the progress dialog (id 3) is removed, the fields
     * are filled and the scroll reset. showingTrackInfo is set before showDialog(2) because
     * onPrepareDialog fills the view only when that flag is true.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo loadResult) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(audioItem, loadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Reads the mode and repaints the shuffle button; it returns quietly when the controls layout
     * has no such button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveIconTint, PorterDuff.Mode.SRC_IN);
                break;
            // SHUFFLE only changes the tint to the active color and keeps whichever drawable is
            // already set; the other modes reset the icon and use the inactive tint.
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveIconTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the local list, then to the service's list, repaints the indicator,
     * persists the mode under PLAYLIST_MODE and shows message when it is non-empty. Entering
     * SHUFFLE reorders the local list with shuffle(); with no local list only the service side
     * changes.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlistFromService = null;
        if (audioService != null) {
            playlistFromService = audioService.getPlaylist();
        }
        if (playlistFromService != null) {
            playlistFromService.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or hasSameOrder
                // reports it differs from the local one, so the list shuffled above is not
                // shuffled a second time.
                if (playlist != null ? !playlistFromService.hasSameOrder(playlist) : true) {
                    playlistFromService.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Persisting matters because getShuffleMode reads this preference first, so the indicator,
        // the options menu and later list builds follow the stored value rather than the list's
        // field.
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
     * OFF and unknown values show the plain repeat icon with the inactive tint. ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS to the plain icon, both in the active tint, so the
     * icon shape is what tells the two repeat modes apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveIconTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(primaryColor);
                repeatIndicator.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveIconTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The service is told first through setRepeatMode, then the local list's field is set. The
     * mode is persisted under REPEAT_MODE, where getRepeatMode reads it back, and message is
     * toasted only when non-empty; the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener is attached to OK and Cancel, so it must switch on the button value.
     * The cancel listener covers back-press and outside-touch dismissal, where no button is
     * clicked.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when isPlaying is true and the service holds this activity's
     * list; in every other case the play button shows. Exactly one of the two is visible after
     * each call. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text for a track: the title with any artist, album and year details,
     * followed by the link when the item has one.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are added in parentheses only when at least one of artist, album or year
                // is present. Example: title "Song", artist "A", no album, year "1999" gives "Song
                // (A, 1999)"; title "Song" with only album "B" gives "Song (B)".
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
                // Remote items get their uri appended after a space, so "Song (A)" for a remote
                // item becomes "Song (A)", a space, then its uri. Local items keep the title
                // alone.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // Without a title, the uri alone becomes the text; with neither, text stays empty
                // and the method returns "".
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to format; an empty text is returned as is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Takes a cache file name (CacheSyncTask passes cacheItem.fileName) and checks whether the
     * path from getCachePath exists on disk. No bound cache service or a null or empty name counts
     * as no file.
     */
    private boolean hasCachedFile(String uri) {
        AudioCacheService cacheService = audioCacheService;
        if (cacheService == null || uri == null || uri.length() <= 0) {
            return false;
        }
        File file = new File(cacheService.getCachePath(uri));
        return file.exists();
    }

    /**
     * Despite the parameter name, callers pass a stream uri. It returns true for any non-null
     * value other than lastFetchedHtml, the last uri whose lookup failed with code -1 or -3, so
     * onPrepareDialog skips a repeat fetch of that uri.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastFetchedHtml);
    }

    /**
     * Used on devices where Settings.System.canWrite is false. The pending request is parked, and
     * OK opens the system write-settings screen for this package with request code 50;
     * onActivityResult then resumes through requestSoundPermission if the permission was granted.
     * Cancel, dismissal or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackNumber) {
        pendingRequestCode = requestCode;
        pendingRequestExtra = trackNumber;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.bramemex.rhomairamamp3"));

                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        };
        int messageId = R.string.write_settings_permission_request;
        String message = getString(messageId);
        showConfirmDialog(message, dialogListener, cancelListener);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        int resId = R.array.activity_000_classes;
        String[] array = resources.getStringArray(resId);
        return array;
    }

    /**
     * Asks the shared static helper whether the parent activity can be reached for the "material"
     * theme type.
     */
    @Override
    protected boolean isParentReachable() {
        ActivityHelper activityHelper = themeHelper;
        String themeType = "material";
        boolean enabled = activityHelper.isReachable(this, themeType);
        return enabled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Hands currentPlaylist to the service after copying the service's position and player state
     * into it. When the service holds a list that is neither equal nor the same list, the method
     * returns without handing over, so a service playing another list keeps it. When the lists are
     * the same but not equal, the current index is taken from the service list if that index still
     * holds the service's current item, otherwise looked up in currentPlaylist by item and then by
     * uri. A valid result becomes currentPlaylist's index.
     */
    private void syncPlaylist(Playlist currentPlaylist) {
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(currentPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = currentPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = currentPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (currentPlaylist.isValidIndex(currentIndex)) {
                        currentPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied whenever the service has a list, including when the
                // two lists are already equal and the index step is skipped.
                currentPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(currentPlaylist);
            // startPosition is reset to 0 every time a list is handed to the service; the same pair
            // of calls appears wherever setPlaylist is used in this class.
            audioService.startPosition = 0;
        }
    }

    /**
     * A named preferences file in private mode (0) that holds REPEAT_MODE and PLAYLIST_MODE.
     * savePlaylistPosition and refreshList use getPreferences(0) instead, a separate per-activity
     * file.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.bramemex.rhomairamamp3.AudioActivity", 0);
        return prefs;
    }

    /**
     * The stored enum name is parsed with valueOf; a missing key defaults to OFF, and a stored
     * name that is not an enum constant makes valueOf throw IllegalArgumentException. The fallback
     * chain (local list, then service, then OFF) runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode repeatModeToUse = repeatMode;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatModeToUse = playlist.repeatMode;
            } else if (audioService != null) {
                repeatModeToUse = audioService.getRepeatMode();
            } else {
                repeatModeToUse = Playlist.RepeatMode.OFF;
            }
        }
        return repeatModeToUse;
    }

    /**
     * Mirrors getRepeatMode: PLAYLIST_MODE is parsed with valueOf and defaults to SEQUENTIAL when
     * absent; the list, then service, then SEQUENTIAL fallback runs only without a preferences
     * object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        Playlist.ShuffleMode shuffleModeToUse = shuffleMode;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleModeToUse = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleModeToUse = audioService.getShuffleMode();
            } else {
                shuffleModeToUse = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleModeToUse;
    }

    /**
     * Records the first fully visible row so refreshList can scroll back to it.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * an empty list, and that is stored as 0. The list's player state name and current index are
     * stored alongside when a playlist exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1) {
            firstVisible = 0;
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * False whenever the service is unbound or there is no local list; otherwise it depends on the
     * list's isSameAs test against the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * From API 23 the app needs the separate write-settings grant to change system sounds; earlier
     * versions always report true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE (0); a missing
     * TelephonyManager counts as a phone. The result hides the ringtone menu item and blocks
     * setting a ringtone on devices without telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * seekBar is looked up on every call because onStop nulls it. While the service plays this
     * list, the seek bar is enabled and sized to the track duration, the times are shown and a
     * progress refresh is scheduled. Otherwise the bar is disabled, times read "0:00", the title
     * shows no_track, blinking stops and the list is redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when no title view is cached or the status is
                    // missing or still no_track, so a stream title or error message already shown
                    // is not overwritten.
                    if (titleView == null || statusText == null || statusText
                            .equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeString;
                    // A position of -1 is treated as unknown: the bar is set to 0 and the time
                    // reads "0:00". The same -1 check applies to the total time below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself every 1000 ms for as long as the service
                        // reports playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only while it plays this list,
                        // but the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Reached only when the bar exists but the service is unbound or plays another list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The timer's runnable toggles the current-time label between visible and invisible;
     * AudioServiceReceiver and onServiceConnected start it while playback is paused.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * One Toast object is created once and reused with new text, so a new message replaces the
     * shown one instead of queueing. Null or empty messages are ignored.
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
     * Handles the playlist manager's results. LOADED and EXPANDED both replace the local list with
     * the manager's current playlist, reapply the stored shuffle and repeat modes, sync it with
     * the service and redraw the list and indicators. NOT_LOADED falls back to expandPlaylist. An
     * ERROR with ERROR_EXPANDING status stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist savedPlaylist;
            String action = intent.getAction();
            if ("com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Decided before the list is replaced: the service is switched to the new list
                // only if it is bound and either holds no list or holds the list this activity
                // showed so far. A service playing another list keeps it.
                boolean updatePlayer = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist()
                        .isSameAs(playlist)) {
                    updatePlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                savedPlaylist = Audio486120_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    refreshIndicators();
                    // After a load, the list with its reapplied modes is written back through the
                    // manager's SAVE action. The EXPANDED branch skips this because expandPlaylist
                    // already asks the manager to save after expanding.
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // The paused-time blinking is restarted because the list and service state
                    // were just rebuilt.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                expandPlaylist();
            } else if ("com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                boolean updatePlayer = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist()
                        .isSameAs(playlist)) {
                    updatePlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                savedPlaylist = Audio486120_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    refreshIndicators();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops after every EXPANDED broadcast, even when the manager has no
                // playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
            } else if ("com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                String status = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING has a visible effect here; loading
                    // and saving errors are ignored.
                    PlaylistStatus statusLevel = PlaylistStatus.valueOf(status);
                    switch (statusLevel) {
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
    }

    /**
     * Builds an empty playlist descriptor (path, automatic load mode, stored shuffle and repeat
     * modes, class name as id) and stores it as the manager's current playlist before sending
     * EXPAND. The intent carries only resource array ids, file name and the save-after-expanding
     * flag, so the manager works from that static playlist. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner starts here.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio486120_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
        playlistExpander.path = "Audio486120/" + "playlist_898883_657132_486120";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio486120_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio486120_track_files);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio486120_track_titles);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio486120_track_descriptions);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio486120_track_types);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",
                "Audio486120_" + "playlist.json");
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * statusText keeps the shown text even when the view is missing; several callers compare it
     * with no_track, and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * If the refresh menu item exists, its action view becomes the progress layout now. Otherwise
     * progressStartPending is set so onCreateOptionsMenu starts the animation once the item
     * exists. The flag also survives recreation through instance state.
     */
    private void startRefreshAnimation() {
        boolean actionReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            actionReady = false;
        } else {
            actionReady = true;
        }
        progressStartPending = actionReady;
    }

    /**
     * Clears the progress view and the pending flag, so a later onCreateOptionsMenu does not
     * restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so a service
     * busy with another screen's list does not change these controls. STATE_CHANGED updates
     * buttons, title, seek bar and blinking by state and then redraws the list. POSITION_CHANGED
     * moves the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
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
                // valueOf fails for a state name that is not an AudioService.PlaybackState
                // constant.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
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
                        resetSeekDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Leaves no_track in place, so a stop after "no track" does not blank the
                        // title; any other title is cleared.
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
                // The list is redrawn for every state change so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.bramemex.rhomairamamp3.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String nowPlayingText = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped and the title is not no_track blanks the title, matching what the
                // Stopped branch above shows.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(
                        getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.bramemex.rhomairamamp3.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
                return;
            }
            "com.bramemex.rhomairamamp3.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Maps RingtoneManager types to display names: 1 ringtone, 2 notification sound, 4 alarm
     * sound. Any other value throws IllegalArgumentException; for example, passing the request
     * code 3 instead of TYPE_ALARM (4) would throw "Invalid type: 3".
     */
    private String getSoundTypeName(int type) {
        StringBuilder stringBuilder;
        int resId;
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
                stringBuilder = new StringBuilder();
                throw new IllegalArgumentException(
                        stringBuilder.append("Invalid type: ").append(type).toString());
        }
        String soundName = getString(resId);
        return soundName;
    }

    /**
     * Lazily looks up and caches the label. Before the controls layout is inflated nothing is
     * shown, and the call is harmless.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Forcing the label visible after stopping ensures a blink does not leave the time hidden.
     * Nothing happens until the label has been looked up once.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts SetRingtoneService for the track with its playlist folder and the RingtoneManager
     * type soundType. It requires mounted external storage, a playlist, a valid index and a
     * non-stream item, and a ringtone additionally requires telephony. Each failure shows a long
     * toast (duration 1) instead. Example: soundType 1 on a device reporting PHONE_TYPE_NONE shows
     * unable_to_set_ringtone_on_wifi, while soundType 2 on the same device proceeds.
     */
    private void setSoundFromTrack(int trackIndex, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if ("mounted".equals(storageState)) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        int duration = 1;
                        String soundTypeName = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                new Object[]{soundTypeName}), duration).show();
                        return;
                    } else if (hasPhoneService() || soundType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_ITEM",
                                trackItem);
                        intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    } else {
                        int duration2 = 1;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration2).show();
                        return;
                    }
                } else {
                    int duration = 1;
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, duration).show();
                    return;
                }
            } else {
                int duration = 1;
                Toast.makeText(this,
                        R.string.error_no_playlist, duration).show();
            }
        } else {
            int duration = 1;
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    new Object[]{getSoundTypeName(soundType)}), duration).show();
        }
    }

    /**
     * Used on Stopped. Re-finds the seek bar if onStop nulled it and resets bar and label to zero.
     */
    private void resetSeekDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Moves the local list's cursor to position, then checks the adapter actually has an item
     * there before handing the list to the service and sending the play action with TRACK_INDEX.
     * An invalid position therefore sends nothing, though the cursor has already been set.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(position);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlayerUi's title condition true, so the
            // new track's title is fetched again.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind with flag 1,
            // BIND_AUTO_CREATE, and onServiceConnected refreshes the UI. When already bound, the
            // UI refreshes now.
            boolean serviceRunning = serviceBound;
            if (!serviceRunning) {
                serviceBinding = true;
                int flags = 1;
                bindService(intent, serviceConnection, flags);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * color -1 means no color was supplied, as when onCreate calls it: the active tint is read
     * from the toolbar theme's text color, and without that theme the active tint keeps its
     * current value. The inactive tint is derived from the theme's secondary text color and the
     * active tint, or equals the active tint. Transport buttons, title and times get the active
     * tint, while shuffle and repeat start inactive until refreshIndicators runs.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                activeIconTint = color;
            }
        } else {
            activeIconTint = color;
        }
        inactiveIconTint = activeIconTint;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId),
                    activeIconTint);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconTint);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeIconTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeIconTint);
        }
    }

    /**
     * Reads both modes from preferences, with their fallbacks, and repaints both indicators;
     * called after every playlist swap and service connection.
     */
    private void refreshIndicators() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * The manager's static current playlist must be set before SAVE is sent, because the intent
     * carries only the file name. The reply arrives as PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.action.SAVE",
                null, this, Audio486120_PlaylistManager.class);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",
                "Audio486120_" + "playlist.json");
        Audio486120_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once, with this activity as click and context-menu listener, and later
     * only swaps its playlist, so row views and listeners survive reloads. It then scrolls to the
     * saved listIndex, 0 if none, before considering auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            RecyclerView.Adapter playlistAdapter;
            playlistAdapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio486120);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
        // Returning here leaves autoPlayTrack and autoPlayPending set, so onServiceConnected can
        // still act on them once the service is bound.
        if (playlist == null || audioService == null) {
            return;
        }
        // A track index from the launching intent wins over plain auto-play and is consumed here.
        // Either way, playback starts only when the service is stopped, or paused on a
        // different list. autoPlayPending is cleared afterwards in both branches.
        if (autoPlayTrack >= 0) {
            boolean playSameList = playlist.isSameAs(audioService.getPlaylist());
            // Example: a service paused on the same list does not restart from here; one paused on
            // a different list, or a stopped service, plays the track.
            if (audioService.isStopped() || audioService.isPaused() && !playSameList) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending) {
                return;
            }
            boolean playSameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playSameList) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. The UI refresh and blinking
            // happen before the list merge below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // A matching, non-empty service list replaces the local one, so both sides share one
            // object and the service's position. An empty or missing service list receives the
            // local list instead. Auto-play requests that refreshList could not carry out yet are
            // done here under the same stopped-or-paused check, a track index before plain
            // auto-play, and both are cleared.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Evaluated after the merge. When the service has just received the local list,
                // the paused-on-another-list case can no longer hold, so only a stopped service
                // auto-plays.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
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
            refreshIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        boolean z = true;
        return z;
    }

    /**
     * Also set from bindService's return value in onStart, so a pending bind is not repeated
     * before the connection callback arrives.
     */
    private boolean cacheServiceBound;
    /**
     * On each connection the cache service is pointed at "audio_cache.dat", asked to merge and
     * delete "Audio486120_cache.dat", and a new CacheSyncTask is started. A new task is needed
     * every time because an AsyncTask instance can run only once.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio486120_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio486120.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            metadataTask = null;
        }
    };
    /**
     * The running sync task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog for the track info dialog, then filled by onPrepareDialog
     * and read by onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * -1 until onCreate resolves it through AppDefaults; used for the share text fallback when a
     * track gives no text.
     */
    int appNameId = -1;
    /**
     * -1 means no request is waiting. Otherwise it holds 1, 2 or 3 and pendingRequestExtra the
     * track index, bridging the rationale dialog, the write-settings screen and the permission
     * callbacks.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Starting values; applyThemeColors overwrites them from the toolbar theme or the swatch text
     * color.
     */
    private int activeIconTint = -536870913;
    private int inactiveIconTint = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * one bind is never doubled or leaked across start and stop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each tick applies timeTextVisible to the time label and then flips it, so the label
     * alternates between shown and hidden. stopBlinking leaves it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeTextVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Posted on the seek bar with a 1000 ms delay; it updates bar and time and reposts itself only
     * while the service reports playing. The chain ends when playback stops, the service is gone,
     * or onStop has nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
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
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private boolean timeTextVisible = false;
    /**
     * None of these display flags is reassigned in this class, so every context menu entry and the
     * share action are offered; onContextItemSelected checks the same flags again.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from metadata callbacks run where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * The track info fields are filled by applyTrackInfo, shown by onPrepareDialog, saved in
     * onSaveInstanceState and restored in onCreate, so an open info dialog can be rebuilt after
     * recreation without a new lookup.
     */
    int trackInfoScrollY;
    String trackTitleInfo;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is saved under GettingTrackInfo, and a non-null
     * value on restore makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    MetadataTask pendingTask;
    /**
     * Holds the last stream uri whose lookup ended with code -1 or -3; isNewHtml compares against
     * it, and it is saved under "LastBad7Html".
     */
    volatile String lastFetchedHtml;
    /**
     * From Playlist.isExpandable on the track type and file arrays. When true, the list goes
     * through the playlist manager: it is saved on stop and reloaded or re-expanded on restart.
     * When false, onCreate builds it in place.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start not launched from a notification; refreshList or
     * onServiceConnected plays the first track and then clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner when it sees it.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show; onPrepareDialog fills the dialog only when it
     * is set, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    private int initialRotation = -1;

    /**
     * A track index from the launching intent's AutoPlayTrack extra, read only on a fresh start;
     * -1 means none. It takes precedence over plain auto-play and is reset after use.
     */
    private int autoPlayTrack = -1;

    /**
     * The literals 2 and 3 passed to showDialog and removeDialog elsewhere in this class are these
     * two ids.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * onSaveInstanceState writes these keys as string literals rather than through the constants,
     * so the constants and literals must stay identical for onCreate to find the values.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Group id of the track info context menu item; the other groups (1 to 4, 11 to 19) are
     * written as literals in onCreateTrackContextMenu and onContextItemSelected.
     */
    private static final int CONTEXT_MENU_SHOUTCAST = 6;

    /**
     * 86,400,000 ms, that is 24 hours, passed as the playlist load max age; onRestart repeats the
     * same value as a literal.
     */
    private static final long PLAYLIST_CACHE_MILLISECS = 86400000;

    private static final int REQUEST_CODE_BASE = 0;
    /**
     * These request codes match cases 1 to 3 in requestSoundPermission and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_RINGTONE = REQUEST_CODE_BASE + 1;
    private static final int REQUEST_CODE_NOTIFICATION = REQUEST_CODE_BASE + 2;
    private static final int REQUEST_CODE_ALARM = REQUEST_CODE_BASE + 3;

    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * May be replaced by the service's own list in onServiceConnected and by the manager's list in
     * PlaylistManagerReceiver, so code must not keep an older reference.
     */
    private Playlist playlist;
    private AudioCacheListener metadataTask;
    /**
     * Views are looked up lazily and cached. onStop nulls titleView and seekBar, so the next use
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set in onServiceConnected and nulled in onDestroy; every use checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * All three receivers are registered through this manager, so only broadcasts sent within the
     * app's process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Inflates the music controls, wires the buttons, sets up the recycler, restores dialog and
     * refresh state, and then gets a playlist by one of three routes. If the manager is already
     * loading, it only waits for the broadcast. An expandable list is loaded through the manager.
     * Otherwise the list is built from resource arrays and shown at once. Services are bound later
     * in onStart, so auto-play is usually completed in onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio486120_activity_title);
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, which
            // the later findViewById calls rely on.
            musicControlsView.setInflatedId(-1);
            View musicControlsInflated = musicControlsView.inflate();
            if (musicControlsInflated == null) {
                musicControlsView.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The recycler is used without a null check here and in several later methods, so the
        // layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppDefaults.getAppNameId(this);
        }
        boolean showShoutcast = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            showShoutcast = pendingTrackItem != null;
            trackTitleInfo = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean startedFromNotification = false;
        if (intent != null) {
            // Read only on a fresh start, so a rotation does not replay the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null) && (!startedFromNotification);
        // A load or expand already in flight is not restarted; its broadcast reaches the receiver
        // registered in onStart. Only a fresh start recomputes the expandable flags, and the
        // spinner is shown only while expanding.
        if (Audio486120_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio486120_track_types, R.array.Audio486120_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio486120_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio486120_track_types, R.array.Audio486120_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: after a restore with the info dialog open or an info lookup pending,
                // the load uses max age 0; otherwise it uses PLAYLIST_CACHE_MILLISECS.
                long maxAge = (showingTrackInfo || showShoutcast) ? 0 : PLAYLIST_CACHE_MILLISECS;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built directly from the resource arrays with the stored
                // modes and the class name as id, and shown at once; no manager broadcast follows.
                Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
                playlistExpander.path = "Audio486120/playlist_898883_657132_486120";
                Playlist.PlaylistBuilder resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio486120_track_files, R.array.Audio486120_track_titles,
                        R.array.Audio486120_track_descriptions, R.array.Audio486120_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the tint from the toolbar theme; onToolbarSwatchReady
        // repeats the call later with the swatch text color.
        applyThemeColors(-1);
    }

    /**
     * Builds two managed dialogs: the track info dialog (2), whose OK and cancel clear
     * showingTrackInfo, and the indeterminate progress dialog (3). Cancelling the progress dialog
     * cancels the running lookup, clears the pending item and removes the dialog, so the next
     * showDialog(3) builds and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask == null) {
                            return;
                        }
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Play hands the local list to the service and sends its play action with the list's current
     * index, 0 without a list. Pause and stop send the matching actions. Previous and next go to
     * the service only while it plays this list; otherwise they move the local cursor and redraw.
     * Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        Intent startAudioService;
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                startAudioService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = 0;
                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                }
                startAudioService.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", position);
                startAudioService.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                startService(startAudioService);
                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startAudioService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startAudioService);
            }
        } else {
            if (viewId == R.id.prev) {
                // When the service plays another list, the local cursor moves without starting
                // playback, so the highlighted row changes for the next play press.
                if (isPlayingCurrentPlaylist()) {
                    startAudioService = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(startAudioService);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startAudioService = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startAudioService);
                } else if (playlist != null) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            if (viewId == R.id.indicator_repeat) {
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
                return;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes before the menu shows: shuffle off
     * for SEQUENTIAL, shuffle on otherwise, and the repeat entry for OFF, ONE_TRACK or ALL_TRACKS,
     * with OFF for anything else.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);
        SubMenu smShuffle;
        SubMenu smRepeat;
        if (miShuffle != null) {
            smShuffle = miShuffle.getSubMenu();
            if (smShuffle != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem miShuffleOption = smShuffle.findItem(itemId);
                if (miShuffleOption != null) {
                    miShuffleOption.setChecked(true);
                }
            }
        }
        MenuItem miRepeatMode = menu.findItem(R.id.repeat_mode);
        if (miRepeatMode != null) {
            smRepeat = miRepeatMode.getSubMenu();
            if (smRepeat != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem miRepeatOption = smRepeat.findItem(itemId);
                if (miRepeatOption != null) {
                    miRepeatOption.setChecked(true);
                }
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Items that set handled are consumed here. Shuffle items leave handled false, so they are
     * applied and then also passed to the superclass, and repeat items are passed on when there is
     * no playlist. The result is true if either side handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                handled = false;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = null;
                setShuffleMode(shuffleMode, message);
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                String message = null;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, message);
                break;
            }
            case R.id.share: {
                handled = true;
                String defaultMessage = "";
                // With a track in the service, the share text is listening_to around the service's
                // now-playing text, skipped when that text is no_track, plus the current item's
                // uri for remote items. Without a service track, the local list's current item is
                // formatted by getNowPlayingText.
                if ((audioService != null) && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if ((titleText != null) && (titleText.length() > 0) && !titleText.equals(getString(R.string.no_track))) {
                        defaultMessage = getString(R.string.listening_to, new Object[]{titleText});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (defaultMessage.length() > 0) {
                            defaultMessage = defaultMessage + " ";
                        }
                        defaultMessage = defaultMessage + currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        defaultMessage = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // When neither the service nor the playlist gives any text, listening_to is
                // formatted with AppDefaults.getAppName instead.
                if (defaultMessage.length() == 0) {
                    int messageRes = R.string.listening_to;
                    defaultMessage = getString(messageRes, AppDefaults.getAppName(this, appNameId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", defaultMessage);
                startActivity(intent);
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                }
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // This item always shows the no_current_track toast and does not scroll the list.
            case R.id.goto_current_track: {
                handled = true;
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, R.string.no_current_track, duration).show();
                break;
            }
            case R.id.refresh:
                handled = true;
                // The scroll position is saved first so refreshList can restore it when the
                // expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                break;
        }
        if (!handled) {
            boolean baseResult = super.onOptionsItemSelected(item);
            if (baseResult) {
                return true;
            }
        }
        return handled;
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section's heading, divider and text are shown when its field is
     * non-empty and hidden otherwise, which is why applyTrackInfo blanks artist, album and year.
     * For the progress dialog, preparing starts the lookup, so every showDialog(3) triggers a new
     * fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                int txtResId = R.id.title_text;
                TextView titleTextView = (TextView) trackInfoView.findViewById(txtResId);
                if (titleTextView != null) {
                    if ((trackTitleInfo != null) && (trackTitleInfo.length() > 0)) {
                        titleTextView.setText(trackTitleInfo);
                    } else {
                        String noTitleText = getString(R.string.track_has_no_title);
                        titleTextView.setText(noTitleText);
                    }
                }
                int artistHeadingResId = R.id.artist_heading;
                View artistHeadingView = trackInfoView.findViewById(artistHeadingResId);
                int artistLineResId = R.id.artist_line;
                View artistLineView = trackInfoView.findViewById(artistLineResId);
                int artistTextResId = R.id.artist_text;
                TextView artistTextView = (TextView) trackInfoView.findViewById(artistTextResId);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                int albumHeadingResId = R.id.album_heading;
                View albumHeadingView = trackInfoView.findViewById(albumHeadingResId);
                int albumLineResId = R.id.album_line;
                View albumLineView = trackInfoView.findViewById(albumLineResId);
                int albumTextResId = R.id.album_text;
                TextView albumTextView = (TextView) trackInfoView.findViewById(albumTextResId);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                int yearHeadingResId = R.id.year_heading;
                View yearHeadingView = trackInfoView.findViewById(yearHeadingResId);
                int yearLineResId = R.id.year_line;
                View yearLineView = trackInfoView.findViewById(yearLineResId);
                int yearTextResId = R.id.year_text;
                TextView yearTextView = (TextView) trackInfoView.findViewById(yearTextResId);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                int shoutcastHeadingResId = R.id.shoutcast_heading;
                View shoutcastHeadingView = trackInfoView.findViewById(shoutcastHeadingResId);
                int shoutcastLineResId = R.id.shoutcast_line;
                View shoutcastLineView = trackInfoView.findViewById(shoutcastLineResId);
                int shoutcastTextResId = R.id.shoutcast_text;
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(shoutcastTextResId);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                int descriptionHeadingResId = R.id.description_heading;
                View descriptionHeadingView = trackInfoView.findViewById(descriptionHeadingResId);
                int descriptionLineResId = R.id.description_line;
                View descriptionLineView = trackInfoView.findViewById(
                        descriptionLineResId
                );
                int descriptionTextResId = R.id.description_text;
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(descriptionTextResId);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView finalscrollView = scrollView;
                            // The scroll is restored in a posted runnable because the new text has
                            // not been laid out yet, and scrollTo before layout would have nothing
                            // to scroll.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            finalscrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                return;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = this.pendingTrackItem;
                // With no pending item, as after a restart, there is nothing to look up: the
                // progress dialog gives way to the failure toast.
                if (audioItem == null) {
                    if (handler == null) {
                        return;
                    }
                    handler.post(
                            new TrackInfoFailureRunnable(this)
                    );
                    return;
                }
                // Streams whose uri last failed with -1 or -3 get the empty info at once with no
                // network request; other streams are fetched with FetchMetadataTask.
                if (audioItem.type.isLiveStream()) {
                    if (!isNewHtml(audioItem.uri)) {
                        showTrackInfo(audioItem,
                                StreamInfo.empty());
                        return;
                    }
                    this.pendingTrackItem = audioItem;
                    MetadataTask2.ResultListener shoutcastListener = new MetadataTask2.ResultListener() {
                        @Override
                        public void onResult(StreamInfo result) {
                            showTrackInfo(audioItem, result);
                        }

                        @Override
                        public void onError(String streamUrl, int code) {
                            // A page that is not a status line (-1) or an HTTP error (-3) is not
                            // asked again; a network failure (-2) is.
                            if ((code == -3) || (code == -1)) {
                                lastFetchedHtml = streamUrl;
                            }
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    };
                    FetchMetadataTask metadataTaskShoutCast = new FetchMetadataTask(
                            shoutcastListener
                    );
                    this.pendingTask = metadataTaskShoutCast;
                    metadataTaskShoutCast.execute(new String[]{audioItem.uri});
                    return;
                }
                this.pendingTrackItem = audioItem;
                DialogCallback taskMetadataInfo = new TrackInfoDialogCallback(this, audioItem);
                // Asset items are opened through the asset manager, prefixed with the playlist
                // folder when it is non-empty. Example: folder "music" and uri "a.mp3" open
                // "music/a.mp3". A failed open clears the pending state and shows the empty info
                // through the handler.
                if (audioItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(taskMetadataInfo);
                    this.pendingTask = task;
                    try {
                        String filePath = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if ((folder != null) && (!"".equals(folder))) {
                            filePath = folder + "/" + filePath;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filePath);
                        task.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler == null) {
                            return;
                        }
                        this.handler.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                }
                        );
                        return;
                    }
                } else {
                    // Items that are neither streams nor assets are read by FileMetadataTask from
                    // their uri.
                    FileMetadataTask task = new FileMetadataTask(taskMetadataInfo);
                    this.pendingTask = task;
                    task.execute(new String[]{audioItem.uri});
                    return;
                }
            default:
                break;
        }
    }

    /**
     * The info dialog's scroll position is read from the live view only while the dialog shows;
     * otherwise no scroll key is written, and onCreate's getInt falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFetchedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitleInfo);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with its START action unless a bind is already active or pending, and
     * binds the cache service if not bound. Each receiver is created and registered only when
     * absent, so repeated starts do not register twice. The player UI is refreshed last, though it
     * may show the idle state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        boolean bindToAudioService = !serviceBound && !serviceBinding;
        if (bindToAudioService) {
            serviceBinding = true;
            Intent intent = new Intent("com.bramemex.rhomairamamp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bramemex.rhomairamamp3.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bramemex.rhomairamamp3.Audio486120.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the three receivers registered in onStart and drops
     * cached views. Clearing the binding flags here lets the next onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio486120_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            ServiceConnection serviceConnection = this.serviceConnection;
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            SetRingtoneReceiver ringtoneReceiver = this.setRingtoneReceiver;
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            PlaylistManagerReceiver playlistReceiver = this.playlistManagerReceiver;
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means the swatch had no vibrant color, so the controls keep their background; the text
     * color is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            int musicControlsId = R.id.music_controls;
            LinearLayout musicControls = (LinearLayout) findViewById(musicControlsId);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * The menu item id is the row position, so onContextItemSelected reads the track from
     * getItemId(). Group ids select the action: 6 info, 1 ringtone (phones only), 2 notification,
     * 3 alarm, 4 share. Groups 11, 12, 13 and 19 (download and play, download, cancel, delete) are
     * offered only for cacheable items that are not live streams.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_SHOUTCAST, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneMenu) {
            if (hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

        }
        if (showNotificationMenu) {
            int titleRes = R.string.audio_context_menu_notification_sound;
            menu.add(2, position, 0, titleRes);
        }
        if (showAlarmMenu) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata lookup and drops the service reference before the superclass
     * teardown; the blink timer is stopped so it stops touching the time label.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant now holds and a request is parked, the storage-permission step resumes; otherwise
     * the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                    requestSoundPermission(pendingRequestCode, pendingRequestExtra);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cases 1 to 3 map to RingtoneManager types 1, 2 and 4 and use the parked track index. A grant
     * result of 0, PERMISSION_GRANTED, is required, and an empty result array counts as denied.
     * The parked request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setSoundFromTrack(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setSoundFromTrack(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setSoundFromTrack(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * For expandable lists, the manager's stored status decides the refresh: EXPANDED re-expands
     * from resources and SAVED reloads the saved file with a 24-hour max age. Other statuses leave
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio486120_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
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
        Object retain = super.onRetainCustomNonConfigurationInstance();
        return retain;
    }

    /**
     * Item id -1 goes to the superclass; otherwise the group id selects the action and the item id
     * is the playlist position. Handled groups return true even when a missing list or item made
     * them do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        AudioItem audioItem;
        Intent intent1;
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_SHOUTCAST:
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(id);
                if (audioItem == null) {
                    break;
                }
                audioItem.type.isLiveStream();
                pendingTrackItem = audioItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
                break;

            // Groups 1 to 3 first need the write-settings grant; with it they go through the
            // storage-permission flow, without it through the settings screen, which later resumes
            // the same request.
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        int requestCode = REQUEST_CODE_RINGTONE;
                        requestSoundPermission(requestCode, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, id);
                    }
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_CODE_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, id);
                    }
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_CODE_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, id);
                    }
                }
                break;
            case 4:
                if (showShareMenu) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String message = getNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppDefaults.getAppName(this, appNameId));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            // Download and play: a PendingIntent for the play action is built with the track
            // index, playlist id, the manager's broadcast prefix, the title and a second
            // PendingIntent that reloads the saved playlist, and it is given to the cache service
            // to fire when the download is done. Each PendingIntent gets a fresh IdGenerator
            // request code, so they do not replace one another.
            case 11:
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(id);
                if (audioItem == null) {
                    break;
                }
                if (!audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                    break;
                }
                int pendingIntentId = IdGenerator.next();
                Playlist trackPlaylist = playlist;
                String trackTitle = audioItem.title;
                Intent playIntent = new Intent("com.bramemex.rhomairamamp3.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", id);
                playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                if (trackPlaylist != null) {
                    playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_ID", trackPlaylist.id);
                }
                String managerPrefix = Audio486120_PlaylistManager.getBroadcastActionPrefix();
                playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                    playIntent.putExtra("com.bramemex.rhomairamamp3.extra.TITLE", trackTitle);
                }
                Intent playlistIntent = Audio486120_PlaylistManager.createLoadIntent(this, "Audio486120_" + "playlist.json");
                PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                playIntent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
                PendingIntent playPendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                if (playPendingIntent == null) {
                    int LENGTH_LONG = Toast.LENGTH_LONG;
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, LENGTH_LONG)
                            .show();
                    return true;
                }
                // A bound cache service is called directly; otherwise the same request goes out as
                // a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent.
                if (audioCacheService != null) {
                    boolean autoPlay = true;
                    audioCacheService.startDownload(audioItem.uri, false, autoPlay, playPendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", audioItem.uri);
                    boolean foregroundDownload = true;
                    downloadIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", foregroundDownload);
                    downloadIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 12:
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(id);
                if (audioItem == null) {
                    break;
                }
                if (!audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                    break;
                }
                // Plain download: the bound service downloads directly, or a DOWNLOAD intent with
                // AUTOPLAY false is sent.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(audioItem.uri);
                    return true;
                }
                intent1 = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent1.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", audioItem.uri);
                boolean preload = false;
                intent1.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", preload);
                startService(intent1);
                return true;
            case 13:
                if (playlist == null) {
                    break;
                }
                if (audioCacheService == null) {
                    break;
                }
                audioItem = playlist.getItem(id);
                if (audioItem == null) {
                    break;
                }
                // Cancelling needs a bound cache service; without one this group does nothing.
                audioCacheService.cancelDownload(audioItem.uri);
                return true;
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                // Pause and stop act only when the service plays this list and the position is
                // the current one; otherwise the item falls through and nothing is sent.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18:
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                boolean positionReset = false;
                // Resets the track's position to 0. For the track the service is playing, the
                // player seeks to 0 and the cache service's stored progress is zeroed; for any
                // other track only the stored progress is zeroed, which needs the cache service.
                // The list is redrawn so the row shows the reset.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(id), 0);
                    }
                    positionReset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(id), 0);
                    positionReset = true;
                }
                if (positionReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            case 19:
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(id);
                if (audioItem == null) {
                    break;
                }
                // Deletion goes to the bound cache service directly or, when unbound, as a DELETE
                // intent for the item's uri.
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(audioItem.uri);
                    return true;
                }
                intent1 = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent1.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", audioItem.uri);
                startService(intent1);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio486120_activity_title);
    }

    /**
     * The share action is always shown in the toolbar (2 is SHOW_AS_ACTION_ALWAYS) with its icon.
     * The refresh item is kept only for expandable lists and its reference cached, and a spinner
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
