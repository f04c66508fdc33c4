package com.elravia.super_music_touer_el_jana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is handed with a MediaPlayer. It is started with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions and bound by the screens. It keeps a now-playing notification while a
 * track is loaded and reports its state through local broadcasts.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
  private static final String PREFIX = "com.elravia.super_music_touer_el_jana.";
  private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
  private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

  private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
  private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
  private static final String EXTRA_STATE = PREFIX + "extra.STATE";
  private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
  private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
  private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

  private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
  private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  /** The notification channel of the now-playing notification. */
  private static final String CHANNEL_ID = "audio_playback";

  /** The player states, broadcast by name. */
  public enum PlayerState { Preparing, Playing, Paused, Stopped }

  /** The ms the next PLAY starts at; read when the track is prepared, then zeroed. */
  public int resumePosition = 0;

  /** The service whose PLAY waits for a playlist to load, the playlist id and the track index. */
  private static AudioService waitingService;
  private static String waitingId;
  private static int waitingIndex;

  private PlayerState state = PlayerState.Stopped;
  private Playlist playlist;
  private boolean resumePlayback = true;
  private MediaPlayer player;
  private AudioItem currentItem;
  private boolean streaming;
  private String nowPlayingText;
  private LocalBroadcastManager broadcastManager;
  /** Listens for the playlist manager's failure while a PLAY waits for a load. */
  private BroadcastReceiver loadFailedReceiver;

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    AudioCacheMap.init(getApplicationContext());
    NetworkChecker.init(getApplicationContext());
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = (intent != null) ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      cancelWaiting();
      if (!resumePlayback) {
        resumePosition = 0;
      }
      String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      if ((id != null) && ((playlist == null) || !id.equals(playlist.id))) {
        waitForPlaylist(intent, id, index);
      } else {
        play(index);
      }
      resumePlayback = true;
    } else if (ACTION_PAUSE.equals(action)) {
      if (state == PlayerState.Playing) {
        player.pause();
        setState(PlayerState.Paused);
      }
    } else if (ACTION_STOP.equals(action)) {
      cancelWaiting();
      stopPlayback();
    } else if (ACTION_PREVIOUS.equals(action) && (playlist != null)) {
      playlist.moveToPrevious();
      startTrack(playlist.getCurrentIndex());
    } else if (ACTION_NEXT.equals(action) && (playlist != null)) {
      playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
      startTrack(playlist.getCurrentIndex());
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    cancelWaiting();
    releasePlayer();
    if (playlist != null) {
      playlist.playerState = PlayerState.Stopped;
    }
    super.onDestroy();
  }

  /** The playlist has been loaded by a manager. Called on its worker thread; adopted on the main thread. */
  public static void onPlaylistLoaded(final Playlist p) {
    final AudioService service;
    synchronized (AudioService.class) {
      if ((p == null) || (waitingService == null) || !waitingId.equals(p.id)) {
        return;
      }
      service = waitingService;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        service.adoptLoadedPlaylist(p);
      }
    });
  }

  /** The playlist has been expanded; the manager hands the list as it was before. Nothing to do. */
  public static void onPlaylistExpanded(Playlist old) {
  }

  public PlayerState getState() {
    return state;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /** Holds this very instance, so the screens and the service share one cursor and one player state. */
  public void setPlaylist(Playlist p) {
    if ((playlist != null) && (playlist != p)) {
      playlist.playerState = PlayerState.Stopped;
    }
    playlist = p;
    if (p != null) {
      p.playerState = state;
    }
  }

  /** False makes the next PLAY ignore any stored position. */
  public void setResumePlayback(boolean resume) {
    resumePlayback = resume;
  }

  public int getCurrentPosition() {
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  public int getDuration() {
    return isPrepared() ? player.getDuration() : -1;
  }

  public boolean isPlaying() {
    return state == PlayerState.Playing;
  }

  public boolean isPaused() {
    return state == PlayerState.Paused;
  }

  public boolean isStopped() {
    return state == PlayerState.Stopped;
  }

  /** A source is loaded: Playing or Paused. */
  public boolean isPrepared() {
    return (state == PlayerState.Playing) || (state == PlayerState.Paused);
  }

  /** The current source is a network URL, not an asset or a cached file. */
  public boolean isStreaming() {
    return streaming;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.PlaylistOrder getPlaylistOrder() {
    return (playlist != null) ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
  }

  /** The track loaded in the player, or null. */
  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public String getNowPlayingText() {
    return (nowPlayingText != null) ? nowPlayingText : getString(R.string.no_track);
  }

  /** Seeks the loaded track, or sets where the next one starts, and broadcasts the position. */
  public void seekTo(int ms) {
    if (isPrepared()) {
      player.seekTo(ms);
    } else {
      resumePosition = ms;
    }
    Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
    intent.putExtra(EXTRA_SEEK_POSITION, ms);
    broadcast(intent);
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    if (mp != player) {
      return;
    }
    if (resumePosition > 0) {
      mp.seekTo(resumePosition);
    }
    resumePosition = 0;
    mp.start();
    setState(PlayerState.Playing);
  }

  /** Moves on by the repeat mode: OFF stops after the last track, ONE_TRACK repeats, ALL_TRACKS wraps. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    if ((mp != player) || (playlist == null)) {
      return;
    }
    int before = playlist.getCurrentIndex();
    playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
    broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    if ((playlist.repeatMode != Playlist.RepeatMode.OFF) || (playlist.getCurrentIndex() != before)) {
      startTrack(playlist.getCurrentIndex());
    } else {
      stopPlayback();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    if (mp == player) {
      fail();
    }
    return true;
  }

  /** PLAY: resumes the loaded track at that index, or loads it. -1 means the current index, or 0. */
  private void play(int index) {
    if ((index == -1) && (playlist != null)) {
      index = Math.max(playlist.getCurrentIndex(), 0);
    }
    if (isPrepared() && (playlist != null) && (index == playlist.getCurrentIndex())
        && AudioItem.areSameTrack(playlist.getItem(index), currentItem)) {
      if (state == PlayerState.Paused) {
        player.start();
        setState(PlayerState.Playing);
      }
    } else {
      startTrack(index);
    }
  }

  /** Loads the track at index into a new player and prepares it; it starts when prepared. */
  private void startTrack(int index) {
    releasePlayer();
    AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
    if (item == null) {
      stopPlayback();
      return;
    }
    playlist.setCurrentIndex(index);
    currentItem = item;
    nowPlayingText = ((item.title != null) && !item.title.isEmpty()) ? item.title : item.uri;
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    try {
      if (item.isAsset()) {
        String folder = playlist.folder;
        AssetFileDescriptor fd = getAssets().openFd(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        streaming = false;
      } else {
        String source = item.uri;
        streaming = item.isRemote();
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        CacheItem cached = (cache != null) ? cache.getItem(item.uri) : null;
        if ((cached != null) && cached.saved && new File(cached.localPath).exists()) {
          source = cached.localPath;
          streaming = false;
        }
        player.setDataSource(source);
      }
      setState(PlayerState.Preparing);
      broadcastNowPlayingText();
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      fail();
    }
  }

  /** Stops for good: the player is released and the state is Stopped. */
  private void stopPlayback() {
    releasePlayer();
    currentItem = null;
    nowPlayingText = null;
    setState(PlayerState.Stopped);
    stopSelf();
  }

  /** The current track cannot be played: stop and broadcast the error. */
  private void fail() {
    String message = getString(R.string.audio_error_unable_to_play, getNowPlayingText());
    stopPlayback();
    broadcastError(message);
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  /**
   * The PLAY names a playlist the service does not hold: show its title as Preparing, ask the
   * manager to load it and wait for onPlaylistLoaded, or for the manager's failure broadcast.
   */
  private void waitForPlaylist(Intent intent, String id, int index) {
    releasePlayer();
    currentItem = null;
    setPlaylist(null);
    synchronized (AudioService.class) {
      waitingService = this;
      waitingId = id;
      waitingIndex = index;
    }
    String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
    IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(managerPrefix + "broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    loadFailedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent broadcast) {
        cancelWaiting();
        stopPlayback();
        broadcastError(getString(R.string.error_no_playlist));
      }
    };
    broadcastManager.registerReceiver(loadFailedReceiver, filter);
    nowPlayingText = intent.getStringExtra(EXTRA_TITLE);
    setState(PlayerState.Preparing);
    broadcastNowPlayingText();
    try {
      ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
    } catch (PendingIntent.CanceledException e) {
      cancelWaiting();
      stopPlayback();
      broadcastError(getString(R.string.error_no_playlist));
    }
  }

  /** On the main thread: adopt the loaded playlist if this service still waits for it, and play. */
  private void adoptLoadedPlaylist(Playlist p) {
    int index;
    synchronized (AudioService.class) {
      if ((waitingService != this) || !waitingId.equals(p.id)) {
        return;
      }
      index = waitingIndex;
    }
    cancelWaiting();
    setPlaylist(p);
    play(index);
  }

  private void cancelWaiting() {
    synchronized (AudioService.class) {
      if (waitingService == this) {
        waitingService = null;
        waitingId = null;
      }
    }
    if (loadFailedReceiver != null) {
      broadcastManager.unregisterReceiver(loadFailedReceiver);
      loadFailedReceiver = null;
    }
  }

  /** Sets the state on the service and its playlist, updates the notification and broadcasts it. */
  private void setState(PlayerState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playerState = newState;
    }
    if (newState == PlayerState.Stopped) {
      stopForeground(true);
    } else {
      startForeground(R.id.audio_playback_notification, buildNotification());
    }
    Intent intent = new Intent(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
    broadcast(intent);
  }

  /** The now-playing notification: title, pause or play, stop; a tap opens the playlist's screen. */
  private Notification buildNotification() {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(getNowPlayingText());
    if (state == PlayerState.Paused) {
      builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_notification_play), actionIntent(ACTION_PLAY));
    } else {
      builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause), actionIntent(ACTION_PAUSE));
    }
    builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_stop), actionIntent(ACTION_STOP));
    if ((playlist != null) && (playlist.ownerClassName != null)) {
      Intent open = new Intent().setClassName(this, playlist.ownerClassName);
      open.putExtra("fromNotification", true);
      builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
    }
    return builder.build();
  }

  private PendingIntent actionIntent(String action) {
    return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
  }

  private void broadcastNowPlayingText() {
    Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    intent.putExtra(EXTRA_NOW_PLAYING_TEXT, (nowPlayingText != null) ? nowPlayingText : "");
    broadcast(intent);
  }

  private void broadcastError(String message) {
    Intent intent = new Intent(BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcast(intent);
  }

  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }
}
