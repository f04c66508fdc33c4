/*
 * Runs playlist load, expand and save jobs from queued intents on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD
 * reads a file through Playlist.PlaylistLoader and checks its age, EXPAND rebuilds the current
 * playlist with tracks from string-array resources, and SAVE writes the current playlist to a
 * file. Each step records a PlaylistStatus in a volatile field and in shared preferences, so the
 * static readStatus helpers can report progress from outside the service. The last loaded or
 * expanded playlist is kept in a static field. CANCEL is handled in onStartCommand, which flags
 * the loader and builder that the worker checks.
 */
package com.elravia.super_music_touer_el_jana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio592402_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast copy its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each loadPlaylist and savePlaylist call. onStartCommand and onDestroy read it on
     * the main thread to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Set only by the EXPAND branch and not cleared afterwards, so its isCancelled result also
     * feeds the cancel check after a LOAD.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a CANCEL intent in onStartCommand; the LOAD branch checks it after loading and the
     * EXPAND branch checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, so no broadcast can be sent before the service is created; receivers
     * must be registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio592402_PlaylistManager() {
        super("Audio592402_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp,
     * overriding the one-day default that onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.action.LOAD", null,
                context, Audio592402_PlaylistManager.class);
        intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only if the load was neither cancelled nor failed and the stored
     * timestamp is within maxAgeMilliSecs. Otherwise it returns null with the status set to STALE,
     * NOT_FOUND or ERROR_LOADING, or left as LOADING on a cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with a max age of 86,400,000 (one day) and a timestamp two hours
                    // before now, the age is 7,200,000, within range, so FRESH; a timestamp later
                    // than now gives a negative age and STALE.
                    long lastAgeMillis = now - playlistStore.timestamp;
                    // a max age of zero or less accepts a playlist of any age
                    if ((maxAgeMilliSecs <= 0) || ((lastAgeMillis >= 0) && (lastAgeMillis <= maxAgeMilliSecs))) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so callers see the last stage reached even when the
     * service is not running; with nothing stored it returns UNKNOWN. The stored name goes through
     * PlaylistStatus.valueOf, which throws IllegalArgumentException for a name that is not a
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                "com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            String statusName = sharedPrefs.getString("STATUS", status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Every action string in this class, both for requests and for broadcasts, starts with this
     * prefix; the extra keys do not.
     */
    public static String getActionPrefix() {
        return "com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.";
    }

    /**
     * Returns the playlist last published by a successful LOAD or EXPAND, or null if neither has
     * succeeded in this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so the result is true while either a file load or a
     * resource expand is in progress.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is the one writing the file and is left alone; otherwise a
        // pending or running loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED with the file
     * name; a null playlist, a null or empty name, or a failed write ends in ERROR_SAVING with an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                	playlistStore.save(this, fileName);
                	
                    // Reached only if save returned without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus on any thread sees the new value once this
     * returns; each call is therefore a blocking disk write on the calling thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers must call setStatus before this; the file name
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if ("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(
                        "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty name ends the job at once with ERROR_LOADING; when the name is
                // null the ERROR broadcast has no file name extra.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;

                } else {

                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                    // Any of the three cancel signals wins over the load result, even when a
                    // playlist was read; the broadcast is then ERROR with CANCELLED_LOADING, not
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled || ((playlistStore != null) && (playlistStore.isCancelled())) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before sendBroadcast, so receivers that call
                            // getCurrentPlaylist get this playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME", fileName);
                            broadcastIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
                        // so receivers can tell why no playlist arrived.
                        broadcastIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if ("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expanding works on the playlist last published by LOAD or EXPAND; with none, the
                // job ends with ERROR_EXPANDING and an ERROR broadcast with neither name nor id.
                final Playlist oldPlaylist = getCurrentPlaylist();

                if (oldPlaylist != null) {

                    String playlistId = oldPlaylist.id;

                    // Each extra names a string-array resource; a missing extra gives 0.
                    final int filesResId = intent.getIntExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFileName = intent.getStringExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME");

                    boolean saveFile = false;
                    // A null name passes this test, since "".equals(null) is false; savePlaylist
                    // then rejects it with ERROR_SAVING.
                    if (!"".equals(saveFileName)) {
                        if (intent.getBooleanExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                            saveFile = true;
                        }
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // The new builder keeps the old playlist's id and name, and below its
                            // description, image, creator, category and owner class, so only the
                            // track list comes from the resources.
                            playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

                            if (playlistBuilder != null) {

                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistBuilder.description = oldPlaylist.description;
                                playlistBuilder.image = oldPlaylist.image;
                                playlistBuilder.creator = oldPlaylist.creator;
                                playlistBuilder.category = oldPlaylist.category;
                                playlistBuilder.ownerClassName = oldPlaylist.ownerClassName;
                                playlist = playlistBuilder.addTracks(fileNames, titles, descriptions, trackTypes).build();

                            }
                        }
                    }

                    // A cancel during the build takes precedence over a built playlist, which is
                    // then neither published nor saved.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;

                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the old playlist object; the new one becomes
                        // current just below.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see
                        // that before any PLAYLIST_SAVED or save error.
                        if (saveFile) {
                            savePlaylist(playlist, saveFileName);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.action.SAVE".equals(action)) {

                // SAVING is set here and again inside savePlaylist; with no current playlist,
                // savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME"));

            } else if ("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();
            if ("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives each service instance and is shared by every caller of the static
     * accessors; only onHandleIntent writes it, through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

}
