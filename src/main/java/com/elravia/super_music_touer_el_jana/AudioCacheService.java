/*
 * Keeps the download and saved state of audio cache items for one active cache file, and runs the
 * work through helper services (loader, saver, downloader, updater) that it starts with intents.
 * Each helper reports back on the LocalBroadcastManager; the four inner receivers update the
 * active AudioCacheMap and send this service's own events to the rest of the app. A static
 * registry maps cache file names to AudioCacheMap objects, so a map is registered before a saver
 * is started and is looked up again when a loader finishes. switchFile saves the file being left
 * and then loads or reuses the next one. Downloads raise activeDownloads and bring the service to
 * the foreground, and every end event lowers the count, saves if anything changed and leaves the
 * foreground at zero.
 */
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
The AudioCacheService acts as a data provider for other components of the app that uses it.
It manages loading, saving, downloading, and status updates of the audio cache items.
 */

public class AudioCacheService extends Service implements AudioCacheApi {
    // service intent actions and extras
    final static String AUDIO_CACHE_FILENAME = "com.elravia.super_music_touer_el_jana.extra.AUDIO_CACHE_FILENAME";
    /**
     * Actions compared in onStartCommand against the incoming intent's action; the strings must
     * match exactly what callers set.
     */
    private final static String ACTION_START = "com.elravia.super_music_touer_el_jana.AudioCache.action.START";
    private final static String ACTION_SAVE = "com.elravia.super_music_touer_el_jana.AudioCache.action.SAVE_CACHE";
    private final static String ACTION_LOAD = "com.elravia.super_music_touer_el_jana.AudioCache.action.LOAD_CACHE";
    private final static String ACTION_DOWNLOAD = "com.elravia.super_music_touer_el_jana.AudioCache.action.DOWNLOAD";
    private final static String ACTION_SET_ITEM = "com.elravia.super_music_touer_el_jana.AudioCache.action.SET_ITEM";
    private final static String ACTION_DELETE = "com.elravia.super_music_touer_el_jana.AudioCache.action.DELETE";
    /**
     * Events this service sends through localBroadcastManager, each with CATEGORY_DEFAULT added,
     * so receivers must include that category in their filters.
     */
    private final static String EVENT_STATUS_CHANGE = "com.elravia.super_music_touer_el_jana.AudioCache.broadcast.STATUS_CHANGE";
    private final static String EVENT_DOWNLOADED = "com.elravia.super_music_touer_el_jana.AudioCache.broadcast.DOWNLOADED";
    private final static String EVENT_DOWNLOADING = "com.elravia.super_music_touer_el_jana.AudioCache.broadcast.DOWNLOADING";
    private final static String EVENT_CANCELLED = "com.elravia.super_music_touer_el_jana.AudioCache.broadcast.CANCELLED";
    private final static String EVENT_ALREADY_IN_CACHE = "com.elravia.super_music_touer_el_jana.AudioCache.broadcast.ALREADY_IN_CACHE";
    private final static String EVENT_DELETED = "com.elravia.super_music_touer_el_jana.AudioCache.broadcast.DELETED";
    private final static String EVENT_SAVED = "com.elravia.super_music_touer_el_jana.AudioCache.broadcast.SAVED";
    private final static String EVENT_LOADED = "com.elravia.super_music_touer_el_jana.AudioCache.broadcast.LOADED";
    private final static String EVENT_ERROR = "com.elravia.super_music_touer_el_jana.AudioCache.broadcast.ERROR";
    /**
     * Extra keys shared with the helper services and with listeners; a helper and this service
     * must use the same string to see each other's values.
     */
    private final static String EXTRA_FROM_URI = "com.elravia.super_music_touer_el_jana.extra.FROM_URI";
    private final static String EXTRA_TO_PATH = "com.elravia.super_music_touer_el_jana.extra.TO_PATH";
    private final static String EXTRA_ACCEPT_HEADER = "com.elravia.super_music_touer_el_jana.extra.ACCEPT_HEADER";
    private final static String EXTRA_AUTOPLAY = "com.elravia.super_music_touer_el_jana.extra.AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = "com.elravia.super_music_touer_el_jana.extra.AUTOPLAY_INTENT";
    private final static String EXTRA_ONLY_IF_CHANGED = "com.elravia.super_music_touer_el_jana.extra.ONLY_IF_CHANGED";
    private final static String EXTRA_FORCE_DOWNLOAD = "com.elravia.super_music_touer_el_jana.extra.OVERWRITE";
    private final static String EXTRA_STATUS = "com.elravia.super_music_touer_el_jana.extra.STATUS";
    /**
     * Holds the same string as EXTRA_TO_PATH, so a path put under either name is read back under
     * the other; broadcastDownloaded's path lands where the DOWNLOADING and ALREADY_IN_CACHE
     * events put theirs.
     */
    private final static String EXTRA_FILE_PATH = "com.elravia.super_music_touer_el_jana.extra.TO_PATH";
    private final static String EXTRA_ERROR = "com.elravia.super_music_touer_el_jana.extra.ERROR_MESSAGE";
    private final static String EXTRA_FILENAME = "com.elravia.super_music_touer_el_jana.extra.FILENAME";
    private final static String EXTRA_FILE = "com.elravia.super_music_touer_el_jana.extra.FILE";
    private final static String EXTRA_TIMESTAMP = "com.elravia.super_music_touer_el_jana.extra.TIMESTAMP";
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elravia.super_music_touer_el_jana.extra.UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_MERGE_AND_DELETE = "com.elravia.super_music_touer_el_jana.extra.MERGE_AND_DELETE";
    private final static String EXTRA_KEY = "com.elravia.super_music_touer_el_jana.extra.KEY";
    private final static String EXTRA_PATH = "com.elravia.super_music_touer_el_jana.extra.PATH";
    private final static String EXTRA_PROGRESS_BYTES = "com.elravia.super_music_touer_el_jana.extra.PROGRESS_BYTES";
    private final static String EXTRA_TOTAL_BYTES = "com.elravia.super_music_touer_el_jana.extra.TOTAL_BYTES";

    // actions and events of the helper services
    private final static String DOWNLOADER_ACTION_CANCEL = "com.elravia.super_music_touer_el_jana.FileDownloader.action.CANCEL";
    /**
     * Events sent by the helper services; onCreate registers one receiver per helper for its group
     * of these actions.
     */
    private final static String DOWNLOADER_EVENT_DOWNLOADED = "com.elravia.super_music_touer_el_jana.FileDownloader.broadcast.DOWNLOADED";
    private final static String DOWNLOADER_EVENT_DOWNLOADING = "com.elravia.super_music_touer_el_jana.FileDownloader.broadcast.DOWNLOADING";
    private final static String DOWNLOADER_EVENT_PROGRESS = "com.elravia.super_music_touer_el_jana.FileDownloader.broadcast.PROGRESS";
    private final static String DOWNLOADER_EVENT_CANCELLED = "com.elravia.super_music_touer_el_jana.FileDownloader.broadcast.CANCELLED";
    private final static String DOWNLOADER_EVENT_ERROR = "com.elravia.super_music_touer_el_jana.FileDownloader.broadcast.ERROR";
    private final static String SAVER_EVENT_SAVED = "com.elravia.super_music_touer_el_jana.AudioCacheSaver.broadcast.SAVED";
    private final static String SAVER_EVENT_CANCELLED = "com.elravia.super_music_touer_el_jana.AudioCacheSaver.broadcast.CANCELLED";
    private final static String SAVER_EVENT_ERROR = "com.elravia.super_music_touer_el_jana.AudioCacheSaver.broadcast.ERROR";
    private final static String LOADER_EVENT_LOADED = "com.elravia.super_music_touer_el_jana.AudioCacheLoader.broadcast.LOADED";
    private final static String LOADER_EVENT_FILE_NOT_FOUND = "com.elravia.super_music_touer_el_jana.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private final static String LOADER_EVENT_CANCELLED = "com.elravia.super_music_touer_el_jana.AudioCacheLoader.broadcast.CANCELLED";
    private final static String LOADER_EVENT_ERROR = "com.elravia.super_music_touer_el_jana.AudioCacheLoader.broadcast.ERROR";
    /**
     * Sent to AudioCacheUpdater when a download finishes for a cache file other than the active
     * one, so that file's stored data is updated instead of the active map.
     */
    private final static String UPDATER_ACTION_SET_DOWNLOADED = "com.elravia.super_music_touer_el_jana.AudioCacheUpdater.action.SET_DOWNLOADED";
    private final static String UPDATER_EVENT_SAVED = "com.elravia.super_music_touer_el_jana.AudioCacheUpdater.broadcast.SAVED";
    private final static String UPDATER_EVENT_CANCELLED = "com.elravia.super_music_touer_el_jana.AudioCacheUpdater.broadcast.CANCELLED";
    private final static String UPDATER_EVENT_ERROR = "com.elravia.super_music_touer_el_jana.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Set as the entry callback on every map this service creates or activates; turns deletions
     * done inside the map into a DELETED event on success or an ERROR event otherwise.
     */
    private final AudioCacheMap.EntryCallback deleteCallback = new AudioCacheMap.EntryCallback() {
        @Override
        public void onEntryDeleted(String url, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(url, filePath);
            }
            else {
                // The url goes under EXTRA_FILE, and the message is the string resource formatted
                // with the local path that could not be removed.
                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Set as the status listener on the active map. Each change stamps lastChangeTime first, which
     * makes hasChanges true and so lets the next saveIfChanged write the file, then sends
     * STATUS_CHANGE with the enum name and the item key.
     */
    final private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(EVENT_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, newStatus.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            // The listener field is optional; the broadcast above goes out whether or not a
            // listener is set.
            if (listener != null) {
                listener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Name of the file a loader or saver is working on; loadFile and startSaver use it to skip a
     * second start for the same name, and the receivers reset it to "" when that helper reports
     * its end.
     */
    private String loadingFile;
    private String savingFile;
    /**
     * Name of the file whose map is held in cache; an empty string means no file has been
     * activated yet, which switchFile treats as the first activation.
     */
    private String currentFile = "";
    /**
     * A file to load once the running save ends; the saver receiver loads it after SAVED,
     * CANCELLED or ERROR and then clears it, and loadFile clears it too.
     */
    private String pendingFile = "";

    /**
     * Registry shared by all instances, filled by registerCache and read by getCache; it stays
     * null until the first registration, which is why getCache checks for null.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * The active map; statusListener is attached in onCreate or activateFile, and onDestroy
     * detaches both callbacks and sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);
    /**
     * Millisecond stamps from System.currentTimeMillis(); hasChanges is true while the last change
     * is later than the start of the last successful save.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /** When the running save was started; it becomes lastSaveTime once the save succeeds. */
    private long saveStartTime;

    /**
     * Downloads started by enqueueDownload and not yet ended; every end path clamps it at 0 and
     * leaves the foreground when it reaches 0.
     */
    private int activeDownloads;
    /**
     * Urls with a download in flight; created lazily by trackQueued and set back to null once the
     * last url is removed, so every reader checks for null first.
     */
    private Set<String> queuedUrls;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheApi.StatusListener listener;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Receivers for the four helpers, registered in onCreate and set back to null in onDestroy
     * after unregistering.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Adds or replaces the map under fileName, or removes the entry when cache is null; a null or
     * empty name does nothing. For example, registerCache("a", m) then registerCache("a", null)
     * leaves no entry for "a".
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            // check if the map is initialize
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }

            // check if its initialized
            if (audioCaches != null) {
                if (cache != null)
                    audioCaches.put(fileName, cache);
                else
                    audioCaches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under that name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null  && fileName.length() > 0 && audioCaches != null)
            return audioCaches.get(fileName);
        return null;
    }

    public AudioCacheService() {
    }

    /**
     * Saves the active file only when a status change is newer than the last save; with no active
     * file startSaver ignores the empty name.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            saveFile(currentFile);
        }
    }

    /**
     * Stores a "notfound_" + fileName flag in the "AudioCacheService" preferences; mergeFile reads
     * it and then skips loading that file. apply() writes the change in the background.
     */
    private static void markNotFound (Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Always saves the active map, whatever file name is passed.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Registers the map under fileName before starting AudioCacheSaver, so the saver can find it
     * with getCache(fileName). A null or empty name or a null map does nothing.
     */
    private void startSaver(String fileName, AudioCacheMap cache){
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // Only a second save for the same name is skipped; a different name starts another
            // saver and replaces savingFile, so only the newest name's result is matched in the
            // saver receiver.
            if (!fileName.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                intent.putExtra(EXTRA_FILENAME, fileName);
                savingFile = fileName;
                // Taken before the saver starts, so a change stamped while it runs is later than
                // this value and keeps hasChanges true after lastSaveTime is set from it.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on Android O and later and
                // startService before that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for fileName unless that name is already loading; the result comes
     * back to AudioCacheLoaderReceiver, which activates it only if it is still currentFile.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFile = fileName;
            this.startService(intent);
            // A pending load of this same file is now running, so the saver receiver must not
            // start it again.
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * If no map is registered under filename, a new empty map is registered, made active and
     * filled later by the loader; otherwise the registered map becomes active with this service's
     * callbacks. With activateOnly true, the previous active map is merged into the registered one
     * before the swap.
     */
    private void activateFile(String filename, boolean activateOnly) {
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusCallback;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            loadedCache.entryCallback = deleteCallback;
            loadedCache.statusListener = statusCallback;
            // Merging is skipped when both refer to the same map or there is no previous map;
            // switchFile passes false when leaving a file that was just saved.
            if (activateOnly && cache != null && loadedCache != cache) {
                loadedCache.mergeFrom(cache);
            }
            cache = loadedCache;
        }
        // currentFile is set in both paths, so a later LOADED event for this name is accepted by
        // the loader receiver.
        currentFile = filename;
    }

    /**
     * For example, lastChangeTime 1500 and lastSaveTime 1200 gives true; after a save started at
     * 1600 succeeds, lastSaveTime becomes 1600 and it gives false.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adding an url that is already present leaves the set unchanged, because it is a set.
     */
    private void trackQueued(String url) {
        if (queuedUrls == null)
            queuedUrls = new ArraySet<>();
        queuedUrls.add(url);
    }

    /**
     * False for a null url or when nothing is queued.
     */
    final boolean isQueued(String url) {
        return queuedUrls != null && url != null && queuedUrls.contains(url);
    }

    /**
     * Built once and reused, so a value set by one caller, such as the progress bar, stays on the
     * builder until set again. The channel id "audio_cache" must match the channel created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sent for downloads of the active file, and by the updater receiver once another file's entry
     * has been stored.
     */
    final void broadcastDownloaded(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction(EVENT_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by deleteCallback and by deleteFile's task callback after a local file is removed.
     */
    final void broadcastDeleted(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction(EVENT_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the active file was loaded or another file was merged into the active map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(EVENT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load for the tracked file reports it was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(EVENT_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename parameter goes under EXTRA_FILE; callers in this service pass an url there.
     */
    final void broadcastErrorFor(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(EVENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR, message);
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no EXTRA_ERROR message, so listeners cannot tell which item
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(EVENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // ===== BINDING METHODS ==========

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned on each call, giving bound clients
        // the AudioCacheApi methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast method runs, because each of them sends through this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the low-importance channel without
        // badge, lights or vibration is the one the download notification uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared emptyCache is replaced so this service never writes into the
        // shared empty instance.
        if (cache == null || cache == AudioCacheMap.emptyCache) {
            cache = new AudioCacheMap(deleteCallback);
        }
        // Attached here because the field initializer creates the map without a status listener.
        cache.statusListener = statusCallback;

        // Each receiver is created and registered only once; the filter lists that helper's events
        // and requires CATEGORY_DEFAULT.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_EVENT_DOWNLOADED);
            filter.addAction(DOWNLOADER_EVENT_DOWNLOADING);
            filter.addAction(DOWNLOADER_EVENT_PROGRESS);
            filter.addAction(DOWNLOADER_EVENT_CANCELLED);
            filter.addAction(DOWNLOADER_EVENT_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_EVENT_SAVED);
            filter.addAction(SAVER_EVENT_CANCELLED);
            filter.addAction(SAVER_EVENT_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight for a freshly created service, so the guard name starts
                // empty.
                this.savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_EVENT_LOADED);
            filter.addAction(LOADER_EVENT_FILE_NOT_FOUND);
            filter.addAction(LOADER_EVENT_CANCELLED);
            filter.addAction(LOADER_EVENT_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load is running yet, so loadFile may start one for any name.
                this.loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_EVENT_SAVED);
            filter.addAction(UPDATER_EVENT_CANCELLED);
            filter.addAction(UPDATER_EVENT_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so helper events that arrive after this point are no longer
        // handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            saverReceiver = null;
            this.savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            loaderReceiver = null;
            this.loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cache is still set, because startSaver registers that map for the saver to
        // read; it must come before cache is cleared below.
        saveIfChanged();
        if (cache != null) {
            // Detaching the callbacks stops the registered map from calling into this destroyed
            // service.
            cache.statusListener = null;
            cache.entryCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Each branch reads its own extras; the START and SET_ITEM branches only keep the service
        // started.
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE)) {
            // With no filename in the intent, the active file is used; if neither exists, saveFile
            // gets an empty name and does nothing.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)  && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChanges is true; without it, a
            // save is always requested.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanges()) {
                saveFile(filename);
            }

        } else if (action.equals(ACTION_LOAD)) {
            // Same fallback as for saving: an empty filename means the active file.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)  && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The download extras mirror enqueueDownload's parameters; a missing boolean extra
            // defaults to false and a missing pending intent is null.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_FORCE_DOWNLOAD, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result of deleteFile is dropped here; listeners learn the outcome from
            // the DELETED or ERROR broadcast.
            deleteFile(uri);
        }
        // START_NOT_STICKY tells Android not to restart the service after it is killed unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Three cases: the same file returns at once; no active file activates with merging; otherwise
     * the active map is registered and saved before the switch. For example, switching from "a" to
     * "b" saves "a" and then loads or reuses "b".
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                // check if the file is already active
                if (filename.equals(currentFile))
                   return;

                // if this is just an initialization, or if there's no current file to deactivate
                if (currentFile == null || currentFile.length() <= 0) {
                    activateFile(filename, true);
                } else {
                    // deactivate existing file
                    registerCache(currentFile, cache);
                    saveFile(currentFile);
                    activateFile(filename, false);
                }
            } else {
                // With no active map there is nothing to save or merge.
                activateFile(filename, false);
            }
        }
    }

    /**
     * Loads another cache file so its entries join the active map and its stored copy is then
     * deleted; files flagged as not found, and the active file itself, are skipped.
     */
    public final void mergeFile(String filename) {
        if (filename.length() > 0) {
            // check if the file is already marked as not found
            boolean notFound = false;
            SharedPreferences sharedPref = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                notFound = sharedPref.getBoolean("notfound_" + filename, false);
            }

            // check if the file is the currently active file
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                this.startService(intent);
            }
        }
    }

    /**
     * Status changes go through the map, which then calls statusCallback; with no active map the
     * call is ignored.
     */
    public final void  setStatus(String url, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(url, status);
    }

    public final void  setProgress(String url, int progress) {
        if (cache != null)
            cache.setProgress(url, progress);
    }

    public final void setSaved(String url, boolean isSaved) {
        if (cache != null) {
            cache.setSaved(url, isSaved);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no active map.
     */
    public final CacheItem getCacheItem(String url) {
        CacheItem item;
        if (cache != null)
            item = cache.getItem(url);
        else
            item = CacheItem.empty();
        return item;
    }

    /**
     * These queries return false, or "" for the path, when there is no active map.
     */
    public final boolean isItemTracked(String url) {
        if (cache != null)
            return cache.isTracked(url);
        return false;
    }

    public final boolean isInCache(String url) {
        if (cache != null)
            return cache.isInCache(url);
        return false;
    }

    public final String getLocalPath(String url) {
        if (cache != null)
            return cache.getLocalPath(url);
        return "";
    }

    /**
     * A plain download: no overwrite, no autoplay and no pending intent.
     */
    public final boolean downloadFile(String url) {
        return enqueueDownload(url, false, false, null);
    }

    /**
     * Returns true when the url is already queued, already stored with its file present, or a
     * download was started; false when there is no map, the url is empty, or
     * NetworkChecker.isAllowed() is false.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(url))
            return true;
        // Built before the checks below; it is only shown when a download is actually started.
        Notification serviceNotification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Every call that starts a download (below) raises the count and puts the service in the foreground
        // with the shared download notification. The receivers lower the count when a queued
        // download ends.

        if (cache != null && url != null && url.length() > 0) {
            // A cached entry counts only if its local file still exists; a missing file falls
            // through and is downloaded again.
            if (!overwrite && cache.isInCache(url)) {
                String filePath = cache.getLocalPath(url);
                // make sure the file exists
                File file = new File(filePath);
                if (file.exists()) {
                    // Marks the item READY and reports the existing path instead of starting a
                    // download.
                    cache.setStatus(url, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction(EVENT_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, url);
                    intent.putExtra(EXTRA_TO_PATH, filePath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // The status becomes QUEUED before the downloader starts, so cancelDownload can
            // already target it.
            if (NetworkChecker.isAllowed()) {
                cache.setStatus(url, CacheItem.Status.QUEUED);
                // make sure the local directory exists
                File localDir = new File(cache.getDirectory());
                // mkdirs returns false when the directory already exists, so its result is not
                // checked.
                localDir.mkdirs();
                // The map chooses the local path for the url and stores it, and the intent below
                // reads it back with getLocalPath.
                String localPath = cache.createPath(url);
                cache.setPath(url, localPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TO_PATH, cache.getLocalPath(url));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the active file, which the receivers compare with
                // currentFile to decide whether to update the active map or pass the result to the
                // updater.
                intent.putExtra(AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                // The downloader is always sent false here, whatever overwrite was passed in.
                intent.putExtra(EXTRA_FORCE_DOWNLOAD, false);
                // text/html is listed as unacceptable so a page sent instead of audio is not
                // accepted as a finished download.
                ArrayList<String> unAcceptableMimeTypes = new ArrayList<>();
                unAcceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unAcceptableMimeTypes);
                activeDownloads++;
                // Entering the foreground with the shared notification id lets the progress
                // handler later replace the same notification.
                startForeground(R.id.audio_download_notification, serviceNotification);
                this.startService(intent);
                trackQueued(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request; the downloader answers with a
     * CANCELLED event, handled in FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cache.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(AUDIO_CACHE_FILENAME, currentFile);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the url is in the active map, whether deletion was started or the file
     * was already missing; false when there is no map, an empty url, NetworkChecker.isAllowed() is
     * false, or the url is not cached.
     */
    public final boolean deleteFile(String uri) {
        if (cache != null && uri != null && uri.length() > 0 && NetworkChecker.isAllowed()) {
            if (cache.isInCache(uri)) {
                final String localPath = cache.getLocalPath(uri);
                if (localPath != null && localPath.length() > 0) {
                    File file = new File(localPath);
                    if (file.exists()) {
                        // Captured so the callback updates the map that owned the file, even if
                        // cache has switched to another file by then.
                        final AudioCacheMap deletedFrom = cache;
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                // Runs after the task ends and updates the map the file was deleted
                                // from, even if the service has since been destroyed.
                                if (success) {
                                    deletedFrom.setSaved(uri, false);
                                    deletedFrom.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, localPath);
                                }
                                else {
                                    broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, localPath));
                                }
                            }
                        });
                        // The FileDeleteTask removes the file off the calling thread and reports
                        // back through onDeleted.
                        deleteTask.execute(localPath);
                        return true;
                    } else {
                        // With the file already gone, the entry is reset at once and no DELETED
                        // event is sent.
                        cache.setSaved(uri, false);
                        cache.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles downloader events for the active file, or for urls the active map tracks even when
     * they were started for another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
            // A download started under another cache file is still current if the user has
            // switched back to it since.
            boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
            // DOWNLOADING
            if (DOWNLOADER_EVENT_DOWNLOADING.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                // Adds the url to queuedUrls again so the later end event takes the queued branch,
                // but activeDownloads is not raised here.
                if (url != null && url.length() > 0 && (isCurrentFile || cache.isTracked(url))) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    trackQueued(url);
                    Intent newIntent = new Intent();
                    newIntent.setAction(EVENT_DOWNLOADING);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_FROM_URI, url);
                    newIntent.putExtra(EXTRA_TO_PATH, filePath);
                    localBroadcastManager.sendBroadcast(newIntent);
                }
            }
            // DOWNLOADED
            if (DOWNLOADER_EVENT_DOWNLOADED.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                        // UPDATE
                    if (isCurrentFile || cache.isTracked(url)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setSaved(url, true);
                        cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                        if (isCurrentFile && intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            // Autoplay fires only when it was requested and a pending intent came
                            // with the event. A cancelled pending intent is ignored. For another
                            // cache file it fires once the updater has stored the result.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the url is removed from queuedUrls just below, so a queued
                        // download still lowers the count.
                        boolean isQueued = isCurrentFile || isQueued(url);
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        // For another cache file the updater's SAVED event broadcasts it.
                        if (isCurrentFile)
                            broadcastDownloaded(url, filePath);
                        // The last finished download saves any changes and removes the ongoing
                        // notification with stopForeground(true).
                        if (isQueued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // SAVE TO SETTINGS IF NOT A CURRENT FILE
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // All of the file name, url and path must be non-empty; otherwise the
                        // update is dropped.
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                            Intent newIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                newIntent.putExtras(intent.getExtras());
                            }
                            newIntent.putExtra(AUDIO_CACHE_FILENAME, audioCacheFilename);
                            newIntent.putExtra(EXTRA_KEY, url);
                            newIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }
            }
            // PROGRESS
            if (DOWNLOADER_EVENT_PROGRESS.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (isCurrentFile || cache.isTracked(url))) {
                    // Missing byte counts default to 0; both are passed to setProgress as int.
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalSize = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Shows only the last path segment. For example, "/files/audio/song.mp3"
                    // becomes "song.mp3"; a path with no separator is shown whole.
                    String filename = "";
                    if (path != null) {
                        filename = path;
                        int pos = filename.lastIndexOf('/');
                        if (pos < 0)
                            pos = filename.lastIndexOf('\\');
                        if (pos >= 0) {
                            filename = filename.substring(pos + 1);
                        }
                    }
                    Notification serviceNotification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalSize, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification itself
                    // is updated.
                    notificationManager.notify(R.id.audio_download_notification, serviceNotification);
                }
            }
            // CANCELLED
            if (DOWNLOADER_EVENT_CANCELLED.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (isCurrentFile || cache.isTracked(url))) {
                    // UPDATE
                    cache.setStatus(url, CacheItem.Status.CANCELLED);
                    // END QUEUE
                    if (isCurrentFile || isQueued(url)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // ERROR
            if (DOWNLOADER_EVENT_ERROR.equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (isCurrentFile || cache.isTracked(url))) {
                    // UPDATE
                    cache.setStatus(url, CacheItem.Status.ERROR);
                    // BROADCAST
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(EVENT_ERROR);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_ERROR, errorMessage);
                        newIntent.putExtra(EXTRA_FILE, url);
                        localBroadcastManager.sendBroadcast(newIntent);
                    } else
                        broadcastError();
                    // END QUEUE
                    if (isCurrentFile || isQueued(url)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only events naming the file in savingFile are handled; each outcome clears savingFile and
     * then starts any pending load, so a load never starts while a save of that state is running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SAVER_EVENT_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Makes hasChanges false until the next status change. A change made while the
                    // save ran is later than its start, so it still counts.
                    lastSaveTime = saveStartTime;
                    // Listeners receive SAVED only after lastSaveTime has been updated.
                    Intent newIntent = new Intent();
                    newIntent.setAction(EVENT_SAVED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(newIntent);
                    savingFile = "";
                    // The pending name is cleared after loadFile, which also clears it when the
                    // names match.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if (SAVER_EVENT_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if (SAVER_EVENT_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes: a plain load activates the file if it is still active,
     * and a merge load folds another file into the active map and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LOADER_EVENT_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Set by mergeFile; such loads never change which file is active.
                    boolean mergeOnly = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeOnly) {
                        boolean merged = false;
                        // The active file is never merged into itself.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // check if this file is saved in memory to merge then delete
                            AudioCacheMap fileCache = getCache(filename);
                            if (fileCache != null ) {
                                fileCache.entryCallback = deleteCallback;
                                fileCache.statusListener = statusCallback;
                                if (fileCache != cache && cache != null) {
                                    fileCache.mergeFrom(cache);
                                }
                                // The other file's map, now holding the merged entries, becomes
                                // the active map and is registered under the active file's name.
                                cache = fileCache;
                                registerCache(currentFile, cache);
                                // delete the cache file
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }
                                // Flagging the file keeps mergeFile from loading it again.
                                markNotFound(AudioCacheService.this, filename);
                                // Removing the registry entry leaves the merged map reachable only
                                // under the active file's name.
                                if (filename != null && filename.length() > 0 && audioCaches != null) {
                                    audioCaches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // Stamping a change makes hasChanges true, so the merged state is written
                        // on the next saveIfChanged.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a file that is no longer active is ignored and loadingFile is
                        // left as it is.
                        if (filename.equals(currentFile)) {
                            // The registered map becomes active and the map that was active
                            // meanwhile is merged into it.
                            activateFile(filename, true);
                            if (filename.equals(pendingFile))
                                pendingFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
                return;
            }
            // Only a cancel for the file being loaded is reported, and it frees loadFile to try
            // that name again.
            if (LOADER_EVENT_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }
            // For a merge the missing file is only flagged; for a normal load of the tracked file
            // it is reported as an error.
            if (LOADER_EVENT_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeOnly = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeOnly) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
            // Errors from merge loads are not reported.
            if (LOADER_EVENT_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeOnly = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeOnly && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that belong to another cache file, since
     * FileDownloaderReceiver left those queue slots open.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (UPDATER_EVENT_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay for another file's download fires here, after its entry has been
                    // stored.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A queued key frees its slot and may end the foreground state; either way
                    // listeners get DOWNLOADED with the stored path.
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // A cancelled update still frees the queue slot, but no event is sent to listeners.
            if (UPDATER_EVENT_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // A failed update frees the queue slot the same way, also without an event to
            // listeners.
            if (UPDATER_EVENT_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
