/*
 * Drives a music playlist screen: it builds or loads a playlist, shows it in a RecyclerView, binds
 * to AudioService for playback and to AudioCacheService for download state, and turns service
 * broadcasts into seek bar, time label, title and play/pause updates. Commands go out as intents
 * started on the services and come back through three local broadcast receivers that onStart
 * registers and onStop unregisters. The playlist field is shared with the list adapter, the
 * service and Audio592413_PlaylistManager, and several paths swap it for another copy, so repeat
 * and shuffle modes are re-read from SharedPreferences after each swap. Setting a sound passes
 * through write-settings and storage permission checks that park the request in pendingType and
 * pendingTrack until a result callback arrives. Track info uses dialog 3 as a progress dialog that
 * starts a lookup task, and dialog 2 to show the gathered fields.
 */
package com.elravia.super_music_touer_el_jana;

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
import android.graphics.Bitmap;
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

import com.elravia.super_music_touer_el_jana.Playlist.AdvanceReason;
import com.elravia.super_music_touer_el_jana.Playlist.PlaylistOrder;
import com.elravia.super_music_touer_el_jana.Playlist.RepeatMode;
import com.elravia.super_music_touer_el_jana.Playlist.PlaylistUpdateMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as the adapter's track-click and
 * context-menu listener, so list and control events all end up in this class.
 */
public class Audio592413 extends AndromoActivity implements View.OnClickListener,
                                                           AudioListAdapter.OnTrackClickListener,
                                                           AudioListAdapter.ContextMenuListener {
    /**
     * Receives the two result actions of SetRingtoneService. The actions are matched by exact
     * string, so the filter built in onStart and these strings must stay in step.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elravia.super_music_touer_el_jana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elravia.super_music_touer_el_jana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. It is registered for five actions in onStart
     * and ignores every action while the service plays a different playlist, so playback started
     * from another list does not move this screen's seek bar or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isServicePlayingPlaylist is also false while audioService is still null, so
            // broadcasts that arrive before the bind completes are dropped; onServiceConnected
            // calls updateControls to catch up.
            if (isServicePlayingPlaylist() == false) {
                return;
            }

            if ("com.elravia.super_music_touer_el_jana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.elravia.super_music_touer_el_jana.extra.STATE");
                intent.getIntExtra("com.elravia.super_music_touer_el_jana.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlayerState
                // constant and NullPointerException when the extra is missing, so every
                // STATE_CHANGED broadcast must carry the state extra.
                switch (AudioService.PlayerState.valueOf(state)) {

                // While a new track prepares, the pause button shows, any pause blinking stops,
                // and the position goes back to zero because the new track has not reported one
                // yet.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // The title is cleared unless it already reads no_track, so that message stays up
                // after a stop instead of being blanked.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    resetTimeBlink();
                    if (statusText != null) {
                        if (statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                    }
                    break;

                // updateControls re-reads duration and position from the service and restarts the
                // one-second progress poll.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    resetTimeBlink();
                    break;

                // startBlinking makes timeBlinker toggle the current-time label; the next
                // Preparing, Stopped or Playing state calls resetTimeBlink, which stops it and
                // leaves the label visible.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Every state change redraws the whole list so the row indicators follow the
                // playing track. recyclerView is set in onCreate, which runs before onStart
                // registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elravia.super_music_touer_el_jana.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position uses the same unit as the seek bar maximum, which
                // updateControls sets from the service duration, and the label shows it through
                // TimeFormatter.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.elravia.super_music_touer_el_jana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.elravia.super_music_touer_el_jana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.elravia.super_music_touer_el_jana.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes no_track. A non-empty text is blanked when the
                // service is stopped and the title is not already no_track, matching the Stopped
                // case above; for example, with the service stopped and the title showing 'Song',
                // a message 'Song' leaves the title empty.
                if (message != null && message.length() != 0) {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        statusText.equals(getString(R.string.no_track)) == false) {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
            } else if ("com.elravia.super_music_touer_el_jana.broadcast.TRACK_CHANGED".equals(action)) {
                /*
                 * Ignored.
                 */
            } else if ("com.elravia.super_music_touer_el_jana.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.elravia.super_music_touer_el_jana.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles results from Audio592413_PlaylistManager. The playlist itself is not in the intent;
     * it is read from the manager's static current playlist, which the load, expand and save calls
     * also use.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elravia.super_music_touer_el_jana.Audio592413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // plays the old one, meaning the service should switch to the newly loaded list.
                boolean sameAsCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and written onto the new list, so the stored
                // preferences override whatever the loaded file held.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio592413_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    /*
                     * Keep the repeat and shuffle mode from the preferences.
                     */
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    // adoptPlaylist realigns the new list's current index with the track the
                    // service is playing before handing it over, so a reload does not lose the
                    // playing position.
                    adoptPlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    // Only the loaded branch saves from here; the expanded branch relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist puts on its intent.
                    savePlaylist();
                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    // The paused blink is restarted after the controls were rebuilt, so a paused
                    // track still blinks once the reloaded list is shown.
                    if (audioService != null && isServicePlayingPlaylist() &&
                        audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.elravia.super_music_touer_el_jana.Audio592413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                /*
                 * There is no cached playlist, expand the playlist.
                 */
                expandPlaylist();
            } else if ("com.elravia.super_music_touer_el_jana.Audio592413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED but without saving or refreshing the controls here;
                // the refresh spinner stops whether or not a playlist came back.
                boolean sameAsCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio592413_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    /*
                     * Keep the repeat and shuffle mode from the preferences.
                     */
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    adoptPlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.elravia.super_music_touer_el_jana.Audio592413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elravia.super_music_touer_el_jana.Audio592413.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status text that is not a PlaylistStatus name throws here. Only
                    // ERROR_EXPANDING has an effect, stopping the spinner that expandPlaylist
                    // started.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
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
     * Reconciles AudioCacheService's per-track records with the files on disk and with the
     * player's state off the main thread, then redraws the list when anything changed. owner must
     * be set before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio592413 owner;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;

            if (currentPlaylist != null && owner.cacheService != null) {
                // Both checks run once per task, so a storage or network change during the loop is
                // only seen by the next sync.
                boolean available = NetworkChecker.isCacheAvailable();
                boolean canDownload = NetworkChecker.isNetworkAvailable();

                if (owner.audioService != null) {
                    // samePlaylist gates the player-status step below, so rows are marked playing,
                    // streaming or paused only when this screen's list is the service's list.
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();

                    for (int i = 0; i < n && isCancelled() == false; ++i) {
                        AudioItem track = owner.playlist.getItem(i);

                        if (track == null) {
                            continue;
                        }

                        String trackUri = track.uri;
                        boolean isCurrent = track.isSameTrack(playingItem);

                        // Only tracks the cache service already tracks are reconciled here;
                        // untracked tracks go straight to the player-status step.
                        if (owner.cacheService.isItemTracked(trackUri)) {
                            CacheItem item = owner.cacheService.getCacheItem(trackUri);

                            if (item.saved) {
                                // A track stays marked cached only while the cache storage is available
                                // and its file exists. Otherwise the flag is cleared.
                                if ((available && owner.cachedFileExists(item.localPath)) == false) {
                                    owner.cacheService.setSaved(trackUri, false);
                                    changed = true;
                                }
                            } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                if (available && owner.cachedFileExists(item.localPath)) {
                                    owner.cacheService.setSaved(trackUri, true);
                                } else {
                                    owner.cacheService.setStatus(trackUri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.Status status = item.status;
                            /*
                             * Restart queued downloads, and mark tracks that are no
                             * longer playing as stopped.
                             */
                            if (canDownload && status == CacheItem.Status.QUEUED) {
                                // Queued downloads are restarted only when the network is up and
                                // the track is remote and not a live stream.
                                if (track.isRemote() && track.type.isLiveStream() == false) {
                                    owner.cacheService.downloadFile(track.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                       (samePlaylist == false || isCurrent == false)) {
                                owner.cacheService.setStatus(trackUri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        /*
                         * Set the player status indicator.
                         */
                        if (samePlaylist && isCurrent) {
                            CacheItem.Status status;

                            // A playing track is marked STREAMING or PLAYING by its source. A
                            // current track that is neither playing nor paused keeps its status
                            // through continue, which also skips setting changed.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    status = CacheItem.Status.STREAMING;
                                } else {
                                    status = CacheItem.Status.PLAYING;
                                }
                            } else {
                                if (owner.audioService.isPaused() == false) {
                                    continue;
                                }
                                status = CacheItem.Status.PAUSED;
                            }
                            owner.cacheService.setStatus(trackUri, status);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound player only the saved and downloaded checks run; player
                    // indicators are left as they are.
                    int n = owner.playlist.size();

                    for (int i = 0; i < n && isCancelled() == false; ++i) {
                        AudioItem track = owner.playlist.getItem(i);

                        if (track == null) {
                            continue;
                        }

                        String trackUri = track.uri;

                        if (owner.cacheService.isItemTracked(trackUri)) {
                            CacheItem item = owner.cacheService.getCacheItem(trackUri);

                            // Same reconciliation as the branch above, written with early
                            // continues, so changed is set only when a flag or status is actually
                            // written.
                            if (item.saved) {
                                if (available && owner.cachedFileExists(item.localPath)) {
                                    continue;
                                }
                                owner.cacheService.setSaved(trackUri, false);
                            } else {
                                if (item.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (available && owner.cachedFileExists(item.localPath)) {
                                    owner.cacheService.setSaved(trackUri, true);
                                } else {
                                    owner.cacheService.setStatus(trackUri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // onStop cancels the task; this check keeps a late result from redrawing a list that
            // is no longer shown.
            if (isCancelled()) {
                return;
            }
            // The adapter is refreshed only when a record was written, so an unchanged cache
            // causes no rebind.
            if (result.booleanValue()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * true if the ringtone context menu item is shown,
     * false otherwise.
     */
    private boolean ringtoneEnabled = true;

    /**
     * true if the notification sound context menu item is shown,
     * false otherwise.
     */
    private boolean notificationEnabled = true;

    /**
     * true if the alarm sound context menu item is shown,
     * false otherwise.
     */
    private boolean alarmEnabled = true;

    /**
     * true if the share context menu item is shown,
     * false otherwise.
     */
    private boolean shareEnabled = true;

    /**
     * true if the 'share' toolbar item is shown,
     * false otherwise.
     */
    private boolean shareMenuEnabled = true;

    /*
     * Separates the artist, album and genre in the 'share' text.
     */
    static final String SHARE_LIST_COMMA = ", ";

    /**
     * Shared by every instance of the screen; isParentReachable is the only user here.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    private static boolean sharingAvailable = true;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. Together with
     * serviceBinding it keeps onStart from binding twice and tells onStop whether there is
     * something to unbind.
     */
    private boolean serviceBound = false;
    /**
     * -1 until onCreate asks AppNames for an index; used to name the app in the fallback share
     * text.
     */
    int appLabelResId = -1;
    private int toolbarColor;

    /**
     * The list shown here. It can be replaced by the manager's loaded copy or by the service's own
     * object when both describe the same list, so no other code should hold an older reference
     * across callbacks.
     */
    private Playlist playlist;
    /**
     * Index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed once,
     * by onServiceConnected or refreshList, whichever first finds both the playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * The context-menu group (1 ringtone, 2 notification, 3 alarm) and the track index parked
     * while a permission prompt is open; both return to -1 when the request ends in any way.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Tint for enabled icons and texts; the starting value holds until applyToolbarTheme works out
     * colours from the theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Non-null from startCacheSync until onStop, so at most one sync runs until onStop clears the
     * field.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi pendingCacheTask;
    /**
     * True when the track resources need expansion by the playlist manager; it decides whether the
     * list is loaded and expanded through the manager or built directly in onCreate, and whether
     * onStop saves it.
     */
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set together with playlistExpandable and
     * kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * When true, playback starts at track 0 once the list and the service are both ready; it is
     * cleared after use.
     */
    private boolean pendingAutoRefresh;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcasts;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Copy of the title label's text, kept so it can be saved and compared with no_track even
     * before the view has been found.
     */
    private String statusText;

    private View trackInfoView;
    /**
     * These fields feed dialog 2 and are written to the instance state, so the dialog can be
     * rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is up; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), cleared when a result or
     * failure arrives, and saved so a recreated screen restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataLoadTask trackInfoTask;
    /**
     * Compared by isDifferentFromLastBad: a live stream whose uri equals this value skips the
     * network fetch and shows its info without stream data.
     */
    volatile String lastBadUri;
    /**
     * Picture for the info dialog, written by the current TrackInfoBitmapTask and cleared by
     * clearTrackInfoState.
     */
    Bitmap trackInfoBitmap;
    AsyncTask trackInfoBitmapTask;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * Phase of the pause blink; flipped on every timeBlinker tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created during construction on the main thread, so runnables posted to it from background
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display at creation, or -1 when there is no display.
     */
    private int displayRotation = -1;

    /**
     * Binds to AudioService. On connect it reconciles the screen's playlist with the service's and
     * then consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder hands over a reference holder rather than the service itself; the checks
            // below tolerate a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null &&
                Audio592413.this.isServicePlayingPlaylist() &&
                audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Three cases: the service has no or an empty list, so it takes ours; it plays the
            // same list, so we take its object and share its current index; or it plays another
            // list, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    /*
                     * Service has no playlist, so just set mine.
                     */
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(playingPlaylist)) {
                    /*
                     * The service plays this list, so use its copy.
                     */
                    playlist = playingPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    AudioListAdapter adapter =
                            (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }
                // autoPlayTrack takes priority over pendingAutoRefresh, and both are cleared so a
                // later refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    Audio592413.this.pendingAutoRefresh = false;
                } else if (pendingAutoRefresh) {
                    playTrackAt(0);
                    Audio592413.this.pendingAutoRefresh = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag drops; audioService keeps its last value, and playTrackAt binds
            // again because serviceBound is false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // switchFile and mergeFile run before startCacheSync, so the first sync works on the
            // records these calls set up.
            cacheService =
                (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Audio592413_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Polls the service once a second while it plays: each run updates the bar and the label, then
     * reposts itself only if the service is still playing, so pausing ends the loop. A position of
     * -1 is passed to the bar as is while the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
            } else if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Finds the label on first use and keeps it; a layout without time_current makes this a no-op.
     */
    private void setCurrentTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-duration label.
     */
    private void setTotalTimeText(final String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Lower-cases the fixed 'Audio' prefix and appends '_event', giving 'audio_event'; toLowerCase
     * uses the default locale.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts below; any other value
     * throws, so callers pass only the three constants used by applySoundWithPermission.
     */
    private String getRingtoneTypeName(final int type) {
        int resId;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones, a phone, and stops with a toast at the first failure. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setSoundFromItem(final int itemId, final int type) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            /*
             * Cannot set the ringtone without external storage.
             */
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            /*
             * No playlist, so we don't know what to set.
             */
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(itemId)) {
            item = playlist.getItem(itemId);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            /*
             * Cannot set a live stream as ringtone.
             */
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                           getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }
        // hasTelephony treats a missing TelephonyManager as a phone, so a ringtone is refused only
        // on devices that report PHONE_TYPE_NONE.
        if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent svcIntent = new Intent(this, SetRingtoneService.class);
        svcIntent.putExtra("com.elravia.super_music_touer_el_jana.SetRingtoneService.AUDIO_ITEM", item);
        svcIntent.putExtra("com.elravia.super_music_touer_el_jana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        svcIntent.putExtra("com.elravia.super_music_touer_el_jana.SetRingtoneService.RINGTONE_TYPE", type);
        startService(svcIntent);
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the no_track
     * comparisons stay correct.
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
     * Stops the blinking and forces the label visible, since the blinker may have stopped in its
     * hidden phase. It does nothing until the time view has been found by setCurrentTimeText.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Blinks the current time while the player is paused.
     */
    private PeriodicBlinker timeBlinker = new PeriodicBlinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Alternates visibility: with timeBlinkOn false the label goes invisible and the
                // flag turns true, so the next tick shows it again.
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Builds "title (artist, album, genre)", listing only the parts present, and appends the uri
     * for link items. Example: title "Song", artist "A", no album, genre "Pop" gives "Song (A,
     * Pop)". With no title the uri alone is used, without details. A non-empty text passes through
     * the listening_to format; an empty one is returned as it is.
     */
    private String buildShareText(final AudioItem item) {
        // Starts empty, so a null item or an item with neither title nor uri returns an empty
        // string, which the callers replace with the app-name text.
        String shareText = "";

        if (item != null) {

            /*
             * The share text is the track title followed by the artist,
             * album and genre, and the link if the track has one.
             */
            if (item.title == null || item.title.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    shareText = item.uri;
                }
            } else {
                shareText = item.title;
                boolean haveArtist = item.artist == null ? false : item.artist.length() > 0;
                boolean haveAlbum = item.album == null ? false : item.album.length() > 0;
                boolean haveGenre = item.genre == null ? false : item.genre.length() > 0;

                // The nested branches place a separator only between parts that are present; for
                // example artist 'A', album 'B' and no genre give ' (A, B)'.
                if (haveArtist || haveAlbum || haveGenre) {
                    shareText += " (";
                    if (haveArtist) {
                        shareText += item.artist;
                        if (haveAlbum) {
                            shareText += SHARE_LIST_COMMA;
                            shareText += item.album;
                            if (haveGenre) {
                                shareText += SHARE_LIST_COMMA;
                                shareText += item.genre;
                            }
                        } else {
                            if (haveGenre) {
                                shareText += SHARE_LIST_COMMA;
                                shareText += item.genre;
                            }
                        }
                    } else {
                        if (haveAlbum) {
                            shareText += item.album;
                            if (haveGenre) {
                                shareText += SHARE_LIST_COMMA;
                                shareText += item.genre;
                            }
                        } else {
                            if (haveGenre) {
                                shareText += item.genre;
                            }
                        }
                    }
                    shareText += ")";
                }

                // Remote items get their uri appended after a space, e.g. 'Song (A)' followed by a
                // space and the uri.
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            }
        }
        return (shareText.length() == 0) ? shareText : getString(R.string.listening_to, shareText);
    }

    /**
     * Sets a sound once storage access is granted.
     * The type is the context menu group: 1 ringtone, 2 notification, 3 alarm.
     */
    private void applySoundWithPermission(final int type, final int position) {
        // Stored first so the permission-result callbacks know which track and type to set once
        // the user answers.
        pendingType = type;
        pendingTrack = position;

        // Without WRITE_EXTERNAL_STORAGE the request is sent with the menu group as request code,
        // which onRequestPermissionsResult maps back to a RingtoneManager type.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            /*
             * We don't have permission to write to external storage.
             */
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog forwards the request only on OK; cancel, back or any other
                // button drops the parked request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio592413.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            // Fall-through to default.
                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                /*
                 * Show the system dialog.
                 */
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }

        // With the permission held, the group selects the RingtoneManager type; an unknown group
        // sets nothing but still clears the parked request.
        switch (type) {
        case 1:
            setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Publishes a playlist built with the name, current modes and owner class as the manager's
     * current playlist, then asks the manager to expand tracks from the four resource arrays, save
     * the result and broadcast PLAYLIST_EXPANDED. The spinner started here stops in the receiver
     * on success or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent("com.elravia.super_music_touer_el_jana.Audio592413.PlaylistManager.action.EXPAND",
                                      null, getApplicationContext(),
                                      Audio592413_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);

        builder.name = "Audio592413/playlist_1031984_879380_592413";
        builder.updateMode = PlaylistUpdateMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The template is placed in the manager's static slot before the intent is sent, so the
        // service reads it when it handles EXPAND.
        Audio592413_PlaylistManager.setCurrentPlaylist(builder.build());

        svcIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILES_RES_ID",
                           R.array.Audio592413_track_files);
        svcIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.TITLES_RES_ID",
                           R.array.Audio592413_track_titles);
        svcIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                           R.array.Audio592413_track_descriptions);
        svcIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                           R.array.Audio592413_track_types);
        svcIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME",
                           "Audio592413_playlist.json");
        svcIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        startRefreshAnimation();
    }

    /**
     * Shows a message dialog with the given button and cancel listeners.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // an outside touch goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request a permission to be allowed to change system settings.
     */
    private void requestSettingsPermission(int type, int position) {
        // Parked before the prompt so onActivityResult can resume the same sound request once the
        // settings screen returns.
        pendingType = type;
        pendingTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    /*
                     * Open the settings screen; the result arrives in onActivityResult().
                     */
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + "com.elravia.super_music_touer_el_jana"));
                    // Request code 50 routes the return to onActivityResult, which resumes the
                    // parked request only if writing settings is now allowed.
                    startActivityForResult(intent, 50);
                    break;

                case Dialog.BUTTON_NEGATIVE:
                    // Fall-through to default.
                default:
                    pendingType = -1;
                    pendingTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only code 50 is handled here; every code, 50 included, is also passed to the superclass
        // afterwards.
        switch (requestCode) {
        case 50:
            /*
             * A request to grant write system settings permission comes here.
             */
            if (canWriteSettings()) {
                // applySoundWithPermission then checks storage access, so a granted settings
                // permission can lead to a second prompt before the sound is set.
                if (pendingType != -1 && pendingTrack != -1) {
                    applySoundWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Publishes the current list through the manager's static slot, then starts the SAVE action
     * with the JSON file name; the outcome arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent("com.elravia.super_music_touer_el_jana.Audio592413.PlaylistManager.action.SAVE",
                                      null, this, Audio592413_PlaylistManager.class);
        svcIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME",
                           "Audio592413_playlist.json");

        Audio592413_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /** Starts the cache-sync task once the playlist and the cache service are both there. */
    private void startCacheSync() {
        if (cacheSyncTask == null && playlist != null && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Creates the adapter on the first call and rebinds it afterwards, restores the saved scroll
     * position, and starts a pending auto-play if the service is free.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        startCacheSync();

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new AudioListAdapter(this, this,
                                     this, playlist,
                                     R.layout.audio_list_row_audio592413));
        } else {
            AudioListAdapter adapter =
                (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        /*
         * Restore the list position.
         */
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The index comes from the activity's private preferences, which savePlaybackState
            // writes in onPause and before a manual refresh.
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped or paused on another list, so
                // reopening the screen never interrupts a track that is playing, or one paused on
                // this list.
                if (audioService.isStopped() || (audioService.isPaused() && isSamePlaylist == false)) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when playback was skipped, so the request is used at most once.
                autoPlayTrack = -1;
            } else if (pendingAutoRefresh) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isSamePlaylist == false)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending the method returns here, before pendingAutoRefresh is
                // touched.
                return;
            }
            pendingAutoRefresh = false;
        }
    }

    /**
     * Asks the manager to load the saved JSON file with the given age limit; the answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver turns into an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent svcIntent = new Intent("com.elravia.super_music_touer_el_jana.Audio592413.PlaylistManager.action.LOAD",
                                      null, this, Audio592413_PlaylistManager.class);
        svcIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME",
                           "Audio592413_playlist.json");
        svcIntent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svcIntent);
    }

    /**
     * startProgressWhenReady is a deferred request. It is cleared once the animation has actually started
     * on the menu item.
     */
    private void startRefreshAnimation() {
        /*
         * Without a menu item yet, remember to start once the menu is created.
         */
        if (refreshItem == null) {
            startProgressWhenReady = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * The deferred flag is cleared in both branches, so a stop that comes before the menu exists
     * also cancels a queued start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem == null) {
        } else {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onClick(final View view) {
        // Routes control-button clicks to service intents or to local playlist moves.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands this screen's list to the service first, so pressing play always
                // switches the service to this list at its current index, or index 0 when there is
                // no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent svcIntent = new Intent(audioService.getPlayAction(),
                                                  null, this, audioService.getClass());
                    svcIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.TRACK_INDEX",
                                       playlist != null ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(),
                                                  null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(),
                                                  null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only when it plays this list; otherwise
                // they just move the local current index and redraw the rows, without starting
                // playback.
                if (isServicePlayingPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getPreviousAction(),
                                                  null, this, audioService.getClass());
                    startService(svcIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(),
                                                  null, this, audioService.getClass());
                    startService(svcIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two orders; any stored order other than SEQUENTIAL counts as
                // shuffle on.
                if (getShuffleMode() == PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(PlaylistOrder.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistOrder.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the stored mode on
                // every press.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The caller's flag is ANDed with
     * isServicePlayingPlaylist, so a service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * The test that decides whether service events concern this screen; false while the service is
     * unbound or the playlist is not yet loaded.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null uri counts as not different, so it never starts a live-stream fetch.
     */
    private boolean isDifferentFromLastBad(final String uri) {
        if (uri == null) {
            return false;
        }
        if (uri.equals(lastBadUri)) {
            return false;
        }
        return true;
    }

    /*
     * Receives the live stream information.
     */
    final class FetchListener {
        AudioItem metaItem;
        Audio592413 owner;

        FetchListener(Audio592413 ownerInstance, AudioItem item) {
            owner = ownerInstance;
            metaItem = item;
        }

        /**
         * Forwards a live-stream fetch result to showTrackInfo for the item this listener was
         * created with.
         */
        public void onFetched(final FetchResult result) {
            owner.showTrackInfo(metaItem, result);
        }
    }

    /*
     * Receives the tags of a track file.
     */
    final class TrackMetadataListener {
        AudioItem metaItem;
        Audio592413 owner;

        TrackMetadataListener(Audio592413 ownerInstance, AudioItem item) {
            owner = ownerInstance;
            metaItem = item;
        }

        /**
         * Clears the task fields at once and posts the dialog work to handler so it runs on the
         * main thread; an empty or null tag title falls back to the playlist title.
         */
        public void onMetadataLoaded(final String title, final String artist,
                                     final String album, final String year) {
            owner.trackInfoTask = null;
            owner.pendingTrackItem = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    owner.removeDialog(3);
                    owner.trackInfoTitle = title != null && title.length() > 0 ? title : metaItem.title;
                    owner.trackInfoArtist = artist;
                    owner.trackInfoAlbum = album;
                    owner.trackInfoYear = year;
                    // A file has no stream statistics, so this field is emptied and dialog 2 hides
                    // its section.
                    owner.trackInfoShoutcast = "";
                    owner.trackInfoDescription = metaItem.description;
                    owner.trackInfoScrollY = 0;
                    owner.showingTrackInfo = true;
                    owner.showDialog(2);
                }
            });
        }
    }

    /**
     * Closes the progress dialog when there is no pending track to describe.
     */
    final class NoTrackRunnable implements Runnable {
        Audio592413 owner;

        NoTrackRunnable(Audio592413 ownerInstance) {
            owner = ownerInstance;
        }

        @Override
        public void run() {
            owner.removeDialog(3);
        }
    }

    /**
     * Shows the info dialog with only the playlist's own fields, used after a failed lookup.
     */
    final class FailedTrackRunnable implements Runnable {
        AudioItem metaItem;
        Audio592413 owner;

        FailedTrackRunnable(Audio592413 ownerInstance, AudioItem item) {
            owner = ownerInstance;
            metaItem = item;
        }

        @Override
        public void run() {
            owner.showTrackInfo(metaItem, FetchResult.empty());
        }
    }

    /**
     * Reuses one Toast so rapid mode changes replace the message instead of queueing several; a
     * null or empty message shows nothing.
     */
    private void showToast(final String message) {
        if (message == null || message.length() == 0) {
        } else {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void showTrackInfo(final AudioItem item, final FetchResult result) {
        // The task fields are cleared right away, while the dialog change is posted to the main
        // thread, so this method can be called from a worker thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);
                clearTrackInfoState(Audio592413.this);

                String description;

                // FetchResult.empty() is compared by identity, so only that shared instance or
                // null counts as no stream data.
                if (result == null || result == FetchResult.empty()) {
                    trackInfoTitle = item.title;
                    description = "";
                } else {
                    String lineBreak = System.getProperty("line.separator");
                    String title = result.getSongTitle();
                    // A song title goes under the stream title after a blank line, e.g. 'Radio',
                    // two line breaks, then 'Song'.
                    if (title.length() > 0) {
                        trackInfoTitle = item.title + lineBreak +
                                            lineBreak + result.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Builds five lines: online or offline by streamStatus being non-zero, current
                    // and unique listeners, peak listeners, maximum listeners, and bitrate, each
                    // from its format string.
                    description = getString(result.streamStatus != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) + lineBreak +
                                     getString(R.string.metadata_current_listeners,
                                               Integer.valueOf(result.currentListeners),
                                               Integer.valueOf(result.uniqueListeners)) + lineBreak +
                                     getString(R.string.metadata_peak_listeners,
                                               Integer.valueOf(result.peakListeners)) + lineBreak +
                                     getString(R.string.metadata_max_listeners,
                                               Integer.valueOf(result.maxListeners)) + lineBreak +
                                     getString(R.string.metadata_bitrate,
                                               Integer.valueOf(result.bitrate));
                }
                trackInfoShoutcast = description;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isDifferentFromLastBad(item.uri);
            }
        });
    }

    /**
     * Clears the track-info picture: the running picture task is cancelled, and the image in the
     * info view is emptied and hidden.
     */
    static void clearTrackInfoState(final Audio592413 owner) {
        if (owner.trackInfoBitmapTask != null) {
            owner.trackInfoBitmapTask.cancel(true);
            owner.trackInfoBitmapTask = null;
        }
        owner.trackInfoBitmap = null;
        if (owner.trackInfoView != null) {
            ImageView imageView = (ImageView)owner.trackInfoView.findViewById(R.id.track_info_image);
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the pending item, clearing it and the lookup task as showTrackInfo() does, and starts
     * loading its embedded picture. A live stream has none.
     */
    static void loadTrackInfoPicture(final Audio592413 owner) {
        AudioItem item = owner.pendingTrackItem;
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        if (item == null || item.type.isLiveStream()) {
            return;
        }
        TrackInfoBitmapTask task = new TrackInfoBitmapTask(owner, item, owner.playlist != null ? owner.playlist.folder : null);
        owner.trackInfoBitmapTask = task;
        task.execute();
    }

    /**
     * Shows the loaded picture in the info view, or empties and hides the image when there is none.
     */
    static void prepareTrackInfo(final Audio592413 owner) {
        if (owner.trackInfoView != null) {
            AspectRatioImageView imageView =
                    (AspectRatioImageView)owner.trackInfoView.findViewById(R.id.track_info_image);
            if (owner.trackInfoBitmap != null) {
                imageView.setImageBitmap(owner.trackInfoBitmap);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setImageDrawable(null);
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads a track's embedded picture off the main thread. The result is null when the track has
     * no picture or cannot be read. Only the owner's current picture task delivers its result.
     */
    static final class TrackInfoBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        final Audio592413 owner;
        final AudioItem item;
        final String folder;

        TrackInfoBitmapTask(final Audio592413 owner, final AudioItem item, final String folder) {
            this.owner = owner;
            this.item = item;
            this.folder = folder;
        }

        @Override
        protected final Bitmap doInBackground(final Void... params) {
            // Runs on the worker thread; the folder was captured at construction, so a later
            // playlist swap does not change the path being read.
            return MetadataLoadTask.readPicture(owner, folder, item);
        }

        @Override
        protected final void onPostExecute(final Bitmap result) {
            if (owner.trackInfoBitmapTask == this) {
                owner.trackInfoBitmap = result;
                prepareTrackInfo(owner);
            }
        }
    }

    /**
     * Key in the activity's private preferences for the first fully visible row.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * A missing fully visible row (NO_POSITION, e.g. an empty list) is stored as 0. Player state
     * and current index are written only when there is a playlist, and commit writes synchronously
     * before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                         playlist.playerState.name());
                        editor.putInt("currentTrack",
                                      playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored preference wins. The playlist, the service and OFF are used only when the
     * preferences are unavailable. A stored name must match a RepeatMode constant.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        RepeatMode repeatMode = null;

        if (preferences != null) {
            String mode = preferences.getString("REPEAT_MODE",
                                                RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a constant name; a
            // missing key falls back to OFF.
            repeatMode = RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode under the key PLAYLIST_MODE: the stored value wins and
     * SEQUENTIAL is the default for a missing key; the playlist, the service and SEQUENTIAL are
     * used only without preferences.
     */
    private PlaylistOrder getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        PlaylistOrder playlistMode = null;

        if (preferences != null) {
            String mode = preferences.getString("PLAYLIST_MODE",
                                                PlaylistOrder.SEQUENTIAL.name());
            playlistMode = PlaylistOrder.valueOf(mode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.order;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistOrder();
            } else {
                playlistMode = PlaylistOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * SHUFFLE only retints the current image with activeColor; the other cases also reset the
     * drawable and use inactiveColor.
     */
    private void updateShuffleIcon(final PlaylistOrder playlistMode) {
        ImageButton shuffleView = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (shuffleView == null) {
        } else {
            switch (playlistMode) {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleView.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS share the plain drawable and
     * differ only by tint.
     */
    private void updateRepeatIcon(final RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatView == null) {
        } else {
            switch (repeatMode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatView.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * A named preferences file for repeat and shuffle modes, separate from the getPreferences file
     * that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elravia.super_music_touer_el_jana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the order on both lists. The local list is reshuffled when shuffle is chosen; the
     * service's list is reshuffled unless hasSameOrder reports it already matches the local list.
     */
    private void setShuffleMode(PlaylistOrder newMode, String message) {
        if (playlist != null) {
            playlist.order = newMode;
            if (newMode == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            // This local variable shadows the field, so this.playlist below refers to the screen's
            // list.
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.order = newMode;
                if (newMode == PlaylistOrder.SHUFFLE) {
                    if (this.playlist == null ||
                        playlist.hasSameOrder(this.playlist) == false) {
                        playlist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(newMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                                 newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the local list, stores it under REPEAT_MODE and shows the
     * message, if any, as a toast.
     */
    private void setRepeatMode(RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                                 newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean canWriteSettings() {
        /*
         * Since API level 23 (Marshmallow) writing system settings needs the user's approval.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // canWrite reports whether the user has allowed this app to change system settings.
        return Settings.System.canWrite(this);
    }

    /**
     * A null TelephonyManager counts as a phone, so only an explicit PHONE_TYPE_NONE hides and
     * refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? true :
            (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public final void onTrackClicked(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local index, resolves the item through the adapter and, when both the item and the
     * service exist, hands the list to the service with a PLAY intent for that index. Without a
     * service nothing plays, although the local index has already moved.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter =
                (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter == null ? null :
                         (AudioItem)adapter.getItem(position);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);

            Intent svcIntent = new Intent(audioService.getPlayAction(),
                                          null, this, audioService.getClass());
            svcIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.TRACK_INDEX", position);
            startService(svcIntent);
            // The cached title view is dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // If not bound, the play intent is also used to bind, and the method returns before
            // updateControls; onServiceConnected refreshes the controls instead.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        // Group ids tell onContextItemSelected which option was picked and item ids carry the
        // track index. The track-info entry (group 6) appears only for a real item; the other
        // entries appear whenever their flags allow.
        if (playlist != null &&
            playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            /*
             * Groups 1 to 3 set sounds, which needs storage access
             * and write settings permission.
             */
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id holds the track index; -1 marks an item not added by this screen and goes to
        // the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            /*
             * Track info.
             */
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    pendingTrackItem = trackItem;
                    // showDialog(3) opens the progress dialog, and onPrepareDialog starts the
                    // lookup for pendingTrackItem.
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
        // The three sound groups check write-settings access first: with it the storage check
        // follows at once, without it the request is parked behind the settings prompt.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    applySoundWithPermission(1, position);
                } else {
                    requestSettingsPermission(1, position);
                }
                return true;
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    applySoundWithPermission(2, position);
                } else {
                    requestSettingsPermission(2, position);
                }
                return true;
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    applySoundWithPermission(3, position);
                } else {
                    requestSettingsPermission(3, position);
                }
                return true;
            }
            break;

        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;

                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // An empty share text, from an item with neither title nor uri, is
                        // replaced by the listening_to text with the app name.
                        String shareText = buildShareText(currentItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                                  AppNames.getName(this, appLabelResId));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    }
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;

        case 11:
            /*
             * Download the track and play it when cached.
             */
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null &&
                    trackItem.isRemote() &&
                    trackItem.type.isLiveStream() == false) {
                    // Each PendingIntent gets a fresh request code, so a later download does not
                    // match this one and reuse its old extras.
                    int requestId = IdGenerator.nextId();
                    Playlist list = playlist;
                    String title = trackItem.title;
                    Intent playIntent = new Intent("com.elravia.super_music_touer_el_jana.audio.action.PLAY",
                                                   null, this, AudioService.class);
                    playIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYER_TYPE", 0);
                    if (list != null) {
                        playIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYLIST_ID", list.id);
                    }
                    playIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio592413_PlaylistManager.getPrefix());
                    if (title != null && title.isEmpty() == false) {
                        playIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.TITLE", title);
                    }

                    // The play intent also carries a PendingIntent for the manager's load intent
                    // on this playlist's JSON file.
                    Intent managerIntent = Audio592413_PlaylistManager.createLoadIntent(this,
                                            "Audio592413_playlist.json");
                    playIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), managerIntent, 0));
                    PendingIntent pendingService = PendingIntent.getService(this,
                                                        requestId, playIntent, 0);

                    if (pendingService != null) {
                        // With the cache service bound the download is queued directly; otherwise
                        // a DOWNLOAD intent starts the service with the same uri, autoplay flag
                        // and play intent.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(trackItem.uri, false, true,
                                                         pendingService);
                        } else {
                            Intent svcIntent = new Intent("com.elravia.super_music_touer_el_jana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            svcIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.FROM_URI",
                                               trackItem.uri);
                            svcIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.AUTOPLAY", true);
                            svcIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.AUTOPLAY_INTENT",
                                               pendingService);
                            startService(svcIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                   Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;

        case 12:
            /*
             * Download the track without playing it.
             */
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null &&
                    trackItem.isRemote() &&
                    trackItem.type.isLiveStream() == false) {
                    if (cacheService != null) {
                        cacheService.downloadFile(trackItem.uri);
                        return true;
                    }
                    Intent svcIntent = new Intent("com.elravia.super_music_touer_el_jana.AudioCache.action.DOWNLOAD",
                                                  null, getApplicationContext(),
                                                  AudioCacheService.class);
                    svcIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.FROM_URI", trackItem.uri);
                    svcIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.AUTOPLAY", false);
                    startService(svcIntent);
                    return true;
                }
            }
            break;

        case 13:
            // Cancelling needs the bound cache service; without it the case breaks and still
            // reports the item as handled.
            if (playlist != null && cacheService != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    cacheService.cancelDownload(trackItem.uri);
                    return true;
                }
            }
            break;

        case 14:
        case 15:
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        // Pause and stop act only when the service plays this list and the chosen row is its
        // current track.
        case 16:
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position)) {
                audioService.resumePosition = 0;
                audioService.setResumePlayback(false);
                Intent svcIntent = new Intent(audioService.getPauseAction(),
                                              null, this, audioService.getClass());
                startService(svcIntent);
                return true;
            }
            break;

        case 17:
            if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position)) {
                audioService.resumePosition = 0;
                audioService.setResumePlayback(false);
                Intent svcIntent = new Intent(audioService.getStopAction(),
                                              null, this, audioService.getClass());
                startService(svcIntent);
                return true;
            }
            break;

        // Rewinds the playing track in the service and in its stored progress; for any other row
        // only the cache's stored progress is reset. The list redraws when either happened.
        case 18:
            /*
             * Rewind the track to its start.
             */
            if (audioService != null && playlist != null) {
                boolean reset = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                    }
                    reset = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(position), 0);
                    reset = true;
                }
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        case 19:
            /*
             * Remove the track from the cache.
             */
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    // Deletion goes through the bound service when there is one; otherwise a
                    // DELETE intent starts it.
                    if (cacheService != null) {
                        cacheService.deleteFile(trackItem.uri);
                        return true;
                    }
                    Intent svcIntent = new Intent("com.elravia.super_music_touer_el_jana.AudioCache.action.DELETE",
                                                  null, getApplicationContext(),
                                                  AudioCacheService.class);
                    svcIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.FROM_URI", trackItem.uri);
                    startService(svcIntent);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Cases that break end here, so an option that could not act is still reported as handled;
        // only -1 and unknown groups reach the superclass.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592413_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio592413.activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels the lookup and drops the service reference; unbinding already happened in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        // -1 means no swatch colour: the controls keep their background, but the tints are still
        // recomputed from the theme.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controlsLayout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * activeColor comes from the swatch text colour or, for -1, from the toolbar theme's text
     * colour, and inactiveColor is a secondary shade of it. Play, pause, prev, next and the texts
     * use activeColor, while shuffle and repeat start inactive until updateModeIcons sets them.
     */
    private void applyToolbarTheme(final int textColor) {
        /*
         * Default to the toolbar theme's text color if there is no color.
         */
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = textColor;
        }

        // inactiveColor stays equal to activeColor when the theme has no toolbar_theme attribute.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                                                             activeColor);
        }

        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Inflates the player controls, wires the listeners, restores saved track-info and status
        // state, then either asks the manager for the playlist or builds it from resources.
        super.onCreate(savedInstanceState);

        localBroadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio592413_activity_title);

        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking the
            // stub's id.
            playerStub.setInflatedId(ViewStub.NO_ID);
            View playerControls = playerStub.inflate();
            if (playerControls == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton controlButton = (ImageButton)findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = (ImageButton)findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppNames.getNameIndex(this);
        }

        boolean trackInfoPending;
        // Restores track-info state; a saved pendingTrackItem means a fetch was running, so it
        // counts like a shown dialog when choosing the reload age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing AutoPlayTrack extra gives -1, meaning no automatic start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoRefresh = false;
        // If another instance is already loading or expanding, this one only waits for its
        // broadcasts, showing the spinner while an expansion runs.
        if (Audio592413_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                                  R.array.Audio592413_track_types,
                                  R.array.Audio592413_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                /*
                 * Reload after one day, or immediately if track info was shown.
                 */
                loadPlaylist(!showingTrackInfo && !trackInfoPending ?
                             86400000L : 0L);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);

                builder.name = "Audio592413/playlist_1031984_879380_592413";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this,
                          R.array.Audio592413_track_files,
                          R.array.Audio592413_track_titles,
                          R.array.Audio592413_track_descriptions,
                          R.array.Audio592413_track_types);
                loadedBuilder.updateMode = PlaylistUpdateMode.AUTOMATIC;
                loadedBuilder.order = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; after recreation the saved values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                      R.array.Audio592413_track_types,
                                      R.array.Audio592413_track_files);
            }

            if (Audio592413_PlaylistManager.isExpanding(this)) {
                /*
                 * Another instance is expanding; show the progress.
                 */
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 shows track info and dialog 3 is the cancelable progress shown while it is
        // fetched; other ids go to the superclass.
        Dialog dialog;

        switch (id) {
        case 2:
            // trackInfoView is kept so onPrepareDialog and the picture helpers can reach its
            // children.
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                        int which) {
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
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    /*
                     * The user wishes to abort fetching the track info.
                     */
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs on every showDialog: for 2 it fills each section and hides the empty ones, for 3 it
        // starts the lookup that fits the pending track.
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            if (showingTrackInfo == false ||
                trackInfoView == null) {
            } else {
                TextView title = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A null or empty title shows the track_has_no_title text.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                  trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                View infoLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text of each section are shown or hidden together,
                // depending on whether the field is non-empty.
                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.album_heading);
                infoLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.year_heading);
                infoLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                    trackInfoYear.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.description_heading);
                infoLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting lets the layout settle first, so the saved scroll offset
                            // applies to the measured text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    /*
                                     * Restore the saved scroll position.
                                     */
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
            /*
             * Start loading the track information while the progress dialog shows.
             */
            AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                // Live streams are fetched by Fetcher unless their uri matches lastBadUri; files
                // use an AssetLoadTask for bundled assets or a RemoteInfoTask otherwise, both
                // reporting to one TrackInfoCallback.
                if (trackItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        Fetcher fetcher = new Fetcher(new Audio592413_FetchCallback(this, trackItem));
                        trackInfoTask = fetcher;
                        fetcher.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, FetchResult.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoCallback listener = new Audio592413_TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(listener);
                        trackInfoTask = task;
                        /*
                         * Asset files are stored below the playlist folder, if any.
                         */
                        try {
                            String fileName = trackItem.uri;
                            String folder = playlist.folder;
                            // e.g. folder 'music' and file 'a.mp3' give 'music/a.mp3'; a null or
                            // empty folder leaves the file name alone.
                            String path = folder != null && !"".equals(folder) ?
                                          folder + "/" + fileName : fileName;
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(path);

                            task.execute(fileDescriptor);
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            // When the asset cannot be opened, the task fields are cleared and the
                            // dialog is shown with the playlist data only.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio592413_ShowTrackInfo(this, trackItem));
                            }
                            break;
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                // Without a pending item, e.g. after it was cleared, the progress dialog is simply
                // closed.
                if (handler != null) {
                    handler.post(new Audio592413_ShowTrackInfoError(this));
                }
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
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

        // The refresh item exists only when a refresh action is wanted; a spinner that was
        // requested before the menu existed starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            /*
             * Start the animation that was requested before the menu existed.
             */
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding so refreshList can restore it when the
            // new list arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.share:
            String shareText = "";
            // With a prepared service the text describes what the service reports, plus the uri of
            // a remote item, whichever list it plays; otherwise the playlist's current item is
            // described.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                    !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildShareText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                                      AppNames.getName(this, appLabelResId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(PlaylistOrder.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if (handled == false) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu is about to
        // show.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlaylistOrder order = getShuffleMode();
                int shuffleItemId;

                if (order == PlaylistOrder.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(shuffleItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;

                switch (repeatMode) {
                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;
                case OFF:
                    // Fall-through to default.
                default:
                    repeatItemId = R.id.repeat_mode_off;
                    break;
                }
                item = subMenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and player state on every pause, so refreshList can restore them
        // on the next build.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu groups passed by applySoundWithPermission; a denial
        // just drops the parked request, which is cleared in every case.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        // For expandable lists, an EXPANDED status runs the expansion again and a SAVED status
        // reloads the saved copy with a one-day age limit.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio592413_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live dialog only while it shows; otherwise it is not
        // written and restores as 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the three receivers; each receiver field is null again
        // after onStop, so every start registers it once.
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        if (serviceBound == false &&
            serviceBinding == false) {
            serviceBinding = true;
            Intent svcIntent = new Intent("com.elravia.super_music_touer_el_jana.audio.action.START",
                                          null, this, AudioService.class);
            svcIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it each time.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.super_music_touer_el_jana.broadcast.STATE_CHANGED");
            filter.addAction("com.elravia.super_music_touer_el_jana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elravia.super_music_touer_el_jana.broadcast.POSITION_CHANGED");
            filter.addAction("com.elravia.super_music_touer_el_jana.broadcast.TRACK_CHANGED");
            filter.addAction("com.elravia.super_music_touer_el_jana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcasts.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.super_music_touer_el_jana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elravia.super_music_touer_el_jana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.super_music_touer_el_jana.Audio592413.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elravia.super_music_touer_el_jana.Audio592413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.super_music_touer_el_jana.Audio592413.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elravia.super_music_touer_el_jana.Audio592413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.super_music_touer_el_jana.Audio592413.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: saves an expandable list unless the manager is already saving or
        // expanding, cancels the sync so the next start runs a fresh one, unbinds and unregisters.
        super.onStop();

        /*
         * Save the playlist unless another instance is saving or expanding it.
         */
        if (playlistExpandable && Audio592413_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        resetTimeBlink();

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so updateControls and setTrackTitle look them up again on the
        // next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Finds the seek bar again on every call. With no service or another list playing, everything
     * resets to the no-track state; otherwise the bar gets the duration as maximum, the current
     * position, and a one-second progress poll while playing.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null ||
                isServicePlayingPlaylist() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached yet or
                    // the title still reads no_track, so a title set by a broadcast, such as an
                    // error, is kept.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. User drags seek the service only while it
                // plays this list, but the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress,
                                                        final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Zeroes the bar and the label without touching the maximum or the total time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Both icons follow the stored modes, not the modes held by the lists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The name is resolved by the cache service's getLocalPath before the disk is checked; a null
     * or empty name, or no service, counts as absent.
     */
    private boolean cachedFileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
               new File(cacheService.getLocalPath(fileName)).exists();
    }

    /*
     * Hands a newly loaded playlist to the service, keeping the position
     * of the playing track when the service plays a matching list.
     */
    private void adoptPlaylist(final Playlist newPlaylist) {
        // Only acts when the service is available; the new list is handed over at the end unless
        // the service plays a different list.
        if (audioService != null && newPlaylist != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.getDefaultFilename();
                // From the receiver, playlist already is newPlaylist, so this compares the
                // service's list with the new one: a different list returns early and stays in the
                // service, and a matching one has its index realigned.
                if (oldList.isIdentical(playlist) == false) {
                    if (oldList.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    int newPosition = oldList.getCurrentIndex();
                    // The service list's own index is trusted while it still points at the playing
                    // item; otherwise that item is searched in the new list first by item and then
                    // by uri, which finds it when a re-expanded list holds new objects for the
                    // same tracks.
                    if (newPosition == -1 ||
                        AudioItem.areSameTrack(oldList.getItem(newPosition), audioService.getCurrentItem()) == false) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            newPosition = newPlaylist.indexOf(playing);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }
                // The player state is copied whenever the service already had a list, including an
                // identical one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }
}
