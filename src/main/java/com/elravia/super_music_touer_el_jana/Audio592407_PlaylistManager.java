package com.elravia.super_music_touer_el_jana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A Service that manages playlists.
 * It goes to sleep when idle (thanks to using an IntentService).
 * 
 * Actions supported:<ul>
 *   <li>LOAD    - load a playlist asynchronously</li>
 *   <li>EXPAND  - expand the playlist item info asynchronously</li>
 *   <li>SAVE    - save current playlist</li>
 *   <li>CANCEL  - cancel loading or expanding activity</li>
 * </ul>
 */
public class Audio592407_PlaylistManager extends IntentService {
  /**
   * Prefix for all action names.
   */
  private static final String PREFIX = "com.elravia.super_music_touer_el_jana.";
  /**
   * Action and broadcast names build on this base, e.g. ACTION_LOAD is
   * "com.elravia.super_music_touer_el_jana.Audio592407.PlaylistManager.action.LOAD".
   */
  static final String PLAYER_BASE = PREFIX + "Audio592407.";
  private static final String MANAGER_BASE = PLAYER_BASE + "PlaylistManager";
  /**
   * Actions:
   */
  private static final String ACTION_LOAD = MANAGER_BASE + ".action.LOAD";
  private static final String ACTION_EXPAND = MANAGER_BASE + ".action.EXPAND";
  private static final String ACTION_SAVE = MANAGER_BASE + ".action.SAVE";
  private static final String ACTION_CANCEL = MANAGER_BASE + ".action.CANCEL";
  /**
   * Broadcasts:
   */
  private static final String BROADCAST_BASE = MANAGER_BASE + ".broadcast"; 
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE  + ".PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE  + ".PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE  + ".PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE  + ".PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = BROADCAST_BASE  + ".ERROR";
  /** Extras. */
  private static final String EXTRA_BASE = PREFIX + "PlaylistManager";  
  /**
   * Extras use PREFIX + "PlaylistManager" rather than PLAYER_BASE, so this key is
   * "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME", not a suffix of the
   * action names.
   */
  static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
  static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
  /**
   * Default max age (1 day).
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
  /**
   * Playlist loader used when loading a playlist.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Playlist builder used when expanding a playlist.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * If true, ongoing load and/or expand actions have been cancelled.
   */
  private volatile boolean cancelled;

  /**
   * BroadcastManager to send broadcasts.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Current playlist (set by PlaylistManager when a playlist is loaded).
   */
  private static Playlist currentPlaylist;
  /**
   * Playlist processing status.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Also the SharedPreferences file name for the stored status, so renaming it loses the last
   * stored status.
   */
  private static final String PLAYLIST_MANAGER = MANAGER_BASE;
  private static final String PREF_STATUS = "STATUS";
  
  /**
   * Constructor.
   */
  public Audio592407_PlaylistManager() {
    // Name of the IntentService worker thread.
    super("Audio592407_PlaylistManager");
  }
 
  /**
   * Creates an Intent to load a playlist.
   * 
   * @param context  Context
   * @param filename playlist file name
   * @return Intent corresponding to the Action or Broadcast
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio592407_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Sends 0, which disables the age check; the one-day default applies only when the extra is
    // absent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads a playlist from internal storage.
   * 
   * @param filename playlist file name
   * @param maxAgeMillisecs max age (0 = no max age)
   * @return loaded Playlist (or null if playlist not found or too old)
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (playlistLoader != null) {
      PlaylistStatus newStatus;
      try {
        // Taken before the header is read, so time spent reading does not count toward the age.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // On cancel no status is written here, so the caller's LOADING stays in place.
        if (!playlistLoader.isCancelled() &&
            !playlistLoader.hasFailed()) {
          long age = now - playlistLoader.timestamp;
          // With a max age set, a timestamp in the future (negative age) is also stale. With a
          // one-day max of 86,400,000 ms, a header written 25 hours ago gives 90,000,000 ms and
          // returns STALE.
          if (maxAgeMillisecs > 0 &&
              (age < 0 || age > maxAgeMillisecs)) {
            updateStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = playlistLoader.getPlaylist(this);
          updateStatus(PlaylistStatus.FRESH);
          // Runs on the worker thread, before onHandleIntent sends the loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
        } else if (playlistLoader.hasFailed()) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      } catch (FileNotFoundException ex) {
        newStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException ex) {
        ex.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only through one of the catches above.
      updateStatus(newStatus);
    }
    return playlist;
  }

  /**
   * Reads and returns the current playlist processing status.
   * 
   * @param contextWrapper ContextWrapper
   * @return playlist processing status
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // Same preferences file that updateStatus writes, so any component in the app can read the
    // status.
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (prefs != null &&
        prefs.contains(PREF_STATUS)) {
      // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
      // constant.
      playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  /**
   * Returns ACTION prefix.
   * @return action prefix
   */
  public static String getActionPrefix() {
    // The prefix shared by all ACTION_ and BROADCAST_ names, but not by the EXTRA_ keys.
    return PLAYLIST_MANAGER + ".";
  }

  /**
   * Sets current playlist - the playlist the PlaylistManager
   * will be working on.
   * 
   * @param playlist playlist to set
   */
  static void setCurrentPlaylist(Playlist playlist) {
    // Static, so the value outlives this service instance for as long as the process lives.
    currentPlaylist = playlist;
  }
  
  /**
   * Saves the given playlist.
   * 
   * @param playlist playlist to save
   * @param filename playlist file name
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips the write and falls through to
    // ERROR_SAVING.
    if (playlist != null &&
        filename != null &&
        !"".equals(filename)) {
      updateStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so onDestroy and ACTION_CANCEL act on this writer.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);
        // send broadcast
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
        // Skips the error path below.
        return;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    // Reached for rejected arguments or a failed write; the filename may be null here, and
    // broadcastError then omits it.
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Sets the new status and stores it
   * in the shared preferences.
   * 
   * @param newStatus new status
   */
  private void updateStatus(PlaylistStatus newStatus) {
    // The in-memory field is set first, because broadcastError reads it.
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, newStatus.name());
        // commit() writes synchronously, so readStatus elsewhere sees the new value once this
        // returns.
        editor.commit();
      }
    }
  }

  /**
   * Sends a BROADCAST_ERROR broadcast.
   * 
   * @param filename playlist file name
   * @param playlistId playlist id
   */
  private void broadcastError(String filename, String playlistId) {
    // send broadcast
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports whatever updateStatus last set, so callers must update the status before
    // broadcasting.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * Returns the current {@code Playlist}.
   * 
   * @return the current playlist or null if no current playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Value of {@code true} means that a playlist is
   * currently being expanded.
   * 
   * @param contextWrapper ContextWrapper
   * @return true if a playlist is currently being expanded
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Value of {@code true} means that a playlist is
   * currently being loaded.
   * 
   * @param contextWrapper ContextWrapper
   * @return {@code true} if a playlist is currently being loaded
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    // EXPANDING counts as loading.
    return playlistStatus == PlaylistStatus.LOADING ||
        playlistStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Value of {@code true} means that a playlist is
   * currently being saved.
   * 
   * @param contextWrapper ContextWrapper
   * @return {@code true} if a playlist is currently being saved
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    // EXPANDING also counts as saving.
    return playlistStatus == PlaylistStatus.SAVING ||
        playlistStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Called when the IntentService gets created.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any onHandleIntent runs; every broadcast goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Called when the IntentService is destroyed.
   */
  @Override
  public void onDestroy() {
    // A loader is not cancelled while the status is SAVING, so destroying the service does not
    // interrupt a save in progress.
    if (status != PlaylistStatus.SAVING &&
        playlistLoader != null &&
        (playlistLoader.isRunning() ||
            playlistLoader.isPending())) {
      playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    }
    if (playlistExpander != null &&
        (playlistExpander.isRunning() ||
            playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Called when the IntentService is started.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Written before the filename check, so an invalid filename goes LOADING then
        // ERROR_LOADING.
        updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day only when the extra is missing.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename != null &&
            !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Any cancel flag wins over the load result; a playlist that did load is dropped and
          // currentPlaylist is left unchanged.
          if (cancelled ||
              (playlistLoader != null &&
              playlistLoader.isCancelled()) ||
              (playlistExpander != null &&
              playlistExpander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null) {
            if (playlist != null) {
              // send broadcast
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast, so receivers calling getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            // send broadcast
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
          return;
        }
        // Reached only for a null or empty filename.
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the static field, so a concurrent setCurrentPlaylist does not change the
        // playlist mid-expand.
        final Playlist oldPlaylist = currentPlaylist;
        Playlist expandedPlaylist = null;
        String playlistId = null;
        if (oldPlaylist != null) {
          playlistId = oldPlaylist.id;
          // All four resource ids are required; 0 is never a valid resource id, and getStringArray
          // then throws Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check; savePlaylist then rejects it and sets ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && 
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
          // Checked once before the arrays are read; a later cancel is seen through
          // playlistExpander.isCancelled().
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          } else if (oldPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // The expanded playlist keeps the old id and title; the lines below copy the
              // remaining header fields.
              playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder expander = playlistExpander;
                expander.description = oldPlaylist.description;
                expander.creator = oldPlaylist.creator;
                expander.category = oldPlaylist.category;
                expander.image = oldPlaylist.image;
                expander.ownerClassName = oldPlaylist.ownerClassName;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation wins over a built playlist.
          if (playlistExpander != null &&
              playlistExpander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null) {
            updateStatus(PlaylistStatus.EXPANDED);
            // Receives the pre-expansion playlist; currentPlaylist still holds it at this point.
            AudioService.onPlaylistExpanded(oldPlaylist);
            if (expandedPlaylist != null) {
              // send broadcast
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, so receivers see the expanded playlist.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              // Runs after the EXPANDED broadcast; the status then moves to SAVING and on to SAVED
              // or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
            return;
          }
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // Reached only when there is no current playlist.
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      } else if (ACTION_SAVE.equals(action)) {
        // Set even if savePlaylist then rejects the arguments, which turns it into ERROR_SAVING.
        updateStatus(PlaylistStatus.SAVING);
        // Saves whatever is current when this intent runs, which may be an expanded playlist.
        final Playlist playlistToSave = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlistToSave, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // ignore ACTION_CANCEL
      }
    }
  }

  /**
   * Handles the ACTION_CANCEL Intent immediately and passes
   * all Intents on to the IntentService.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread, so a cancel takes effect while the worker thread is still busy;
    // queued in onHandleIntent it would only run after the current work.
    if (intent != null &&
        ACTION_CANCEL.equals(intent.getAction())) {
      // cancel loading / expanding
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // With no start id this stops the service even with other intents queued; onDestroy then
      // cancels the loader and expander again.
      stopSelf();
    }
    // The cancel intent is still queued; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

}
