package com.bramemex.rhomairamamp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of its playlist. Screens bind to it, hand it their playlist and start it
 * with the play, pause, stop, previous and next actions; it tells them what happens through local
 * broadcasts. The playlist managers hand it the playlists they load or expand.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  private static final String ACTION = "com.bramemex.rhomairamamp3.audio.action.";
  private static final String BROADCAST = "com.bramemex.rhomairamamp3.broadcast.";
  private static final String EXTRA = "com.bramemex.rhomairamamp3.extra.";
  private static final String CHANNEL_ID = "audio_playback";
  private static final int NOTIFICATION_ID = 1;

  /** The running service, for the statics that the managers call from their worker threads. */
  private static AudioService instance;

  /** Where the next track starts, in ms; back to 0 once it has started. */
  public int startPosition;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager broadcastManager;
  private MediaPlayer player;
  private Playlist playlist;
  private AudioItem currentItem;
  /** The playlist that the current item was started from. */
  private Playlist source;
  private PlaybackState state = PlaybackState.Stopped;
  /** True when the current item plays from its cached copy. */
  private boolean fromCache;
  private AudioCacheService cacheService;

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheService = null;
    }
  };

  /**
   * True while a play request waits for its playlist to be loaded by the playlist's manager; a
   * screen that hands over a playlist drops it with setAutoPlay(false).
   */
  private boolean autoPlay;
  private String pendingPlaylistId;
  private int pendingIndex;
  private String pendingTitle;
  private BroadcastReceiver managerReceiver;

  private final Runnable positionTicker = new Runnable() {
    @Override
    public void run() {
      if (state == PlaybackState.Playing) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
        handler.postDelayed(this, 1000);
      }
    }
  };

  static void onPlaylistLoaded(Playlist playlist) {
    adopt(playlist);
  }

  static void onPlaylistExpanded(Playlist playlist) {
    adopt(playlist);
  }

  private static void adopt(final Playlist playlist) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (instance != null && playlist != null) {
          instance.adoptPlaylist(playlist);
        }
      }
    });
  }

  /**
   * Takes a playlist that a manager has loaded or expanded when a play request waits for it, or
   * when it is the one playing and holds the current track (or no track is loaded).
   */
  private void adoptPlaylist(Playlist p) {
    if (autoPlay && p.id != null && p.id.equals(pendingPlaylistId)) {
      setPlaylist(p);
      setAutoPlay(false);
      play(locate(pendingIndex, pendingTitle));
    } else if (playlist != null && playlist.isSameAs(p) && !playlist.isEqualTo(p)) {
      int index = currentItem == null ? -1 : p.indexOfUri(currentItem.uri);
      if (index != -1) {
        p.setCurrentIndex(index);
      }
      if (index != -1 || !hasTrack()) {
        setPlaylist(p);
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager manager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if (getPlayAction().equals(action)) {
      int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
      String title = intent.getStringExtra(EXTRA + "TITLE");
      String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
      if (id != null && (playlist == null || !id.equals(playlist.id))) {
        requestPlaylist(intent, id, index, title);
      } else {
        play(locate(index, title));
      }
    } else if (getPauseAction().equals(action)) {
      pause();
    } else if (getStopAction().equals(action)) {
      stop();
    } else if (getPrevAction().equals(action)) {
      if (playlist != null) {
        playlist.previous();
        playCurrent();
      }
    } else if (getNextAction().equals(action)) {
      if (playlist != null) {
        playlist.next(Playlist.TrackAdvance.MANUAL);
        playCurrent();
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    handler.removeCallbacks(positionTicker);
    setAutoPlay(false);
    unbindService(cacheConnection);
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  /**
   * A download's play request for a playlist that the service no longer holds: the playlist's
   * manager is asked to load it, and the track plays once the manager hands it over.
   */
  private void requestPlaylist(Intent intent, String id, int index, String title) {
    setAutoPlay(false);
    PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
    if (load == null) {
      broadcastError(title);
      return;
    }
    String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
    managerReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        setAutoPlay(false);
        broadcastError(pendingTitle);
      }
    };
    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(prefix + "broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.registerReceiver(managerReceiver, filter);
    pendingPlaylistId = id;
    pendingIndex = index;
    pendingTitle = title;
    autoPlay = true;
    try {
      load.send();
    } catch (PendingIntent.CanceledException e) {
      setAutoPlay(false);
      broadcastError(title);
    }
  }

  /**
   * The index of the track with this title: the given index when it holds it (or no title is
   * given), else the first track with the title.
   */
  private int locate(int index, String title) {
    if (title != null && playlist != null && !(playlist.isValidIndex(index)
        && title.equals(playlist.getItem(index).title))) {
      for (int i = 0; i < playlist.size(); i++) {
        if (title.equals(playlist.getItem(i).title)) {
          return i;
        }
      }
    }
    return index;
  }

  /**
   * Resumes the paused track when it is the one asked for; otherwise starts the track (the first
   * when none is chosen), unless it is already playing or being prepared.
   */
  private void play(int index) {
    if (index == -1) {
      index = 0;
    }
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    AudioItem item = playlist.getItem(index);
    if (hasTrack() && playlist.isSameAs(source) && AudioItem.areSame(item, currentItem)) {
      if (state == PlaybackState.Paused) {
        player.start();
        setState(PlaybackState.Playing);
      }
      return;
    }
    playlist.setCurrentIndex(index);
    start(item);
  }

  /** Starts the playlist's current track, or stops when there is none. */
  private void playCurrent() {
    if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
      start(playlist.getCurrentItem());
    } else {
      stop();
    }
  }

  private void start(AudioItem item) {
    releasePlayer();
    currentItem = item;
    source = playlist;
    setState(PlaybackState.Preparing);
    broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
    Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
    text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
    broadcastManager.sendBroadcast(text);
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    fromCache = item.isCacheable() && cacheService != null && cacheService.isInCache(item.uri);
    try {
      if (item.isAsset()) {
        AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
      } else {
        // The cached copy of a remote file, else a file path, a remote file or a live stream.
        player.setDataSource(fromCache ? cacheService.getCachePath(item.uri) : item.uri);
      }
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      fail();
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    if (startPosition > 0) {
      mp.seekTo(startPosition);
      startPosition = 0;
    }
    mp.start();
    setState(PlaybackState.Playing);
  }

  /** The end of a track: the playlist moves on as its repeat and shuffle modes say. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    if (playlist != null) {
      playlist.next(Playlist.TrackAdvance.END_OF_TRACK);
    }
    playCurrent();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail();
    return true;
  }

  private void fail() {
    String title = getNowPlayingText();
    stop();
    broadcastError(title);
  }

  private void broadcastError(String title) {
    Intent intent = new Intent(BROADCAST + "ERROR");
    intent.putExtra(EXTRA + "ERROR_MESSAGE",
        getString(R.string.unable_to_play, title != null ? title : ""));
    broadcastManager.sendBroadcast(intent);
  }

  private void pause() {
    if (state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    releasePlayer();
    if (state != PlaybackState.Stopped) {
      setState(PlaybackState.Stopped);
    }
    stopSelf();
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playerState = newState;
    }
    Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
    intent.putExtra(EXTRA + "STATE", newState.name());
    broadcastManager.sendBroadcast(intent);
    handler.removeCallbacks(positionTicker);
    if (newState == PlaybackState.Playing) {
      handler.post(positionTicker);
    }
    if (newState == PlaybackState.Stopped) {
      stopForeground(true);
    } else {
      startForeground(NOTIFICATION_ID, buildNotification());
    }
  }

  /** Its tap reopens the screen whose playlist is playing. */
  private android.app.Notification buildNotification() {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getNowPlayingText())
        .setShowWhen(false);
    if (source != null && source.id != null) {
      Intent open = new Intent().setClassName(this, source.id)
          .putExtra("fromNotification", true)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
          PendingIntent.FLAG_UPDATE_CURRENT
              | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
    }
    return builder.build();
  }

  public PlaybackState getState() {
    return state;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
    if (!autoPlay && managerReceiver != null) {
      broadcastManager.unregisterReceiver(managerReceiver);
      managerReceiver = null;
    }
  }

  public String getPlayAction() {
    return ACTION + "PLAY";
  }

  public String getPauseAction() {
    return ACTION + "PAUSE";
  }

  public String getStopAction() {
    return ACTION + "STOP";
  }

  public String getPrevAction() {
    return ACTION + "PREVIOUS";
  }

  public String getNextAction() {
    return ACTION + "NEXT";
  }

  /** The position in the loaded track in ms, or -1 when none is ready. */
  public int getCurrentPosition() {
    return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
  }

  /** The length of the loaded track in ms, or -1 when it is not known. */
  public int getDuration() {
    return isPlaying() || isPaused() ? player.getDuration() : -1;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  /** True when the loaded track comes over the network, not from the cache. */
  public boolean isStreaming() {
    return hasTrack() && currentItem.isRemote() && !fromCache;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  public boolean hasTrack() {
    return state != PlaybackState.Stopped;
  }

  public String getNowPlayingText() {
    if (currentItem == null) {
      return "";
    }
    return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title
        : currentItem.uri;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public void seekTo(int position) {
    if (isPlaying() || isPaused()) {
      player.seekTo(position);
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }
}
