/*
 * Runs a music screen that lists one playlist's tracks, shows a play, pause, previous and next bar
 * with a seek bar, and offers per-track context actions such as ringtone, share, download and
 * track info. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded and expanded by Audio470809_PlaylistManager, which hands
 * the built Playlist back through its static current-playlist slot and a local broadcast. Playback
 * goes through a bound AudioService: the activity copies its playlist into the service and sends
 * it action intents, and AudioServiceReceiver updates the views from the service's broadcasts. A
 * bound AudioCacheService handles downloads, and CacheUpdateTask reconciles its entries with the
 * files on disk. Service bindings and receivers are set up in onStart and released in onStop, so
 * uses of the service fields check them for null.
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

public class Audio470809 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Context-menu group ids. onCreateTrackContextMenu adds each entry with one of these as its
     * group and the track index as its item id, and onContextItemSelected switches on the group
     * and reads the index back from the item id.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE_TRACK = 4;

    // Set showing info for a track
    private static final int MENU_GETTING_TRACK_INFO = 6;

    /**
     * Download and playback group ids, used in the same group-plus-index scheme. The four download
     * entries are offered only for cacheable tracks that are not live streams.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_NOW = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE_CACHED = 19;

    /**
     * Request codes for the storage permission request. They are also the type argument of
     * setRingtoneWithPermission and the value kept in pendingPermissionCode. Their values overlap
     * the MENU_ ids, but they are used only as request codes, never as menu groups.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone request that was waiting on that screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs used with showDialog and removeDialog. onCreateDialog builds
     * each one once, and onPrepareDialog fills it in or starts the lookup every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * use here.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array instead of being hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent can be reached, passing the "material" key.
        return helper.isReachable(this, "material");
    }

    private static boolean enabled = true;

    /**
     * Last swatch color from onToolbarSwatchReady, applied as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * -1 means the app name resource has not been resolved yet; onCreate fills it in once through
     * AppDefaults, and the share actions use it for their fallback text.
     */
    int appNameId = -1;

    /**
     * Remember which ringtone type and track a request was for across the asynchronous permission
     * dialog or the settings screen round trip. -1 in either means nothing is pending, and every
     * outcome resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Builds the share text for one track. A titled item with metadata becomes, for example, title
     * "Song", album "A", no artist, year "1999" → "Song (A, 1999)"; a remote item then gets a
     * space and its uri appended. An untitled item falls back to its bare uri, and a null or empty
     * item yields "" so callers can substitute a default.
     */
    private String getListeningText(AudioItem item) {

        // Picks the title if present, else the uri, else the empty string.
        String baseText = item != null && item.title != null && item.title.length() > 0 ?
                item.title :
                (item != null && item.uri != null && item.uri.length() > 0) ? item.uri : "";

        String attrText = "";

        // Metadata and the remote uri are added only for items that have a title; an untitled item
        // keeps the uri chosen above unchanged.
        if (item != null &&  item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // When album, artist and year are all empty the title is used bare, with no empty
            // parentheses.
            if (hasAlbum || hasArtist || hasYear) {

                attrText = item.title + " (";
                // Fields are joined with ", " in the fixed order album, artist, year, leaving out
                // whichever are empty: artist and year alone give "Song (B, 1999)", year alone
                // gives "Song (1999)".
                if (hasAlbum) {
                    attrText += album;

                    // Artist is present and album is present
                    if (hasArtist) {
                        attrText += ", " + artist;
                    }

                    // Year is present
                    if (hasYear) {
                        attrText += ", " + year;
                    }

                } else {
                    // Album is not present - check for artist
                    if (hasArtist) {
                        attrText += artist;

                        // Artist is present - check for year
                        if (hasYear) {
                            attrText += ", " + year;
                        }

                    } else {
                        // Album and artist are not present - use year if it is
                        if (hasYear) {
                            attrText += year;
                        }
                    }
                }

                attrText += ")";
                baseText = attrText;
            }

            // Remote tracks also carry their uri, so the receiver of the share can find the
            // stream; the space is added only when text already precedes it.
            if (item.isRemote()) {
                if (baseText.length() > 0) {
                    baseText += " ";
                }

                baseText += item.uri;
            }
        }

        // A non-empty text is wrapped in the listening_to format string; an empty one is returned
        // as is.
        return baseText.length() > 0 ? getString(R.string.listening_to, baseText) : "";
    }

    /**
     * Starts or finishes a ringtone, notification or alarm request that needs
     * WRITE_EXTERNAL_STORAGE. The pending pair is stored first so the dialog's OK button and
     * onRequestPermissionsResult can pick it up later. When the permission is already granted, the
     * REQUEST_ type is mapped to the matching RingtoneManager type and setRingtone runs at once;
     * an unknown type does nothing and only clears the pending state.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {

        pendingPermissionCode = type;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // If permission is not granted yet, request permission.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // When the system asks for a rationale, a confirm dialog explains the need first;
            // otherwise the permission is requested directly with the type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                // OK asks for the permission using the stored pendingPermissionCode as request
                // code, so onRequestPermissionsResult can tell which sound type to set.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                ActivityCompat.requestPermissions(Audio470809.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;

                            // The negative button falls through to default, so Cancel and any
                            // other button clear the pending request alike.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog by back or an outside touch also clears the pending pair,
                // so a later settings result cannot act on a stale track index.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);

            } else {
                // Request permission from user
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // The permission is already held, so the request completes synchronously here.
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after the synchronous path too, leaving nothing pending for the permission
            // or settings callbacks.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist from its JSON file, passing the
     * maximum age in milliseconds. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {

        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470809.PlaylistManager.action.LOAD", null,
                this, Audio470809_PlaylistManager.class);

        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470809_playlist.json");
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * True while the track info dialog is open. It is saved and restored with the instance state,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Compared against a live stream's uri by isNewBadHtml, and metadata for a stream is fetched
     * only while the two differ. Saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
     * all are saved across recreation. The scroll offset is captured from the live dialog in
     * onSaveInstanceState and reapplied with a post.
     */
    int trackInfoScrollY;
    String trackTitleInfo;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The track whose info is being fetched and the task fetching it. The progress dialog's cancel
     * listener and onDestroy cancel the task, and a non-null pendingTrack is saved so a recreated
     * activity resumes the lookup.
     */
    AudioItem pendingTrack;
    MetadataTask pendingLoader;

    /**
     * Receives a track and its stream info and shows the info dialog. The pending fields are
     * cleared at once, while all view and dialog work is posted to the activity's handler, so the
     * method can be called from any thread. Null info or the StreamInfo.empty() instance both give
     * a dialog with only the title and description.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingLoader = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String shoutcast = "";

                    // Store the current track info state in the activity
                    if (info != null && info != StreamInfo.empty()) {
                        String lineEnd = System.getProperty("line.separator");

                        // A current song title from the stream is placed under the track title
                        // after a blank line, for example "Radio" then an empty line then "Artist
                        // - Song".
                        if (info.getSongTitle().length() > 0) {
                            trackTitleInfo = item.title + lineEnd + lineEnd + info.getSongTitle();
                        } else {
                            trackTitleInfo = item.title;
                        }

                        // Any non-zero `status` value counts as online.
                        String status = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        // The stream block has one line each for status, current and unique
                        // listeners, peak listeners and max listeners, then bitrate last with no
                        // trailing separator.
                        shoutcast = status + lineEnd;

                        shoutcast += getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineEnd;

                        shoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + lineEnd;

                        shoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + lineEnd;

                        shoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);

                    } else {
                        trackTitleInfo = item.title;
                    }

                    trackShoutcast = shoutcast;

                    // Artist, album and year are cleared and not filled here, so onPrepareDialog
                    // hides their rows for info shown this way.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = item.description;
                    // A new result always opens scrolled to the top; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog runs onPrepareDialog, which copies the fields set above into the
                    // dialog's views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator. SEQUENTIAL uses the shuffle icon with accentColor, and SHUFFLE
     * keeps the current icon but uses defaultColor, so the tint color alone tells the two modes
     * apart. Any other mode is tinted with accentColor and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {

            int defColor = accentColor;

            switch (mode) {
                case SEQUENTIAL:
                    btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    defColor = defaultColor;
                    break;

                default:
                    btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btnShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btnShuffle.setColorFilter(defColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, updates the
     * icon, and stores the mode's name under "PLAYLIST_MODE" for getSavedShuffleMode. The toast
     * appears only for a non-empty text; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showToast) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();

        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's copy is shuffled only when hasSameOrder says it does not already match
            // the freshly shuffled local playlist, for example when onServiceConnected made both
            // the same instance; this avoids shuffling it a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The enum constant's name is stored, and getSavedShuffleMode parses it with
                // valueOf, so renaming a constant makes older stored values fail to parse with
                // IllegalArgumentException.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    /**
     * Sets the repeat indicator icon and tint. ALL_TRACKS and ONE_TRACK use defaultColor, with the
     * repeat and repeat-one icons respectively, while OFF and any other mode use the plain repeat
     * icon with accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView btnRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {

            int defColor = accentColor;

            switch (mode) {
                case ALL_TRACKS:
                    btnRepeat.setImageDrawable(getResources().getDrawable((R.drawable.ic_repeat_black_24dp)));
                    btnRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    defColor = defaultColor;
                    break;

                case OFF:
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    defColor = defaultColor;
                    break;

                default:
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btnRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btnRepeat.setColorFilter(defColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon, and stores
     * the mode's name under "REPEAT_MODE" for getSavedRepeatMode, which parses it with valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showToast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    /**
     * ACTION_START is the intent used to bind the audio service in onStart, and ACTION_PLAY is
     * wrapped in the download-and-play pending intent.
     */
    private static final String ACTION_START = "com.bramemex.rhomairamamp3.audio.action.START";
    private static final String ACTION_PLAY = "com.bramemex.rhomairamamp3.audio.action.PLAY";

    /**
     * Local broadcast actions that AudioServiceReceiver registers for in onStart; they must match
     * the strings the service broadcasts.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.bramemex.rhomairamamp3.broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.bramemex.rhomairamamp3.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.bramemex.rhomairamamp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.bramemex.rhomairamamp3.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ERROR = "com.bramemex.rhomairamamp3.broadcast.ERROR";

    /**
     * Looked up lazily and cached; onCreate wires their click listeners.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows the pause button only when playback is on and the service holds this playlist; in
     * every other case the play button shows. Exactly one of the two is visible after each call.
     */
    private void updatePlayButtons(boolean playing) {
        boolean hide = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (hide) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (hide) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Tints for the controls. defaultColor is used for the play, pause, previous and next buttons
     * and the text, and accentColor for the shuffle and repeat indicators; applyToolbarColor
     * replaces both at the end of onCreate.
     */
    private int defaultColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Derives the two tints and applies them to the controls. A swatch color of -1 means none is
     * available, so defaultColor is taken from the text color of the toolbar theme when that
     * attribute resolves. accentColor is the theme's secondary text color, with defaultColor
     * passed as its base, and stays equal to defaultColor when there is no toolbar theme.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            defaultColor = swatchColor;
        }

        accentColor = defaultColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), defaultColor);
        }

        ImageView btnPlay = (ImageView) findViewById(R.id.play);
        if (btnPlay != null) {
            btnPlay.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btnPause = (ImageView) findViewById(R.id.pause);
        if (btnPause != null) {
            btnPause.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultColor);
        }

        ImageView btnPrev = (ImageView) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btnNext = (ImageView) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btnShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btnRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultColor);
        }
    }

    /**
     * Shows the refresh spinner. When the refresh menu item exists, the spinner is set as its
     * action view and the flag is cleared; otherwise the flag is set so onCreateOptionsMenu starts
     * the spinner once the item exists. The flag therefore means "start when ready", not
     * "visible".
     */
    private void startRefreshProgress() {
        boolean progressVisible;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressVisible = false;
        } else {
            // Started once the refresh action is available
            progressVisible = true;
        }

        this.progressVisible = progressVisible;
    }

    /**
     * Restores the refresh item's normal icon and clears the deferred-start flag, so a menu built
     * later does not show the spinner again.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressVisible = false;
    }

    /**
     * Saved under "StartProgressWhenActionReady", so a spinner requested before recreation
     * reappears with the new menu.
     */
    private boolean progressVisible;
    /**
     * Whether the refresh menu item is kept. It is set for expandable playlists, since only those
     * are fetched again by the manager.
     */
    private boolean refreshNeeded;

    private Playlist playlist;

    /**
     * audioService is set in onServiceConnected. serviceBound is true while connected, and
     * bindingPending is true from the bind request until onStop, so onStart does not bind a second
     * time.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * Switches for the context menu and share entries, all on in this screen; each menu handler
     * checks its flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Toggled by the blinker on each tick to flash the current-time text while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * autoPlayTrack holds the launch intent's "AutoPlayTrack" index on a fresh launch and -1
     * otherwise; autoPlayPending asks for the first track when a fresh launch did not come from a
     * notification. onServiceConnected or refreshList, whichever first has both playlist and
     * service, consumes them once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * When the audio service connects, this syncs its playlist with the screen's, runs any pending
     * autoplay, and restores the indicator icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder carries a reference to the service, and the result is null-checked before
            // use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Controls are refreshed first to reflect whatever the service is already doing.
            refreshPlaybackViews();

            if (audioService != null) {
                // If the service is paused on this playlist, the current time starts blinking, as
                // it does when a Paused broadcast arrives.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service holds a non-empty playlist that isSameAs this one, the service's
                // instance is adopted, so both share one current index and order, and the adapter
                // switches to it. If the service is empty it is given this playlist without
                // autoplay. A service playing some other non-empty playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Just use the same playlist instance
                        // Do not play current track
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // The service is empty, load it with this playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Idle means stopped, or paused on a different playlist. Only then does autoplay
                // start, so a track of this playlist that is paused is not restarted.
                boolean equal = playlist.isSameAs(audioService.getPlaylist());
                // Avoid changing state if we are in a suspended state
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !equal);
                // A requested track index wins over the generic first-track autoplay. Both
                // requests are cleared whether or not playback started, so they run at most once.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * cacheBound holds the result of bindService from onStart, so a failed bind is tried again on
     * the next start.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheListener progressHolder;
    /**
     * When the cache service connects, it is pointed at the shared cache file, asked to merge and
     * delete this screen's own cache file, and CacheUpdateTask then reconciles the playlist's
     * entries. onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio470809_cache.dat");
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio470809.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            progressHolder = null;
        }
    };

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {

        // When the service's playlist no longer equals the old local playlist but isSameAs the new
        // one, the service's position is carried over: its current index is kept if it still
        // points at the service's current item, otherwise the item is searched for in the new
        // playlist, first by item and then by uri. A service playing something that is not the
        // same playlist returns early and keeps its own. The player state is copied, then the new
        // playlist is handed over.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but its current item is elsewhere after a
                    // reload, so the item is looked up in the new list; if neither the item nor
                    // its uri is found, the index becomes -1 and the new playlist's own current
                    // index is left unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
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

                // The service's playback state is copied so saveListState records what the service
                // is actually doing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both time setters find their view lazily and silently skip it when the layout has no such
     * view.
     */
    private void setCurrentTimeText(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is stored even when the view is missing. It is saved in the instance state and
     * compared with the no_track text elsewhere to tell a placeholder title from a real one.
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
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException. Only the three types below reach it here.
     */
    private String getTypeLabel(int type) {
        int labelId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for ringtones only, that the device has telephony. The
     * first failed check shows a long toast and stops. Otherwise the item, the playlist folder and
     * the type go to SetRingtoneService, which reports back through broadcasts.
     */
    private void setRingtone(int index, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                // An out-of-range index yields null and the error toast below rather than an
                // exception.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without a phone radio cannot use a ringtone, but notification and
                    // alarm sounds still pass this check.
                    if (!hasTelephony() &&  type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    intent.putExtra("com.bramemex.rhomairamamp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A single Toast is reused, so rapid shuffle or repeat toggles replace its text instead of
     * queueing one toast after another.
     */
    private Toast toast = null;

    private void showToast(String text) {

        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private String statusText;

    /**
     * Brings the controls in line with the service. With no service, or the service on another
     * playlist, everything resets to "0:00", the no_track title, no blinking and the play button.
     * Otherwise the seek bar's maximum is set to the duration, position and total are shown, -1
     * from the service becomes "0:00", and while playing progressUpdater is scheduled one second
     * out.
     */
    private void refreshPlaybackViews() {

        // Looked up on every call, because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only while it is missing or still the
                    // no_track placeholder, so a newer text set by a NOW_PLAYING broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String position;
                    int seekPosition;
                    seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        position = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }

                    setCurrentTimeText(position);

                    String duration;
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        duration = TimeFormatter.format(seekPosition);
                    } else {
                        duration = "0:00";
                    }

                    setTotalTimeText(duration);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No track - set progress as 0
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service holds this playlist; the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Seek to new position
                            if (isPlayingThisPlaylist()) {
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

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the playlist to the manager through the static setter before starting the SAVE
     * service, so the service finds it when it runs; the manager writes it to the JSON file.
     */
    private void savePlaylist() {
        // Save the playlist
        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470809.PlaylistManager.action.SAVE", null,
                this, Audio470809_PlaylistManager.class);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470809_playlist.json");
        Audio470809_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and forces the time visible, so it never stays hidden in the off phase of a
     * blink.
     */
    private void stopBlink() {

        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current time between visible and invisible; the tick timing belongs to
     * BlinkTimer.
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

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // Reposts itself every 1000 ms only while the service is playing, and stops once it is
            // not; refreshPlaybackViews and the Playing broadcast start it again. The seek bar is
            // nulled in onStop, which also ends the ticks.
            if (audioService != null) {

                if (seekBar != null) {
                    int seekPosition;
                    seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds a track's context menu, encoding the track index as each item's id. The info entry
     * needs a non-null item, the ringtone entry needs telephony, and the download entries need a
     * cacheable track that is not a live stream. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GETTING_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_SHARE_TRACK, trackIndex, 0, R.string.audio_context_menu_share);
            }

            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(MENU_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                menu.add(MENU_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_DELETE_CACHED, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * From Android 6.0 (API 23, M) writing system settings needs the user's explicit grant,
     * checked with Settings.System.canWrite; earlier versions grant it at install, so they return
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Treats a missing TelephonyManager as having telephony; only a reported phone type of
     * PHONE_TYPE_NONE, as on devices without a phone radio, returns false.
     */
    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) Audio470809.this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * Resolves a cache entry's file name to a path through the cache service and checks that the
     * file exists; a null cache or a null or empty name gives false. It is called from
     * CacheUpdateTask's background thread.
     */
    private boolean cachedFileExists(AudioCacheService cache, String path) {
        return cache != null && path != null && path.length() > 0
                && new File(cache.getCachePath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and asks the user to allow settings writes. OK opens the system
     * write-settings screen for this package, and onActivityResult then checks again and resumes
     * the request; Cancel or dismissal clears it.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {

        pendingPermissionCode = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Send the user to the system settings
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The "package:" uri points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.bramemex.rhomairamamp3"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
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

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * The same listener serves both buttons, and it tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The item id carries the track index and the group id carries the action. An id of -1 does
     * not belong to this scheme and goes to super. Track info is checked before the switch, and
     * any group not listed falls to super as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Only stores the track and shows the progress dialog; onPrepareDialog for that dialog
        // starts the lookup.
        if (groupId == MENU_GETTING_TRACK_INFO) {
            if (playlist != null) {

                AudioItem item1 = playlist.getItem(index);

                if (item1 != null) {
                    item1.type.isLiveStream();
                    pendingTrack = item1;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }

            return true;
        }

        switch (groupId) {
            case MENU_SET_RINGTONE:
                // The sound-setting actions first need the write-settings grant on API 23 and
                // later; without it they detour through the settings screen, and with it they
                // continue to the storage permission step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        // Prompt the user and send him to Settings if needed
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;

            case MENU_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, index);
                    } else {
                        // Prompt the user and send him to Settings if needed
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                    }
                }
                break;

            case MENU_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_ALARM, index);
                    } else {
                        // Prompt the user and send him to Settings if needed
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                    }
                }
                break;

            case MENU_SHARE_TRACK:
                if (shareEnabled) {

                    // Shares the track's listening text as plain text, or a generic "listening to"
                    // line with the app name when that text is empty.
                    Intent shareIntent = null;

                    AudioItem item1;

                    if (playlist != null &&
                            (item1 = playlist.getItem(index)) != null) {

                        String name = getListeningText(item1);

                        if (name.length() == 0) {
                            name = getString(R.string.listening_to,
                                    AppDefaults.getAppName(this, appNameId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, name);

                    } else {
                        Toast.makeText(this, playlist == null ?
                                R.string.error_no_playlist :
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            // Downloads a track and has it played once downloaded. A play intent for AudioService
            // carries the index, player type, playlist id, manager prefix, title and a pending
            // playlist-reload intent, and is wrapped in a PendingIntent given to the cache
            // service. A bound cache service is called directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY set carries the pending intent.
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {

                    AudioItem item1 = playlist.getItem(index);

                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {

                        // Fresh request codes keep the PendingIntents apart: getService with an
                        // equal intent and the same request code returns the existing
                        // PendingIntent, and extras do not count toward that equality, so one
                        // track's extras could otherwise be reused for another.
                        int pendingIntentId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = item1.title;

                        // Send an intent to the AudioService
                        Intent intent = new Intent(ACTION_PLAY, null, this, AudioService.class);

                        intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", index);
                        intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio470809_PlaylistManager.getActionPrefix());

                        // Also add the track title
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.bramemex.rhomairamamp3.extra.TITLE", title);
                        }

                        // Add a callback to reload the playlist with the cache information updated
                        Intent loadIntent = Audio470809_PlaylistManager.createLoadIntent(this, "Audio470809_playlist.json");
                        // The reload is itself wrapped as a PendingIntent, with its own fresh
                        // request code, so it can be fired later from outside this activity.
                        intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId,
                                intent,
                                0);

                        // A null PendingIntent ends the action with a toast and starts no
                        // download.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        if (cacheService != null) {
                            cacheService.startDownload(item1.uri, false, true, pendingIntent);
                        } else {
                            // Download by sending an intent to the AudioCacheService
                            Intent downloadIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }

            // Download without playing, by a direct call when the cache service is bound or a
            // DOWNLOAD intent with AUTOPLAY false otherwise.
            case MENU_DOWNLOAD: {
                if (playlist != null) {

                    AudioItem item1 = playlist.getItem(index);

                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.downloadFile(item1.uri);
                        } else {
                            // Download by sending an intent to the AudioCacheService
                            Intent downloadIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("com.bramemex.rhomairamamp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }

            // Cancelling needs the bound cache service; there is no intent path for it.
            case MENU_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {

                    AudioItem item1 = playlist.getItem(index);

                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }

                break;
            }

            case MENU_PLAY:
            case MENU_PLAY_NOW: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // Pause and stop act only when the chosen row is the current track of this playlist in
            // the service, and they send the service's own action intent.
            case MENU_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case MENU_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            // Restart rewinds the current track of this playlist in the service to 0 and resets
            // its stored progress. For any other row it only resets the stored progress, which
            // needs the cache service. The list is redrawn when something was reset, so the row's
            // progress display updates.
            case MENU_RESTART: {
                boolean restart = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        restart = true;

                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        restart = true;
                    }

                    if (restart) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the cached copy through the bound cache service, or by a DELETE intent when
            // it is not bound.
            case MENU_DELETE_CACHED: {
                if (playlist != null) {

                    AudioItem item1 = playlist.getItem(index);

                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item1.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.bramemex.rhomairamamp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.bramemex.rhomairamamp3.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;
            }

            default:

                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Builds the screen in order: broadcast manager, title, controls, button listeners and list.
     * It then restores saved state, decides autoplay, builds or requests the playlist, and applies
     * theme tints. broadcastManager must be set here because onStart registers the receivers
     * through it.
     */
    @Override
    public void onCreate(Bundle data) {
        super.onCreate(data);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio470809_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is inflated from music_controls, and an inflated id of -1 leaves the
            // inflated root with the id from its own layout file.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }

        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }

        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list itself, which lets RecyclerView skip a relayout.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppDefaults.getAppNameId(this);
        }

        boolean showTrackInfo = false;
        // These keys mirror onSaveInstanceState one for one, so a key renamed in one place must be
        // renamed in the other.
        if (data != null) {
            showTrackInfo = data.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;

            lastBadHtml = data.getString("LastBad7Html");

            // A saved pending track means a lookup was interrupted; it counts as showing info,
            // which forces the immediate reload below and restarts the lookup when the progress
            // dialog is prepared again.
            pendingTrack = (AudioItem) data.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showTrackInfo = true;
            }

            trackTitleInfo = data.getString("TrackInfoTitle");
            trackAlbum = data.getString("TrackInfoAlbum");
            trackArtist = data.getString("TrackInfoArtist");
            trackYear = data.getString("TrackInfoYear");
            trackShoutcast = data.getString("TrackInfoShoutcast");
            trackDescription = data.getString("TrackInfoDescription");
            trackInfoScrollY = data.getInt("TrackInfoScrollY", 0);

            statusText = data.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressVisible = data.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = data.getBoolean("NeedRefreshAction");
            playlistExpandable = data.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean fromNotification = false;
        if (intent != null) {
            // The launch intent's autoplay index is honored only on a fresh launch; after
            // recreation data is non-null and the index becomes -1.
            autoPlayTrack = data == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from a notification does not autoplay, which lets the user return to a running
        // session without restarting it.
        autoPlayPending = data == null && !fromNotification;

        // When the manager is already loading or expanding, no second load starts; the flags are
        // set for a fresh launch only and the spinner shows if it is expanding, and the manager's
        // broadcast brings the playlist later.
        if (!Audio470809_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio470809_track_types,
                    R.array.Audio470809_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload at once if the track info dialog was showing or loading
                startPlaylistLoad(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);

            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the saved shuffle and repeat modes and the class name as its id, and shown
                // at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio470809/playlist_898883_657132_470809";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
                        .fromResources(this,
                        R.array.Audio470809_track_files,
                        R.array.Audio470809_track_titles,
                        R.array.Audio470809_track_descriptions,
                        R.array.Audio470809_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }

        } else {

            if (data == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio470809_track_types,
                                R.array.Audio470809_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Audio470809_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tints from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling acts only while a loader is running. It cancels the task, clears the
                // pending track so it is not saved, and removes the dialog so it is built fresh
                // next time.
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;

                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                };

                progressDialog.setOnCancelListener(listener);
                dialog = progressDialog;

                break;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancelling clears the flag, so it
                                // is not reopened after recreation.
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
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For the info dialog, it fills the title and shows each of the artist, album, year, stream
     * and description sections (heading, divider line and text) only when its text is non-empty.
     * For the progress dialog, it starts the metadata lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        trackTitle.setText(trackTitleInfo != null && trackTitleInfo.length() > 0 ?
                                trackTitleInfo :
                                getString(R.string.track_has_no_title));
                    }

                    View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackArtistInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {

                        if (trackArtistHeading != null) {
                            trackArtistHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackArtistLine != null) {
                            trackArtistLine.setVisibility(View.VISIBLE);
                        }

                        if (trackArtistInfo != null) {
                            trackArtistInfo.setText(trackArtist);
                            trackArtistInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackArtistHeading != null) {
                            trackArtistHeading.setVisibility(View.GONE);
                        }

                        if (trackArtistLine != null) {
                            trackArtistLine.setVisibility(View.GONE);
                        }

                        if (trackArtistInfo != null) {
                            trackArtistInfo.setVisibility(View.GONE);
                        }
                    }

                    View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackAlbumInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {

                        if (trackAlbumHeading != null) {
                            trackAlbumHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackAlbumLine != null) {
                            trackAlbumLine.setVisibility(View.VISIBLE);
                        }

                        if (trackAlbumInfo != null) {
                            trackAlbumInfo.setText(trackAlbum);
                            trackAlbumInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackAlbumHeading != null) {
                            trackAlbumHeading.setVisibility(View.GONE);
                        }

                        if (trackAlbumLine != null) {
                            trackAlbumLine.setVisibility(View.GONE);
                        }

                        if (trackAlbumInfo != null) {
                            trackAlbumInfo.setVisibility(View.GONE);
                        }
                    }

                    View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackYearInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {

                        if (trackYearHeading != null) {
                            trackYearHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackYearLine != null) {
                            trackYearLine.setVisibility(View.VISIBLE);
                        }

                        if (trackYearInfo != null) {
                            trackYearInfo.setText(trackYear);
                            trackYearInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackYearHeading != null) {
                            trackYearHeading.setVisibility(View.GONE);
                        }

                        if (trackYearLine != null) {
                            trackYearLine.setVisibility(View.GONE);
                        }

                        if (trackYearInfo != null) {
                            trackYearInfo.setVisibility(View.GONE);
                        }
                    }

                    View trackShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackShoutcastInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {

                        if (trackShoutcastHeading != null) {
                            trackShoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackShoutcastLine != null) {
                            trackShoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (trackShoutcastInfo != null) {
                            trackShoutcastInfo.setText(trackShoutcast);
                            trackShoutcastInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackShoutcastHeading != null) {
                            trackShoutcastHeading.setVisibility(View.GONE);
                        }

                        if (trackShoutcastLine != null) {
                            trackShoutcastLine.setVisibility(View.GONE);
                        }

                        if (trackShoutcastInfo != null) {
                            trackShoutcastInfo.setVisibility(View.GONE);
                        }
                    }

                    View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView trackDescriptionInfo =
                            (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0) {

                        if (trackDescriptionHeading != null) {
                            trackDescriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackDescriptionLine != null) {
                            trackDescriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (trackDescriptionInfo != null) {
                            trackDescriptionInfo.setText(trackDescription);
                            trackDescriptionInfo.setVisibility(View.VISIBLE);

                            // The scroll is posted because the description has not been laid out
                            // yet, and scrolling before layout would have nothing to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackDescriptionHeading != null) {
                            trackDescriptionHeading.setVisibility(View.GONE);
                        }

                        if (trackDescriptionLine != null) {
                            trackDescriptionLine.setVisibility(View.GONE);
                        }

                        if (trackDescriptionInfo != null) {
                            trackDescriptionInfo.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            // Live streams are queried with FetchMetadataTask unless their uri matches
            // lastBadHtml, in which case empty info is shown at once. Asset tracks are opened as
            // an asset descriptor for AssetMetadataTask, and other tracks go to FileMetadataTask
            // by uri. Each task reports through a callback object tied to this activity and the
            // track.
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem track = pendingTrack;
                // No pending track, for example after recreation once loading had finished. The
                // dialog is removed in a post instead of while it is being prepared, and the lookup
                // is reported as failed.
                if (track == null) {
                    if (handler != null) {
                        handler.post(new Audio470809ErrorRunnable(this));
                    }
                    break;
                }

                // This dialog must only be removed when we clear the pendingTrack
                // OR if canceled
                if (track.type.isLiveStream()) {

                    // Check if this url already produced a bad result
                    if (isNewBadHtml(track.uri)) {
                        pendingTrack = track;

                        FetchMetadataTask containerTask = new FetchMetadataTask(new Audio470809MetadataListener(this, track));
                        pendingLoader = containerTask;
                        containerTask.execute(track.uri);

                    } else {
                        showTrackInfo(track, StreamInfo.empty());
                    }

                } else {
                    pendingTrack = track;

                    DialogCallback infoListener = new Audio470809TrackInfoCallback(this, track);

                    if (track.isAsset()) {
                        AssetMetadataTask loader = new AssetMetadataTask(infoListener);
                        pendingLoader = loader;
                        try {
                            String url = track.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // A playlist folder is put in front of the asset path, for example
                            // folder "songs" and uri "a.mp3" open "songs/a.mp3"; with no folder
                            // the uri is opened as is.
                            if (folderName != null && !"".equals(folderName)) {
                                url = folderName + "/" + url;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(url);

                            loader.execute(fd);

                        } catch (IOException error) {
                            error.printStackTrace();
                            pendingLoader = null;
                            pendingTrack = null;

                            // An asset that cannot be opened still gets an info dialog, built from
                            // the item alone with empty stream info; the dialog swap is posted
                            // rather than done during preparation.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        showTrackInfo(track, StreamInfo.empty());
                                    }
                                });
                            }
                        }

                    } else {

                        // Non-asset files are read by uri on the task's own thread, and the task
                        // is kept so it can be cancelled.
                        FileMetadataTask loader = new FileMetadataTask(infoListener);

                        pendingLoader = loader;
                        loader.execute(track.uri);
                    }
                }

                break;
            }

            default:
                break;

        }
    }

    /**
     * The share item is forced into the toolbar when enabled and removed otherwise. The refresh
     * item is kept only when refreshNeeded, and a spinner deferred by startRefreshProgress starts
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                startRefreshProgress();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes. Any shuffle mode other than
     * SEQUENTIAL checks "on", and a repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu = item != null ?
                item.getSubMenu() :
                null;

        if (submenu != null) {
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;

            MenuItem submenuItem = submenu.findItem(id);
            if (submenuItem != null) {
                submenuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        submenu = item != null ?
                item.getSubMenu() :
                null;

        if (submenu != null) {
            Playlist.RepeatMode mode = getSavedRepeatMode();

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

            MenuItem submenuItem = submenu.findItem(id);
            if (submenuItem != null) {
                submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private MenuItem refreshItem;

    /**
     * Items handled here set handled; the rest go to super, and false is returned only when super
     * also returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean handled = false;
        switch (item.getItemId()) {

            // The list position is saved before expanding, so refreshList can scroll back to it
            // when the expanded playlist arrives.
            case R.id.refresh: {

                // Start playlist expand
                saveListState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            // Prefers the service's now-playing text, unless it is the no_track placeholder, plus
            // the uri of a remote current item. Without a service track it uses the local current
            // item's listening text, and the app-name line when both are empty.
            case R.id.share: {

                String name = "";
                if (audioService != null && audioService.hasTrack()) {
                    name = audioService.getNowPlayingText();

                    if (name != null && name.length() > 0
                            && !name.equals(getString(R.string.no_track))) {

                        name = getString(R.string.listening_to, name);
                    } else {
                        name = "";
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null && item1.isRemote()) {
                        if (name.length() > 0) {
                            name += " ";
                        }

                        name += item1.uri;
                    }

                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {

                    name = getListeningText(playlist.getCurrentItem());
                }

                if (name.length() == 0) {
                    name = getString(R.string.listening_to,
                            AppDefaults.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, name);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            // handled stays false for both shuffle items, so the item is still passed to super and
            // its result is returned.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
                break;

            // The repeat items change nothing when there is no playlist yet.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop: {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF when none is stored; valueOf throws for
     * a name that matches no constant. The playlist, the service, then OFF are consulted only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same pattern as getSavedRepeatMode, for the "PLAYLIST_MODE" key with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index. refreshList reads listIndex back to restore the scroll
     * position.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }

            // getPreferences(0) is a file private to this activity, separate from the getPrefs()
            // file that holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(0);
            SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
            if (editor != null) {

                editor.putInt("listIndex", first);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The test used to gate service broadcasts, seeking, and the previous and next buttons: a
     * service exists and its playlist isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here covers leaving the screen by any route, and the next refreshList scrolls
        // back to the same row.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Saves the track info state, the pending lookup, flags and status text under the keys
     * onCreate reads. The scroll offset is taken from the live view only while the info dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle data) {
        super.onSaveInstanceState(data);

        if (pendingTrack != null) {
            data.putParcelable("GettingTrackInfo", pendingTrack);
        }

        data.putString("LastBad7Html", lastBadHtml);

        data.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                data.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        data.putString("TrackInfoTitle", trackTitleInfo);
        data.putString("TrackInfoAlbum", trackAlbum);
        data.putString("TrackInfoArtist", trackArtist);
        data.putString("TrackInfoYear", trackYear);
        data.putString("TrackInfoShoutcast", trackShoutcast);
        data.putString("TrackInfoDescription", trackDescription);

        data.putBoolean("StartProgressWhenActionReady", progressVisible);
        data.putBoolean("NeedRefreshAction", refreshNeeded);

        data.putBoolean("PlaylistIsExpandable", playlistExpandable);

        data.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle data) {
        super.onRestoreInstanceState(data);
    }

    /**
     * On return from a stop, an expandable playlist is refreshed: status EXPANDED triggers a new
     * expansion, SAVED a load with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio470809_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    startPlaylistLoad(86400000L);
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, binds the audio service once with ACTION_START, binds the cache
     * service, and registers the audio, ringtone and playlist receivers once each, then refreshes
     * the controls. onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingPending) { // Not re-binding a pending handle

            bindingPending = true;

            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bind result is kept, so a failed bind leaves cacheBound false and is attempted
            // again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Categories must match for a local broadcast to be delivered, so the senders must add
            // CATEGORY_DEFAULT as well.
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);

            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);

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
            IntentFilter filter = new IntentFilter("com.bramemex.rhomairamamp3.Audio470809.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bramemex.rhomairamamp3.Audio470809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bramemex.rhomairamamp3.Audio470809.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bramemex.rhomairamamp3.Audio470809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bramemex.rhomairamamp3.Audio470809.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackViews();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache task, unbinds both services, unregisters the receivers, drops cached views and
     * stops the spinner.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio470809_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending must be undone too, since bindService was already called for it.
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
        // With the seek bar nulled, a pending progressUpdater tick finds no seek bar and stops
        // rescheduling itself.
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels any metadata lookup and stops the blinker before the activity goes away, so neither
     * touches views afterwards.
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    private PlaylistManagerReceiver playlistReceiver;

    // Playlist expand
    private boolean playlistExpandable;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Player type read from the podcast preferences in onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private CacheUpdateTask cacheTask;

    private View trackInfoView;

    /**
     * Publishes an empty playlist shell with path, modes and id through the manager's static
     * setter, then starts EXPAND with the resource array ids to fill it, the JSON file name, and a
     * request to save after expanding. The result arrives as PLAYLIST_EXPANDED, which also stops
     * the spinner started here.
     */
    private void startPlaylistExpand() {

        // Start the Intent and have it expand the audioPlaylist
        Intent intent = new Intent("com.bramemex.rhomairamamp3.Audio470809.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio470809_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio470809/playlist_898883_657132_470809";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.id = this.getClass().getName();

        Audio470809_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470809_track_files);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470809_track_titles);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470809_track_descriptions);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470809_track_types);
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", "Audio470809_playlist.json");
        intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so the list keeps its
     * adapter. It then scrolls to the saved listIndex and consumes a pending autoplay under the
     * same idle rule as onServiceConnected.
     */
    private void refreshList() {

        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio470809);

            recycler.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {

            // Use the current list item visible as the position
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Autoplay starts only while the service is stopped, or paused on a different
                // playlist. Either way, the request is consumed.
                boolean equal = playlist.isSameAs(audioService.getPlaylist());

                // Avoid changing state if we are in a suspended state
                if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
                    // We need to start play
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean equal = playlist.isSameAs(audioService.getPlaylist());

                // Avoid changing state if we are in a suspended state
                if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
                    // We need to start play
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Mode preferences live in a named file shared under one name, not in the activity-private
     * file that getPreferences uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bramemex.rhomairamamp3.AudioActivity", 0);
    }

    /**
     * Receives SetRingtoneService's success and error broadcasts; neither action changes any state
     * here.
     */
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
     * Handles the manager's replies. A loaded or expanded playlist replaces the local one, takes
     * the saved modes, is synced into the service, and refreshes the list and icons.
     * PLAYLIST_NOT_LOADED starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.bramemex.rhomairamamp3.Audio470809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old local playlist: the service receives the new one only if it had none or was
                // on this playlist.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Just use the playlist constructed in the Intent
                Playlist savedPlaylist = Audio470809_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // A freshly loaded playlist is saved back at once.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackViews();

                    if (audioService != null) {
                        // A paused service on this playlist gets the blinking time back after the
                        // reload, as in onServiceConnected.
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.bramemex.rhomairamamp3.Audio470809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start playlist expand - it needs to expand
                startPlaylistExpand();

            } else if ("com.bramemex.rhomairamamp3.Audio470809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Just use the playlist constructed in the Intent
                Playlist savedPlaylist = Audio470809_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager produced no playlist.
                stopRefreshProgress();

            } else if ("com.bramemex.rhomairamamp3.Audio470809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.bramemex.rhomairamamp3.Audio470809.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusText = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS");
                if (statusText != null) {

                    // The status extra is parsed with valueOf; only expansion errors change the
                    // screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    /**
     * Maps service broadcasts to the controls, but only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore events generated by the service if not dealing
            // with the current playlist
            if (!isPlayingThisPlaylist()) {
                // Events from a service playing another playlist are ignored so they do not
                // overwrite this screen's idle controls.
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {

                String pbStateText = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.STATE");
                intent.getIntExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);

                // The state extra is parsed by name with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(pbStateText);
                switch (state) {

                    // Paused keeps the position but shows the play button and blinks the time.
                    case Paused:

                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    // Stopped resets the position to "0:00" and clears the title unless it is
                    // already the no_track placeholder.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);

                        stopBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // While preparing, the title is taken from the service and the pause button
                    // shows, so the user can stop a slow start.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // Playing runs a full refresh, which also restarts the once-a-second progress
                    // updates.
                    case Playing:

                        refreshPlaybackViews();

                        updatePlayButtons(true);

                        stopBlink();

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so row indicators follow the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.bramemex.rhomairamamp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {

                // An empty text shows the no_track placeholder. While the service is stopped, a
                // real text is blanked unless the title already shows the placeholder, which
                // matches the Stopped handling above.
                String text = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {

                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);

            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // No-op

            } else if (BROADCAST_ERROR.equals(action)) {

                String errorMessage = intent.getStringExtra("com.bramemex.rhomairamamp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Its onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, it
     * resumes at the storage permission step; otherwise the pending request is dropped. super
     * always runs afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {

            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 &&
                        pendingTrackIndex != -1) {

                    setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
                }

            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A granted storage permission completes the request for the stored track with the type given
     * by the request code. The pending pair is cleared after every result, including a denial and
     * codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A swatch color of -1 leaves the controls bar's background alone, and a content color of -1
     * makes applyToolbarColor fall back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contentColor) {

        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(contentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470809_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A negative index from the adapter is ignored.
     */
    @Override
    public void onTrackClick(int index) {

        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index, then plays the row only when the adapter returns an item
     * for it. The service receives the playlist and a play intent with the index; if not yet bound
     * it is bound with the same intent, and otherwise the controls refresh at once. Without a
     * service nothing is played, and startup autoplay goes through onServiceConnected instead.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem)adapter.getItem(index) :
                null;

        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes refreshPlaybackViews take the new
                // now-playing text from the service.
                trackTitleView = null;

                if (!serviceBound) {
                    // Will be handled in the onServiceConnected method
                    bindingPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackViews();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // Play
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                // Plays the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.bramemex.rhomairamamp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.bramemex.rhomairamamp3.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            // Pause
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            // Stop
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // Prev
            if (isPlayingThisPlaylist()) {
                // When the service is on this playlist, previous and next are sent to it;
                // otherwise only the local selection moves and the list redraws, without starting
                // playback.
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            // Next
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.next(Playlist.TrackAdvance.MANUAL);

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between the two shuffle modes, starting from the saved one, with a toast
            // naming the new mode.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));

            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Shift repeat state

            Playlist.RepeatMode mode = getSavedRepeatMode();
            // Cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the saved mode.
            switch (mode) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Runs in the background after the cache service connects, aligning each track's cache entry
     * with disk and with the player. It returns whether any entry changed so the list redraws only
     * when needed.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio470809 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {

            // The activity's fields are read once at the start, so the loop works with these
            // references even if the activity changes them meanwhile.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService player = activity.audioService;
            boolean changed = false;

            if (currentPlaylist != null && cache != null) {
                boolean processCache = NetworkUtils.isCacheEnabled();
                boolean processQueue = NetworkUtils.isDownloadAllowed();

                if (player != null) {
                    // The player's current item counts as active only when the player holds this
                    // playlist; otherwise a placeholder item is used.
                    boolean equal = currentPlaylist.isSameAs(player.getPlaylist());
                    AudioItem activeItem = equal ?
                            player.getCurrentItem() :
                            AudioItem.empty();

                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem audioItem = currentPlaylist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isActiveItem = audioItem.matches(activeItem);

                            // An entry marked downloaded whose file is missing, or whose cache is
                            // disabled, loses the mark. An entry with status DOWNLOADED but no
                            // mark gets the mark if its file exists, and otherwise its status
                            // drops to NONE.
                            if (cache.hasEntry(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // File is marked as downloaded, but see if it still exists
                                    if (!(processCache && activity.cachedFileExists(cache, cacheItem.fileName))) {
                                        cache.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (processCache && activity.cachedFileExists(cache, cacheItem.fileName)) {
                                        cache.setDownloadedFlag(url, true);
                                    } else {
                                        cache.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheStatus state = cacheItem.status;
                                // Queued downloads restart when downloads are allowed and the
                                // track is still cacheable and not live. Entries left as PLAYING
                                // or STREAMING on rows the player is not on become STOPPED.
                                if (processQueue && state == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // Restart the download
                                        cache.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING)
                                        && (!equal || !isActiveItem)) {
                                    // Not playing this queue - clear this item
                                    cache.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The active row takes its status from the player: STREAMING or
                            // PLAYING while playing, and PAUSED while paused.
                            if (equal && isActiveItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cache.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cache.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }

                                    changed = true;

                                } else if (player.isPaused()) {
                                    cache.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a player, only the downloaded marks are checked against the files on
                    // disk.
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem audioItem = currentPlaylist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (cache.hasEntry(url)) {
                                CacheItem cacheItem = cache.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // File is marked as downloaded, but see if it still exists
                                    if (!(processCache && activity.cachedFileExists(cache, cacheItem.fileName))) {
                                        cache.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (processCache && activity.cachedFileExists(cache, cacheItem.fileName)) {
                                        cache.setDownloadedFlag(url, true);
                                    } else {
                                        cache.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;

            // The list redraws only if an entry changed and the task was not cancelled by onStop.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
