/*
 * Activity that lists audio tracks, drives a bound AudioService for playback and an
 * AudioCacheService for downloads, and keeps its on-screen controls in step with local broadcasts
 * from those services. The playlist is either built straight from resource arrays in onCreate or
 * loaded and expanded by Audio592407_PlaylistManager, which answers through broadcasts handled by
 * PlaylistManagerReceiver. A new playlist is aligned with the service through syncServicePlaylist
 * and shown through AudioListAdapter. onStart binds both services and registers the three
 * receivers, and onStop saves the playlist, cancels the cache sync and undoes those bindings and
 * registrations, so the two methods must stay paired. Setting a track as ringtone, notification or
 * alarm sound first passes a write-settings check and then a storage-permission check, with the
 * sound type and track index held in pendingPermissionRequest and pendingTrackIndex until
 * SetRingtoneService is started.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Serves as its own click listener for the control buttons, and as the track-click and
 * context-menu listener handed to AudioListAdapter in refreshTrackList. Shuffle and repeat choices
 * live in the app preferences and are read back through getPlaylistOrderSetting and
 * getRepeatSetting whenever a playlist is built, a menu is prepared or the service connects.
 */
public class Audio592407 extends AndromoActivity
    implements
    View.OnClickListener,
    AudioListAdapter.OnTrackClickListener,
    AudioListAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * key and returns its answer unchanged.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /** The request code used for storage permission requests. */
    private static final int PERMISSION_STORAGE_SET_RINGTONE = 1;
    /**
     * These codes, together with the ringtone code, travel in pendingPermissionRequest and double
     * as the Android permission request code. Both requestStorageAndSetAs and
     * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types of
     * RingtoneManager.
     */
    private static final int PERMISSION_STORAGE_SET_NOTIFICATION = 2;
    private static final int PERMISSION_STORAGE_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to pick up a
     * set-as request that was waiting for that grant.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids for the managed dialogs. showDialog(DIALOG_METADATA_LOADING) opens a spinner, and
     * onPrepareDialog starts the matching metadata fetch. The fetch callbacks end in
     * showTrackInfo, which opens DIALOG_TRACK_INFO and fills it.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_METADATA_LOADING = 3;

    /**
     * Group ids used in the context menu. onCreateTrackContextMenu sets the list index as the item
     * id, so onContextItemSelected picks the action from the group id and reads the track index
     * back from the item id.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_QUEUE = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Assigned as builder.id both in onCreate and in expandPlaylist, so a playlist built straight
     * from resources and one expanded by the playlist manager carry the same id.
     */
    private static final String PLAYLIST_ID = "Audio592407/playlist_1031984_879380_592407";
    /**
     * The same file name is passed to the playlist manager for LOAD, EXPAND and SAVE, so all three
     * act on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio592407_playlist.json";
    /**
     * One day, 86,400,000 ms, sent as the max age with LOAD requests from onCreate and onRestart.
     * onCreate sends 0 instead while track info is showing or being restored.
     */
    private static final long DEFAULT_EXPAND_INTERVAL = DateUtils.DAY_IN_MILLIS;

    /**
     * Keys in getAppPreferences that hold the enum name of the playlist order and repeat mode.
     * getPlaylistOrderSetting and getRepeatSetting read them back with valueOf.
     */
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Set in playlistConnection.onServiceConnected and set to null in onDestroy. Most controls
     * check it for null and do nothing until the service connects.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected. playTrackAt binds again
     * when it is false.
     */
    private boolean serviceBound;

    /**
     * Set when cacheConnection connects. The download, delete and queue menu actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheSession;
    /**
     * Tracks the cache binding alone. onStop unbinds the cache connection whatever its value.
     */
    private boolean cacheBound;

    /**
     * Created and registered with the local broadcast manager in onStart, then unregistered and
     * set to null in onStop. The null checks in onStart stop a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Flipped by the blinker runnable on each tick, so the current-time text alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkOn = false;

    /**
     * Replaced when the playlist manager broadcasts PLAYLIST_LOADED or PLAYLIST_EXPANDED. On
     * connect it is swapped for the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle, kept across recreation. Several places compare it
     * with the no_track string to decide whether the title should be blanked.
     */
    private String statusText;

    /**
     * Vibrant colour from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarSwatch;

    /**
     * These views are found with findViewById on first use and cached. onStop sets seekBar and
     * trackTitleView back to null so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created while the activity is constructed, so it posts to the main thread. Task callbacks
     * use it to reach dialogs and views.
     */
    private final Handler mainHandler = new Handler();

    /**
     * -1 while no set-as request is waiting. Otherwise it holds one of the PERMISSION_STORAGE
     * codes until the request finishes or is dropped.
     */
    private int pendingPermissionRequest = -1;

    /**
     * List index of the track waiting for a set-as request, or -1 while none is waiting. It is
     * always set and cleared together with pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;

    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. When true, the playlist
     * comes from the playlist manager: it is loaded in onCreate, reloaded or expanded in
     * onRestart, and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshTrackList or onServiceConnected starts track 0 and then clears it. onCreate
     * starts it as false.
     */
    private boolean needsPlaylistRefresh;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is kept across recreation
     * through the saved state.
     */
    private boolean needRefreshAction;

    /** True if the current instance will be retained. */
    private boolean retainingInstance;

    /**
     * Index from AppNames.getNameIndex, passed to AppNames.getName to build the fallback share
     * text when a track gives nothing to describe.
     */
    int appLabelResId = -1;

    /**
     * Set up in onCreate. Several later methods call recyclerView.getAdapter() without a null
     * check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;

    /**
     * Used by savePlaybackPosition to read the first fully visible row, and by refreshTrackList to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track-info dialog is open. The dialog's OK and cancel listeners clear it, and
     * it is kept across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose metadata is being fetched, saved as a Parcelable so a fetch cut short by
     * recreation can be started again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. The loading dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo and loadTrackInfoBitmap set it back to null.
     */
    MetadataLoadTask metadataTask;
    /**
     * Declared volatile so a value written on one thread is seen on others. isNewBadHtml compares
     * against it, and it is carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadUri;
    /**
     * Dialog texts written by showTrackInfo and read by onPrepareDialog. They are saved and
     * restored so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it from the
     * live view, and onPrepareDialog reapplies it after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The inflated content of the track-info dialog. onPrepareDialog, onSaveInstanceState and the
     * image methods look up their child views in it.
     */
    private View trackInfoView;
    /**
     * Picture shown in the track-info dialog. TrackInfoBitmapTask sets it, and resetTrackInfoImage
     * clears it.
     */
    Bitmap trackInfoBitmap;
    AsyncTask trackInfoBitmapTask;

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set. While it is null,
     * showRefreshAction records progressWhenReady so the menu can show progress once it exists.
     */
    private MenuItem refreshMenuItem;

    /**
     * Track index from the "AutoPlayTrack" start extra, or -1. Whichever of refreshTrackList or
     * onServiceConnected handles it first resets it to -1.
     */
    private int autoPlayTrack = -1;

    private int displayRotation = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Set when showRefreshAction runs before the refresh item exists. onCreateOptionsMenu then
     * expands the item, and it is kept across recreation.
     */
    private boolean progressWhenReady;

    /**
     * A single Toast that showToast reuses, so a new message replaces the shown text instead of
     * queuing another toast.
     */
    private Toast toast = null;

    /**
     * Starting tint for the controls until applyThemeColors replaces it from the toolbar theme or
     * a palette swatch. toolbarIconColor is then derived from it.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;

    /**
     * Set when bindService is called for the audio service before the connection arrives. It keeps
     * onStart from binding a second time, and tells onStop that there is a binding to release.
     */
    private boolean serviceBindPending = false;

    /**
     * Switches for the set-as and share features. onCreateTrackContextMenu uses them to add
     * entries, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share item is shown in the toolbar with its icon. When false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareAsAction = true;

    /**
     * At most one sync runs per start: startCacheSync creates a task only while this is null, and
     * onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Second step of a set-as request, reached once writing system settings is allowed. Without
     * WRITE_EXTERNAL_STORAGE it either explains and then asks, or asks at once, and
     * onRequestPermissionsResult finishes the job. With the permission already granted it acts at
     * once. For example, requestCode 2 and index 5 with the permission granted call setAsTrack(5,
     * TYPE_NOTIFICATION), then reset both pending fields to -1.
     */
    private void requestStorageAndSetAs(int requestCode, int index)
    {
        // Stored before any dialog or permission request, because the permission result and the
        // settings result arrive later and read the track index from these fields.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale is due, the user sees the explanation first. Only the
            // OK button goes on to the system permission prompt.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still equals requestCode here
                                        // and is used as the request code.
                                        // onRequestPermissionsResult switches on that same value
                                        // to pick the sound type.
                                        ActivityCompat.requestPermissions(Audio592407.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    // Cancel or any other button drops the request, so a later
                                    // settings or permission result finds nothing waiting.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the dialog by back or outside touch drops the request
                                // in the same way as Cancel.
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // The request code matches the stored pendingPermissionRequest, so
                // onRequestPermissionsResult maps it to the same sound type and uses the stored
                // track index.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // An unknown code matches no case and nothing is set, but the pending fields are still
            // cleared below.
            switch(requestCode)
            {
                case PERMISSION_STORAGE_SET_RINGTONE:
                    setAsTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_STORAGE_SET_NOTIFICATION:
                    setAsTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_STORAGE_SET_ALARM:
                    setAsTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // With the permission already granted the work is done synchronously, so the waiting
            // state is cleared here instead of in onRequestPermissionsResult.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio592407_PlaylistManager to load the stored playlist file, passing the allowed age
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one makes PlaylistManagerReceiver expand the playlist from
     * resources.
     */
    private void loadPlaylistService(long maxAge)
    {
        Intent intent = new Intent("com.elravia.super_music_touer_el_jana.Audio592407.PlaylistManager.action.LOAD", null,
                this, Audio592407_PlaylistManager.class);
        intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onTrackClicked(int index)
    {
        // Negative indexes from the adapter are ignored.
        if(index < 0)
        {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int index)
    {
        // Adds entries to the long-press menu of one row. The item id of each entry is the row's
        // list index, so onContextItemSelected can tell which track was chosen. No entries are
        // added for an index the playlist rejects.
        AudioItem item;

        if(playlist != null && playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);

            if(item != null)
            {
                contextMenu.setHeaderTitle(item.title);

                // Track info is offered only when the playlist returns an item. Otherwise the
                // header falls back to a generic title.
                contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled)
            {
                // The ringtone entry is left out on devices whose TelephonyManager reports no
                // phone type; setAsTrack makes the same check again before acting.
                if (hasPhoneService())
                {
                    contextMenu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if(notificationEnabled)
            {
                contextMenu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled)
            {
                contextMenu.add(CONTEXT_MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled)
            {
                contextMenu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio592407_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Hands the activity_000_classes string array to the base class.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Returns exactly what the shared ActivityHelper reports for the "material" key.
        if(parentChecker.isParentReachable(this, "material"))
	    {
	        return true;
	    }
	    else
	    {
	        return false;
	    }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Runs when the user comes back from the system write-settings screen opened by
        // requestWriteSettingsAndSetAs. Other request codes go straight to the base class.
        if(requestCode == SETTINGS_REQUEST_CODE)
        {
            // The settings screen returns no useful result code, so the permission is checked
            // again here. If it is granted, the flow goes on to the storage step. If not, the
            // waiting request is dropped.
            if(canWriteSettings())
            {
                // Either field at -1 means the request was cancelled or already finished, so
                // nothing is resumed.
                if(pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    requestStorageAndSetAs(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tells the activity that the user has requested to go back.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Handles the control buttons. Play, pause and stop send intents to the bound service and
        // do nothing without one. Previous and next go to the service only when it is playing this
        // playlist; otherwise they move the local cursor and redraw the list. Shuffle toggles the
        // order and repeat steps through its modes, each storing the choice and showing a toast.
        int id;

        if(v != null)
        {
            id = v.getId();

            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // The service is given this screen's playlist before starting, so play from
                    // here always plays this list even if the service held another one.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.elravia.super_music_touer_el_jana.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Without the service on this playlist, only the highlighted track moves.
                    // Nothing starts playing until Play is pressed.
                    if(playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // SEQUENTIAL turns shuffle on, and any other stored order turns it off.
                if(getPlaylistOrderSetting() == Playlist.PlaylistOrder.SEQUENTIAL)
                {
                    setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode;

                repeatMode = getRepeatSetting();

                // Steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step stores the mode
                // and shows its toast.
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Runs the long-press action for one row. The group id picks the action and the item id is
        // the list index. An item id of -1 and unknown groups go to the base class. A known group
        // that breaks without doing its work still reaches the final return true, so the selection
        // counts as handled.
        int groupId;
        int id;
        int listIndex;
        AudioItem item = null;

        id = menuItem.getItemId();

        if(id != -1)
        {
            groupId = menuItem.getGroupId();

            switch(groupId)
            {
                case CONTEXT_MENU_GROUP_SHARE:
                    // Shares the text from describeTrack. When that text is empty, the
                    // listening_to string is used with the app name instead. Nothing is started
                    // when there is no playlist or no item.
                    if(shareEnabled)
                    {
                        Intent shareIntent = null;

                        listIndex = id;

                        if(playlist != null)
                        {
                            item = playlist.getItem(listIndex);

                            if(item != null)
                            {
                                String message;

                                message = describeTrack(item);

                                if(message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, AppNames.getName(this, appLabelResId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null)
                        {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    // Needs the write-settings permission first. If it is missing, the user is
                    // sent to the system screen, and onActivityResult resumes with the storage
                    // step. The selection is consumed in both cases.
                    if(ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetAs(PERMISSION_STORAGE_SET_RINGTONE, id);
                        } else
                        {
                            requestWriteSettingsAndSetAs(PERMISSION_STORAGE_SET_RINGTONE, id);
                        }

                        return true;
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_ALARM:
                    if(alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetAs(PERMISSION_STORAGE_SET_ALARM, id);
                        } else
                        {
                            requestWriteSettingsAndSetAs(PERMISSION_STORAGE_SET_ALARM, id);
                        }

                        return true;
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                    if(notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetAs(PERMISSION_STORAGE_SET_NOTIFICATION, id);
                        } else
                        {
                            requestWriteSettingsAndSetAs(PERMISSION_STORAGE_SET_NOTIFICATION, id);
                        }

                        return true;
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if(playlist != null)
                    {
                        listIndex = id;
                        item = playlist.getItem(listIndex);

                        if(item != null)
                        {
                            // Live streams and items that cannot be cached are skipped. A bound
                            // cache service downloads directly. Otherwise the request goes through
                            // a DOWNLOAD intent with AUTOPLAY false, so the file is only stored.
                            if(item.isCacheable() && (!item.type.isLiveStream()))
                            {
                                Intent cacheIntent;

                                if(cacheService != null)
                                {
                                    cacheService.downloadFile(item.uri);
                                }
                                else
                                {
                                    cacheIntent = new Intent("com.elravia.super_music_touer_el_jana.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.AUTOPLAY", false);

                                    startService(cacheIntent);
                                }

                                return true;
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if(playlist != null)
                    {
                        // Cancelling needs the bound cache service. Without it the case falls
                        // through to the final return true and nothing happens.
                        if(cacheService != null)
                        {
                            listIndex = id;
                            item = playlist.getItem(listIndex);

                            if(item != null)
                            {
                                cacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DELETE:
                    if(playlist != null)
                    {
                        listIndex = id;
                        item = playlist.getItem(listIndex);

                        if(item != null)
                        {
                            // Deleting works without a binding too: the service is started with a
                            // DELETE intent carrying the track uri.
                            if(cacheService != null)
                            {
                                cacheService.deleteFile(item.uri);
                            }
                            else
                            {
                                Intent cacheIntent;

                                cacheIntent = new Intent("com.elravia.super_music_touer_el_jana.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if(playlist != null)
                    {
                        listIndex = id;
                        item = playlist.getItem(listIndex);

                        // Only records the item and opens the loading dialog. onPrepareDialog then
                        // picks the fetch that suits the item type.
                        if(item != null)
                        {
                            item.type.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(DIALOG_METADATA_LOADING);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAY_NOW:
                case CONTEXT_MENU_GROUP_PLAY:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Downloads the track and plays it once the download finishes. A PendingIntent to
                // AudioService PLAY carries the track index, playlist id, manager prefix, an
                // optional title and a nested PendingIntent that reloads the playlist file. The
                // cache service fires it when done.
                case CONTEXT_MENU_GROUP_QUEUE:
                    if(playlist != null)
                    {
                        listIndex = id;
                        item = playlist.getItem(listIndex);

                        if(item != null)
                        {
                            if(item.isCacheable() && (!item.type.isLiveStream()))
                            {

                                // Android matches PendingIntents by request code and intent, not
                                // extras. Fresh ids from IdGenerator keep one queued track's
                                // extras from being replaced by another's.
                                int requestCode = IdGenerator.nextId();

                                Playlist playlistToAutoplay = playlist;
                                String title = item.title;

                                Intent autoPlayIntent = new Intent("com.elravia.super_music_touer_el_jana.audio.action.PLAY",
                                        null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.TRACK_INDEX", listIndex);
                                autoPlayIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYER_TYPE", 0);

                                if(playlistToAutoplay != null)
                                {
                                    autoPlayIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYLIST_ID",
                                            playlistToAutoplay.id);
                                }

                                autoPlayIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio592407_PlaylistManager.getActionPrefix());

                                if(title != null && !title.isEmpty())
                                {
                                    autoPlayIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio592407_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_FILENAME);

                                autoPlayIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                                PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode,
                                        autoPlayIntent, 0);

                                // A null PendingIntent is reported as failing to start the audio
                                // service, and the selection is still consumed.
                                if(autoplayPendingIntent != null)
                                {
                                    if(cacheService != null)
                                    {
                                        // With the cache service bound, the download and its
                                        // autoplay intent are queued directly. Otherwise the same
                                        // request goes through a DOWNLOAD intent with AUTOPLAY
                                        // true.
                                        cacheService.enqueueDownload(item.uri, false, true, autoplayPendingIntent);
                                    }
                                    else
                                    {
                                        Intent cacheIntent;

                                        cacheIntent = new Intent("com.elravia.super_music_touer_el_jana.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                        cacheIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.FROM_URI", item.uri);
                                        cacheIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.AUTOPLAY_INTENT",
                                                autoplayPendingIntent);

                                        startService(cacheIntent);
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    if(audioService != null && playlist != null)
                    {
                        // Pause, rewind and stop act on the service only when the chosen row is
                        // the current track of the playlist the service is playing. Resume
                        // playback is turned off first.
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(false);

                            Intent intent;
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);

                            return true;
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_REWIND:
                    if(audioService != null && playlist != null)
                    {
                        // Rewinding the current track seeks the player to 0 and resets its stored
                        // progress. Rewinding another track only resets its stored progress in the
                        // cache, which needs the bound cache service.
                        boolean wasModified = false;

                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(false);

                            audioService.seekTo(0);

                            if(cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }

                            wasModified = true;
                        }
                        else
                        {
                            if(cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                wasModified = true;
                            }
                        }

                        // The list is redrawn so the reset progress shows. Without an adapter the
                        // method still returns true through the final return.
                        if(wasModified == true)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if(audioService != null && playlist != null)
                    {
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(false);

                            Intent intent;

                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());

                            startService(intent);

                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Called when the activity is first created.
     * @param savedInstanceState The bundle containing the activity's previous state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set when the saved state shows that track info was open or being fetched. The playlist
        // is then loaded with max age 0 instead of one day.
        boolean restoringTrackInfo = false;
        
        // Called before any findViewById, because the views and recyclerView are used without a
        // layout null check from here on.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio592407_activity_title);

        // Inflates the music controls in place of the stub. NO_ID lets the inflated root keep
        // whatever id the music_controls layout gives it, which onToolbarSwatchReady looks up
        // later.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if(inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayPauseButtons toggles them often.
        // The other buttons are only wired to this click listener.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);

	    //use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    // -1 means no app label has been fetched yet.
	    if(appLabelResId == -1)
	    {
            appLabelResId = AppNames.getNameIndex(this);
	    }

        if(savedInstanceState != null)
        {
            // Restores the track-info state written by onSaveInstanceState. The keys must match
            // that method exactly.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a metadata fetch was cut short. Treating it like an open
            // dialog makes the playlist load with max age 0.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is shown at once from the saved text, before the service connects and
            // sends fresh text.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            // The playlist flags are restored here, and the load branch below may recompute them.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if(startIntent != null)
        {
            // A caller can ask for a track to start playing. It is played once both the playlist
            // and the service are ready.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            startIntent.getBooleanExtra("fromNotification", false);
        }
        
        needsPlaylistRefresh = false;

        // If the playlist manager is not already loading, an expandable playlist is requested
        // through the service, and a plain one is built from resources at once. If a load is under
        // way, its broadcast will deliver the playlist, so only the flags and the refresh progress
        // are set.
        if(!Audio592407_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio592407_track_types,
                    R.array.Audio592407_track_files);

            if(playlistExpandable == true)
	        {
                needRefreshAction = true;

                if(showingTrackInfo || restoringTrackInfo)
                {
                    loadPlaylistService(0L);
                }
                else
                {
                    loadPlaylistService(DEFAULT_EXPAND_INTERVAL);
                }
	        }
            else    // Otherwise build the playlist from the resource arrays.
	        {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // PLAYLIST_ID is the playlist id. matches() comparisons against the service's
                // playlist depend on it staying the same across rebuilds.
                builder.id = PLAYLIST_ID;

                // addTracks returns the builder that is used from here on. The update mode, stored
                // order, stored repeat mode and owner class are set on it before build.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio592407_track_files, R.array.Audio592407_track_titles,
                        R.array.Audio592407_track_descriptions, R.array.Audio592407_track_types);
                resourceBuilder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
                resourceBuilder.order = getPlaylistOrderSetting();
                resourceBuilder.repeatMode = getRepeatSetting();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                // Attaches the adapter, restores the scroll position and may start an autoplay
                // track.
                refreshTrackList();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                // Recomputed only on a fresh start. After recreation the saved flags are already
                // in place.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio592407_track_types,
                        R.array.Audio592407_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows refresh progress while an expansion started earlier is still running.
            // PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
            if(Audio592407_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is stored in displayRotation.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no palette swatch yet, so the colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds the two managed dialogs; other ids go to the base class. The track-info dialog
        // keeps its inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState. OK
        // and cancel on it both clear showingTrackInfo.
        Dialog dialog;

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                android.support.v7.app.AlertDialog.Builder builder;
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                return dialog;

            case DIALOG_METADATA_LOADING:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the spinner stops the fetch and forgets the item.
                        // removeDialog drops the managed dialog, so it is not restored with the
                        // activity. Nothing is done when no fetch is running.
                        if(metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_METADATA_LOADING);
                        }
                    }
                });

                return progressDialog;
        }

        dialog = super.onCreateDialog(id);
        return dialog;
    }

    /**
     * Allows the activity to initialize the contents of the options menu.
     * @param menu The options menu.
     * @return True if the activity creates the options menu successfully; otherwise false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the list menu, then shapes it: share is shown as a toolbar action or removed,
        // and refresh is kept only when needRefreshAction is set. A progress request made before
        // the menu existed is applied here.
        MenuInflater inflater;
        MenuItem shareItem;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareAsAction)
        {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
            // The found item is stored so showRefreshAction and hideRefreshAction can expand and
            // collapse its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Shows the banner again once the base class has finished its delayed ad load.
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The final call you receive before your activity is destroyed. This can happen either because the activity is finishing (someone called Activity.finish() on it) or because the
     * system is temporarily destroying this instance of the activity to save space. You can distinguish between these two scenarios with the Activity.isFinishing() method.
     */
    @Override
    protected void onDestroy()
    {
        // Stops any metadata fetch and drops the service reference. The service bindings were
        // already released in onStop.
        if(metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Called whenever an item in the options menu is selected.
     * @param menuItem The menu item that was selected.
     * @return True to consume the click here; false to allow normal menu processing to proceed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Handles the options menu. Refresh saves the list position and expands the playlist from
        // resources again. The repeat items store the mode without a toast. Share describes what
        // is playing. Stop sends the stop action to the service.
        boolean consumed = true;

        // consumed false sends the item on to the base class as well. Shuffle items are always
        // passed on after being handled here, and repeat items are passed on when there is no
        // playlist.
        switch(menuItem.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    consumed = false;
                }
                break;

            case R.id.share:
                String shareMessage;

                shareMessage = "";

                // With a prepared service, the share text is the now-playing text wrapped in
                // listening_to, followed by the uri for remote items. For example, "Song" with a
                // remote item gives the listening_to text for "Song", a space, then the uri.
                if(audioService != null && audioService.isPrepared())
                {
                    String trackTitle;

                    trackTitle = audioService.getNowPlayingText();

                    if(trackTitle != null && trackTitle.length() > 0)
                    {
                        // The no_track placeholder is never shared as if it were a title.
                        if(!trackTitle.equals(getString(R.string.no_track)))
                        {
                            shareMessage = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if(item != null)
                    {
                        if(item.isRemote())
                        {
                            if(shareMessage.length() > 0)
                            {
                                shareMessage = shareMessage + " ";
                            }

                            shareMessage = shareMessage + item.uri;
                        }
                    }
                }
                else
                {
                    // Without a prepared service, the playlist's current item is described
                    // instead, when the playlist has one.
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        shareMessage = describeTrack(playlist.getCurrentItem());
                    }
                }

                // If nothing could be described, the app name takes its place in the listening_to
                // text.
                if(shareMessage.length() == 0)
                {
                    shareMessage = getString(R.string.listening_to, AppNames.getName(this, appLabelResId));
                }

                Intent shareIntent;

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                consumed = false;
                break;
        }

        if(!consumed)
        {
            if(super.onOptionsItemSelected(menuItem))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Called when the activity loses focus.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list scroll position and player state on every pause, so refreshTrackList can
        // restore the position later.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * This allows a dialog to be configured before it is shown.
     * @param id The ID of the dialog.
     * @param dialog The dialog instance.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the track-info dialog each time it is shown. The title always shows, using
        // track_has_no_title when it is empty. Artist, album, year, stream details and description
        // each show their heading, divider and text only when non-empty, and are hidden otherwise.
        // The loading case starts the fetch that suits the pending item.
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // Skipped when the dialog is being restored without its data, or when the view was
                // never inflated.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View headerView;
                    View lineView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if(textView != null)
                    {
                        String text;

                        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            text = trackInfoTitle;
                        }
                        else
                        {
                            text = getString(R.string.track_has_no_title);
                        }

                        textView.setText(text);
                    }

                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if(textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if(textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if(textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if(textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if(textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if(textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if(textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if(textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if(textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted, so it runs after the new description text has
                            // been laid out; restoring it immediately would act on the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                            // Leaves the switch once the description is set. The break further
                            // down covers the case without a description.
                            break;
                        }
                    }
                    else
                    {
                        if(headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }

                        if(lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if(textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    break;
                }

            break;

            case DIALOG_METADATA_LOADING:
                AudioItem item;

                item = pendingTrackItem;

                if(item != null)
                {
                    // Live streams are fetched only when the uri differs from lastBadUri.
                    // Otherwise the dialog is shown at once with an empty result.
                    if(item.type.isLiveStream())
                    {
                        // A live stream is fetched with Fetcher, and Audio592407_FetchCallback
                        // receives the result. The fetch starts only when the uri differs from
                        // lastBadUri.
                        if(isNewBadHtml(item.uri))
                        {
                            final AudioItem metadataItem;

                            metadataItem =  item;
                            pendingTrackItem = metadataItem;
                            Fetcher.FetchCallback listener = new Audio592407_FetchCallback(this, item);
                            Fetcher task;

                            task = new Fetcher(listener);
                            metadataTask = task;
                            task.execute(new String[]{metadataItem.uri});
                        }
                        else
                        {
                            showTrackInfo(item, FetchResult.empty());
                        }
                    }
                    else
                    {
                        final AudioItem metadataItem = item;

                        pendingTrackItem = metadataItem;

                        TrackInfoCallback listener = new Audio592407_TrackInfoCallback(this, item);

                        // Packaged assets are read by AssetLoadTask from an asset file descriptor.
                        // Other items are read from their uri by RemoteInfoTask. Both report to
                        // Audio592407_TrackInfoCallback.
                        if(metadataItem.isAsset())
                        {
                            AssetLoadTask assetTask = new AssetLoadTask(listener);

                            metadataTask = assetTask;

                            try
                            {
                                String assetPath = metadataItem.uri;
                                String folder = playlist.folder;

                                // The asset path is prefixed with the playlist folder when there
                                // is one. For example, folder "music" and uri "a.mp3" give
                                // "music/a.mp3". playlist is read without a null check here.
                                if(folder != null && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();

                                // If the asset cannot be opened, the fetch state is cleared and
                                // Audio592407_ShowTrackInfo is posted for the item, so the user
                                // still gets a dialog.
                                metadataTask = null;
                                pendingTrackItem = null;
                                if(mainHandler != null)
                                {
                                    mainHandler.post(new Audio592407_ShowTrackInfo(this, metadataItem));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{metadataItem.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to fetch, so an error runnable is
                    // posted instead of leaving the spinner up.
                    if(mainHandler != null)
                    {
                        mainHandler.post(new Audio592407_ShowTrackInfoError(this));
                    }
                }

                break;
        }
    }

    /**
     * Prepares the activity's options menu for display.
     * @param menu The options menu as last shown or first initialized.
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat submenu entries that match the stored settings, so the
        // radio groups reflect the preferences each time the menu opens.
        MenuItem item;
        SubMenu submenu;

        Playlist.PlaylistOrder playlistOrder;

        item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            submenu = item.getSubMenu();
            if(submenu != null)
            {
                playlistOrder = getPlaylistOrderSetting();

                item = submenu.findItem((playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            int checkedId;

            submenu = item.getSubMenu();
            if(submenu != null)
            {
                Playlist.RepeatMode repeatMode;

                repeatMode = getRepeatSetting();
                // Starts from the off entry, so OFF and any other value leave repeat_mode_off
                // checked.
                checkedId = R.id.repeat_mode_off;

                switch(repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = submenu.findItem(checkedId);

                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the user has responded to a permission request.
     * @param requestCode The request code.
     * @param permissions The permissions requested.
     * @param grantResults The user's responses to the permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Finishes a storage-permission request started by requestStorageAndSetAs. When the first
        // result is granted, setAsTrack runs with the stored index and the type that matches the
        // code. A denial or an empty result array does nothing. Other codes go to the base class.
        switch(requestCode)
        {
            case PERMISSION_STORAGE_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_STORAGE_SET_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            case PERMISSION_STORAGE_SET_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared in every case, including denial and unknown codes, so a stale index cannot carry
        // over to the next request.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On returning to an expandable playlist, the ad is refreshed and the stored manager
        // status decides what happens. EXPANDED expands from resources again, SAVED reloads the
        // file with one-day max age, and other statuses do nothing.
        if(playlistExpandable == true)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio592407_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylistService(DEFAULT_EXPAND_INTERVAL);
            }
        }
    }

    /**
     * Called when the activity is being re-initialized from a previously saved state.
     * @param savedInstanceState The bundle containing the activity's previous state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity becomes interactive.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the system keeps a non-configuration instance across a configuration change.
        // onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Tells the activity to write information about its current state to the specified bundle.
     * @param outState The bundle to write the activity's state to.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes everything onCreate restores, under the same keys.
        super.onSaveInstanceState(outState);

        AudioItem item;

        item = pendingTrackItem;

        if(item != null)
        {
            outState.putParcelable("GettingTrackInfo", item);
        }

        outState.putString("LastBad7Html", lastBadUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity becomes visible to the user.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on each start so a changed preference takes effect on return to the screen.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Binds the audio service with a START intent unless a binding exists or is already
        // pending. The flag is set before binding so a quick second onStart cannot bind twice.
        if(!serviceBound && !serviceBindPending)
        {
            Intent intent;

            serviceBindPending = true;

            intent = new Intent("com.elravia.super_music_touer_el_jana.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYER_TYPE", 0);

            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if(audioReceiver == null)
        {
            IntentFilter filter;

            // Receives player state, now-playing text, position, track changes and errors from the
            // audio service.
            filter = new IntentFilter("com.elravia.super_music_touer_el_jana.broadcast.STATE_CHANGED");
            filter.addAction("com.elravia.super_music_touer_el_jana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elravia.super_music_touer_el_jana.broadcast.POSITION_CHANGED");
            filter.addAction("com.elravia.super_music_touer_el_jana.broadcast.TRACK_CHANGED");
            filter.addAction("com.elravia.super_music_touer_el_jana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter;

            // Receives the outcome of SetRingtoneService.
            filter = new IntentFilter("com.elravia.super_music_touer_el_jana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elravia.super_music_touer_el_jana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter;

            // Receives the results of the playlist manager's load, save and expand requests.
            filter = new IntentFilter(
                    "com.elravia.super_music_touer_el_jana.Audio592407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.elravia.super_music_touer_el_jana.Audio592407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.super_music_touer_el_jana.Audio592407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.elravia.super_music_touer_el_jana.Audio592407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.super_music_touer_el_jana.Audio592407.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Resets the controls now. Until the service connects they show the disabled, no_track
        // state.
        refreshPlaybackControls();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

	    // Saves an expandable playlist unless the manager is already saving one.
	    if(playlistExpandable == true)
        {
            if(!Audio592407_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        // The sync is cancelled and set to null so the next start can run a fresh one.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        stopBlinking();

        // Unbinds the audio service if it is bound or a bind is still pending, and clears both
        // flags so onStart binds again.
        if(serviceBound || serviceBindPending)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if(audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use, once the activity restarts.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears progressWhenReady.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor)
    {
        // -1 means the palette found no vibrant colour, so the controls keep their background. The
        // accent colour is still passed to applyThemeColors.
        if(vibrantColor != -1)
        {
            toolbarSwatch = vibrantColor;

            LinearLayout linearLayout;

            linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets the activity's content view to the specified resource.
     */
    @Override
    protected void setContentView()
    {
        // Supplies audio_main as the activity's layout.
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reacts to the audio service's broadcasts, but only while the service plays this
            // screen's playlist; anything else is dropped. STATE_CHANGED updates the buttons, seek
            // bar, title and blinking, then redraws the list. The other actions update the
            // position, title or error text.
            String action;
            String trackTitle;

            action = intent.getAction();

            if(!isPlayingThisPlaylist())
            {
                return;
            }

            if("com.elravia.super_music_touer_el_jana.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString;

                stateString = intent.getStringExtra("com.elravia.super_music_touer_el_jana.extra.STATE");
                intent.getIntExtra("com.elravia.super_music_touer_el_jana.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlayerState name, because Enum.valueOf throws for null
                // or unknown text.
                switch(AudioService.PlayerState.valueOf(stateString))
                {
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar may have been cleared in onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if(seekBar == null)
                        {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A title other than no_track is blanked when playback stops. The no_track
                        // text is left in place.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackControls();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused, the current time blinks through the blinker until stopBlinking
                    // runs.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.elravia.super_music_touer_el_jana.broadcast.POSITION_CHANGED".equals(action))
            {
                // The same integer sets the seek bar progress and, through TimeFormatter, the time
                // text. The update is skipped until the seek bar has been found.
                if(seekBar != null)
                {
                    int position;

                    position = intent.getIntExtra("com.elravia.super_music_touer_el_jana.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.elravia.super_music_touer_el_jana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                trackTitle = intent.getStringExtra("com.elravia.super_music_touer_el_jana.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the player is stopped, other text is blanked
                // unless the title already shows no_track.
                if(trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else if(audioService != null)
                {
                    if(audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            trackTitle = "";
                        }
                    }
                }

                setTrackTitle(trackTitle);
            }
            else if("com.elravia.super_music_touer_el_jana.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.elravia.super_music_touer_el_jana.broadcast.ERROR".equals(action))
            {
                String errorMessage;

                errorMessage = intent.getStringExtra("com.elravia.super_music_touer_el_jana.extra.ERROR_MESSAGE");

                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the playlist manager's results. The local variable shadows the field, so the
            // field is written through Audio592407.this. LOADED and EXPANDED install the manager's
            // playlist with the stored order and repeat mode. NOT_LOADED starts an expansion.
            // ERROR_EXPANDING hides the refresh progress.
            Playlist playlist;

            String action;
            String statusString;
            PlaylistStatus status;

            action = intent.getAction();

            if("com.elravia.super_music_touer_el_jana.Audio592407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playCurrent;
                Playlist.RepeatMode repeatMode;
                Playlist.PlaylistOrder playlistOrder;

                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one. The service is switched to the new playlist only when it had
                // none or was playing this one.
                playCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(Audio592407.this.playlist)));

                repeatMode = getRepeatSetting();
                playlistOrder = getPlaylistOrderSetting();

                playlist = Audio592407_PlaylistManager.getCurrentPlaylist();

                if(playlist != null)
                {
                    Audio592407.this.playlist = playlist;

                    Audio592407.this.playlist.repeatMode = repeatMode;
                    Audio592407.this.playlist.order = playlistOrder;

                    syncServicePlaylist(Audio592407.this.playlist);

                    // Shows the new playlist. The indicators follow the stored settings, and the
                    // loaded playlist is saved again.
                    refreshTrackList();

                    updateShuffleIndicator(getPlaylistOrderSetting());
                    updateRepeatIndicator(getRepeatSetting());
                    savePlaylist();

                    if(playCurrent == true)
                    {
                        audioService.setPlaylist(Audio592407.this.playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackControls();

                    // If the service is paused on this playlist, blinking starts again because the
                    // list has just been rebuilt.
                    if(audioService != null && isPlayingThisPlaylist())
                    {
                        if(audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if(blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if("com.elravia.super_music_touer_el_jana.Audio592407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No stored playlist could be loaded, so it is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if("com.elravia.super_music_touer_el_jana.Audio592407.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean playCurrent;
                Playlist.RepeatMode repeatMode;
                Playlist.PlaylistOrder playlistOrder;

                playCurrent = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(Audio592407.this.playlist)));

                repeatMode = getRepeatSetting();
                playlistOrder = getPlaylistOrderSetting();

                playlist = Audio592407_PlaylistManager.getCurrentPlaylist();

                if(playlist != null)
                {
                    Audio592407.this.playlist = playlist;

                    Audio592407.this.playlist.repeatMode = repeatMode;
                    Audio592407.this.playlist.order = playlistOrder;

                    syncServicePlaylist(Audio592407.this.playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getPlaylistOrderSetting());
                    updateRepeatIndicator(getRepeatSetting());

                    if(playCurrent == true)
                    {
                        audioService.setPlaylist(Audio592407.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Ends the refresh progress shown by expandPlaylist. The manager saves the result
                // itself, because expandPlaylist asks it to save after expanding.
                hideRefreshAction();
            }
            else if("com.elravia.super_music_touer_el_jana.Audio592407.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if("com.elravia.super_music_touer_el_jana.Audio592407.PlaylistManager.broadcast.ERROR".equals(action))
            {
                statusString = intent.getStringExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.STATUS");

                if(statusString != null)
                {
                    // The STATUS extra must be a PlaylistStatus name, because valueOf throws
                    // otherwise.
                    status = PlaylistStatus.valueOf(statusString);

                    switch(status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.elravia.super_music_touer_el_jana.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.elravia.super_music_touer_el_jana.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    final class CacheSyncTask extends AsyncTask
    {
        Audio592407 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Brings the cache records of the playlist's tracks in line with the disk and the
            // player. A saved item whose local file cannot be found stops being saved. A
            // downloaded, unsaved item becomes saved if its file exists, or goes back to NONE.
            // With the audio service bound, queued items start when the network is up, and playing
            // statuses follow the player. The loop stops early when cancelled, and the result says
            // whether anything changed.
            boolean changed = false;

            if(activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheAvailable = NetworkChecker.isCacheAvailable();
                boolean networkAvailable = NetworkChecker.isNetworkAvailable();

                if(activity.audioService != null)
                {
                    // playingThis decides whether the service's current item counts. When it does
                    // not, comparing against AudioItem.empty() makes isSameTrack treat no row as
                    // the current track.
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    if(playingThis)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    final int count = activity.playlist.size();

                    for(int i = 0; i < count && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameTrack(currentItem);

                            if(activity.cacheService.isItemTracked(uri))
                            {
                                CacheItem dbItem = activity.cacheService.getCacheItem(uri);

                                if(dbItem.saved == true)
                                {
                                    boolean fileExists = false;

                                    // Without cache storage, fileExists stays false, so a saved
                                    // item is marked unsaved even if its file is really there.
                                    if(cacheAvailable == true)
                                    {
                                        String localFile;

                                        localFile = dbItem.localPath;

                                        if(activity.cacheService != null && localFile != null &&
                                                localFile.length() > 0)
                                        {
                                            fileExists = new File(
                                                    activity.cacheService.getLocalPath(localFile)).exists();
                                        }
                                    }

                                    if(!fileExists)
                                    {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if(dbItem.status == CacheItem.Status.DOWNLOADED)
                                    {
                                        boolean fileExists = false;

                                        if(cacheAvailable == true)
                                        {
                                            String localFile;

                                            localFile = dbItem.localPath;

                                            if(activity.cacheService != null && localFile != null &&
                                                    localFile.length() > 0)
                                            {
                                                fileExists = new File(
                                                        activity.cacheService.getLocalPath(localFile)).exists();
                                            }
                                        }

                                        if(fileExists)
                                        {
                                            activity.cacheService.setSaved(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // Uses the status read before the updates above, so an item just
                                // set to NONE is still judged by its old status here.
                                CacheItem.Status status = dbItem.status;

                                // With a network connection, QUEUED items are started, except live
                                // streams and items that are not downloadable.
                                if(networkAvailable && status == CacheItem.Status.QUEUED)
                                {
                                    if(item.isCacheable() && (!item.type.isLiveStream()))
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if(status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING)
                                {
                                    // A PLAYING or STREAMING record that is not the current track
                                    // of this playlist is set to STOPPED.
                                    if(!playingThis || !isSameTrack)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track takes its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player changes
                            // nothing here.
                            if(playingThis && isSameTrack)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the saved and downloaded checks run. Queue
                    // and playing statuses are left as they are.
                    final int count = activity.playlist.size();

                    for(int i = 0; i < count && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null)
                        {
                            String uri = item.uri;

                            if(activity.cacheService.isItemTracked(uri))
                            {
                                CacheItem dbItem = activity.cacheService.getCacheItem(uri);

                                if(dbItem.saved == true)
                                {
                                    boolean fileExists = false;

                                    if(cacheAvailable == true)
                                    {
                                        String localFile;

                                        localFile = dbItem.localPath;

                                        if(activity.cacheService != null &&
                                                localFile != null && localFile.length() > 0)
                                        {
                                            fileExists = new File(activity.cacheService.getLocalPath(
                                                    localFile)).exists();
                                        }
                                    }

                                    if(!fileExists)
                                    {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if(dbItem.status == CacheItem.Status.DOWNLOADED)
                                    {
                                        boolean fileExists = false;

                                        if(cacheAvailable == true)
                                        {
                                            String localFile;

                                            localFile = dbItem.localPath;

                                            if(activity.cacheService != null && localFile != null &&
                                                    localFile.length() > 0)
                                            {
                                                fileExists = new File(activity.cacheService.getLocalPath(
                                                        localFile)).exists();
                                            }
                                        }

                                        if(fileExists)
                                        {
                                            activity.cacheService.setSaved(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task is untyped. onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object booleanChanged)
        {
            // Runs on the main thread. The list is redrawn only when the sync changed something
            // and was not cancelled.
            boolean changed;

            changed = ((Boolean) booleanChanged).booleanValue();

            if(!isCancelled() && changed == true)
            {
                if(activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter;

                    adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private class MetadataLoadTaskListener implements Fetcher.FetchCallback
    {
        /**
         * Fetch callback for one item that posts its results to the main thread. A path result
         * always removes the loading dialog. A playlist result goes straight to showTrackInfo.
         */
        AudioItem audioItem;

        MetadataLoadTaskListener(AudioItem audioItem)
        {
            super();

            this.audioItem = audioItem;
        }

        @Override
        public void onPathResult(final String path, int status)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // An empty info dialog is shown only for a path other than lastBadUri. The
                    // loading dialog is removed in either case.
                    if(isNewBadHtml(path))
                    {
                        showTrackInfo(audioItem, FetchResult.empty());
                    }

                    removeDialog(DIALOG_METADATA_LOADING);
                }
            });
        }

        @Override
        public void onPlaylistResult(final FetchResult result)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    showTrackInfo(audioItem, result);
                }
            });
        }
    }

    private static String getEventName()
    {
        // Lowercases "Audio" and appends "_event", so the result is "audio_event".
        String name = "Audio";

        name = name.toLowerCase();
        name += "_event";

        return name;
    }

    /**
     * Builds the share text. For example, title "Song", artist "Band" and album "Live" give "Song
     * (Band, Live)", followed by " " and the uri if the item has a link. The whole text is then
     * wrapped in the listening_to string. Without a title, the uri alone is used, or an empty text,
     * not wrapped, if there is no uri.
     */
    private String describeTrack(AudioItem item)
    {
        String message = "";

        if(item != null)
        {
            String title;
            String artist;
            String album;
            String year;
            boolean haveArtist;
            boolean haveAlbum;
            boolean haveYear;

            String uri;
            title = item.title;

            if(title == null)
            {
                title = "";
            }

            if(title.length() > 0)
            {
                message = title;

                artist = item.artist;
                album = item.album;
                year = item.year;

                haveArtist = (artist != null && artist.length() > 0);
                haveAlbum = (album != null && album.length() > 0);
                haveYear = (year != null && year.length() > 0);

                // With only some details, just those appear. For example, title "Song" with only
                // year "1999" gives "Song (1999)", and artist "Band" with year but no album gives
                // "Song (Band, 1999)".
                if(haveArtist || haveAlbum || haveYear)
                {
                    message = title + " (";

                    if(haveArtist)
                    {
                        message = message + artist;

                        if(haveAlbum == true)
                        {
                            message = message + ", " + album;
                        }

                        if(haveYear == true)
                        {
                            message = message + ", " + year;
                        }
                    }
                    else if(haveAlbum)
                    {
                        message = message + album;

                        if(haveYear == true)
                        {
                            message = message + ", " + year;
                        }
                    }
                    else if(haveYear)
                    {
                        message = message + year;
                    }

                    message = message + ")";
                }

                if(item.isRemote() == true)
                {
                    uri = item.uri;

                    if(message.length() > 0)
                    {
                        message = message + " ";
                    }

                    message = message + uri;
                }
            }
            else
            {
                uri = item.uri;

                // An empty message is left unwrapped, so callers can spot it and use their own
                // fallback text.
                if(uri != null && uri.length() > 0)
                {
                    message = item.uri;
                }
            }
        }

        if(message.length() > 0)
        {
            message = getString(R.string.listening_to, message);
        }

        return message;
    }

    void showTrackInfo(final AudioItem item, final FetchResult result)
    {
        // Clears the fetch state right away. The dialog work is posted to the main thread because
        // callers may run on other threads.
        metadataTask = null;
        pendingTrackItem = null;

        if(mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_METADATA_LOADING);
                    resetTrackInfoImage();

                    // An empty result is detected by reference against FetchResult.empty(), and
                    // then only the item's own title and description are shown.
                    if(result != null && result != FetchResult.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        String description = result.getSongTitle();
                        // A song title from the stream goes under the item title after a blank
                        // line. For example, item title "Radio" and song "X" give "Radio", an
                        // empty line, then "X".
                        if(description.length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + description;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        String statusString;

                        // A non-zero stream status counts as online.
                        if(result.streamStatus != 0)
                        {
                            statusString = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            statusString = getString(R.string.metadata_status_offline);
                        }

                        // Builds five lines: online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each from its own format
                        // string.
                        trackInfoShoutcast = statusString + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those rows. The
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stops the picture task and clears the picture in the track-info dialog.
     */
    void resetTrackInfoImage()
    {
        // Cancelling and forgetting the task makes a late result fail the trackInfoBitmapTask ==
        // this check in onPostExecute, so an old picture cannot appear.
        if(trackInfoBitmapTask != null)
        {
            trackInfoBitmapTask.cancel(true);
            trackInfoBitmapTask = null;
        }

        trackInfoBitmap = null;

        if(trackInfoView != null)
        {
            ImageView imageView = (ImageView) trackInfoView.findViewById(R.id.track_info_image);

            if(imageView != null)
            {
                imageView.setImageDrawable(null);
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes over the pending item and starts reading its embedded picture. Live streams have none.
     */
    void loadTrackInfoBitmap()
    {
        AudioItem item = pendingTrackItem;

        // The fetch state is cleared before the live-stream check, so it ends even when no picture
        // is loaded.
        metadataTask = null;
        pendingTrackItem = null;

        if(item == null || item.type.isLiveStream())
        {
            return;
        }

        // Without a playlist the folder is null, and readPicture gets no folder prefix.
        TrackInfoBitmapTask task = new TrackInfoBitmapTask(item, (playlist != null) ? playlist.folder : null);
        trackInfoBitmapTask = task;
        task.execute();
    }

    /**
     * Shows the loaded picture in the track-info dialog, or hides the image view without one.
     */
    void updateTrackInfoImage()
    {
        if(trackInfoView != null)
        {
            // The image view is cast to AspectRatioImageView, which the audio_track_info layout
            // must provide under this id.
            AspectRatioImageView imageView = (AspectRatioImageView) trackInfoView.findViewById(R.id.track_info_image);

            if(imageView != null)
            {
                if(trackInfoBitmap != null)
                {
                    imageView.setImageBitmap(trackInfoBitmap);
                    imageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    imageView.setImageDrawable(null);
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reads a track's embedded picture off the main thread. A result is kept only while this is
     * still the current picture task.
     */
    private class TrackInfoBitmapTask extends AsyncTask<Void, Void, Bitmap>
    {
        private final AudioItem item;
        private final String folder;

        TrackInfoBitmapTask(AudioItem item, String folder)
        {
            this.item = item;
            this.folder = folder;
        }

        @Override
        protected Bitmap doInBackground(Void... params)
        {
            // Runs off the main thread, because reading an embedded picture may touch the file or
            // the network.
            return MetadataLoadTask.readPicture(Audio592407.this, folder, item);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // Only the task still recorded as current may set the picture.
            if(trackInfoBitmapTask == this)
            {
                trackInfoBitmap = bitmap;
                updateTrackInfoImage();
            }
        }
    }

    private void requestWriteSettingsAndSetAs(int requestCode, int index)
    {
        // First step of a set-as request when the app cannot yet write system settings. After
        // confirmation, the system write-settings screen for this package opens with
        // SETTINGS_REQUEST_CODE, and onActivityResult carries on. For example, choosing Alarm on
        // row 4 stores 3 and 4 here until then.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent;

                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elravia.super_music_touer_el_jana"));
                                startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void updateShuffleIndicator(Playlist.PlaylistOrder playlistOrder)
    {
        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if(imageButton != null)
        {
            // Shuffle on keeps the current drawable and tints it with themeColor. Sequential and
            // other orders reset the shuffle icon and tint it with toolbarIconColor.
            switch(playlistOrder)
            {
                case SHUFFLE:
                    imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistOrder(Playlist.PlaylistOrder playlistOrder, String toast)
    {
        // Applies an order to the local playlist, the service's playlist, the indicator and the
        // stored preference, then shows the toast if one is given. Turning shuffle on shuffles the
        // local playlist.
        Playlist servicePlaylist;
        SharedPreferences prefs;

        if(playlist != null)
        {
            playlist.order = playlistOrder;

            if(playlistOrder == Playlist.PlaylistOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        servicePlaylist = null;

        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null)
        {
            servicePlaylist.order = playlistOrder;

            // The service's playlist is shuffled again only when hasSameOrder reports that it
            // differs from the local playlist, or when there is no local playlist.
            if(playlistOrder == Playlist.PlaylistOrder.SHUFFLE)
            {
                if(playlist != null)
                {
                    if(!servicePlaylist.hasSameOrder(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistOrder);

        prefs = getAppPreferences();

        if(prefs != null)
        {
            SharedPreferences.Editor editor;

            editor = prefs.edit();

            if(editor != null)
            {
                editor.putString(PREFERENCE_PLAYLIST_MODE, playlistOrder.name());
                // commit writes synchronously, so the setting is stored before the next
                // getPlaylistOrderSetting call reads it.
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            // OFF uses the repeat icon with toolbarIconColor, ONE_TRACK the repeat-one icon with
            // themeColor, and ALL_TRACKS the repeat icon with themeColor.
            switch(repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        // Applies the repeat mode to the service, the local playlist, the indicator and the stored
        // preference, in that order. A non-empty toast text is then shown. The options menu passes
        // null, so it shows no toast.
        SharedPreferences prefs;

        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        prefs = getAppPreferences();

        if(prefs != null)
        {
            SharedPreferences.Editor editor;

            editor = prefs.edit();

            if(editor != null)
            {
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void savePlaybackPosition()
    {
        // Stores, in this activity's own preferences, the first fully visible row, or 0 when no
        // row is fully visible. It also stores the playlist's player state name and current index.
        // refreshTrackList reads "listIndex" back to restore the scroll position.
        SharedPreferences.Editor editor;
        SharedPreferences prefs;

        int listIndex;

        if(layoutManager == null)
        {
            return;
        }

        listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(listIndex == -1)
        {
            listIndex = 0;
        }

        prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            editor = prefs.edit();

            if(editor != null)
            {
                editor.putInt("listIndex", listIndex);

                if(playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime check for writing system settings, so it counts as
        // allowed.
        boolean canWrite = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    private String getSetAsLabel(int ringtoneType)
    {
        // Maps a RingtoneManager type to its display label for error toasts. Any other type
        // throws, so callers must pass one of the three constants.
        String setAsLabel = "";

        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                setAsLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                setAsLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                setAsLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return setAsLabel;
    }

    private void expandPlaylist()
    {
        // Asks the playlist manager to rebuild the playlist from the resource arrays, then save
        // it. First the manager gets a playlist built without addTracks but with this screen's id,
        // stored order, repeat mode and owner. Refresh progress is shown until PLAYLIST_EXPANDED
        // or ERROR_EXPANDING hides it.
        Intent intent;

        intent = new Intent("com.elravia.super_music_touer_el_jana.Audio592407.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio592407_PlaylistManager.class);

        Playlist.PlaylistBuilder builder;
        builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
        builder.order = getPlaylistOrderSetting();
        builder.repeatMode = getRepeatSetting();
        builder.ownerClassName = getClass().getName();
        Audio592407_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio592407_track_files);
        intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio592407_track_titles);
        intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio592407_track_descriptions);
        intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio592407_track_types);
        intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    private void setAsTrack(int index, int ringtoneType)
    {
        // Checks in order: external storage mounted, a playlist exists, the index is valid, the
        // item is not a live stream, and, for ringtones only, the device has a phone. The first
        // failure shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder
        // and the type, and reports back through SetRingtoneReceiver's actions.
        String errorMessage;

        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSetAsLabel(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if(playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);
        }

        if(item != null)
        {
            if(item.type.isLiveStream())
            {
                errorMessage = getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType));
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            if(hasPhoneService() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
                errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.elravia.super_music_touer_el_jana.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.elravia.super_music_touer_el_jana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.elravia.super_music_touer_el_jana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one click listener, so the listener must tell them apart by the
        // which argument. Back and outside touch go to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder;

        builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message)
    {
        // Empty or null text is ignored.
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated even when the title view cannot be found, so saved state and later
        // comparisons still see the latest text.
        statusText = trackTitle;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if(timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if(timeCurrentView != null)
        {
            timeCurrentView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime)
    {
        if(timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if(timeTotalView != null)
        {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Starts the cache sync once per start, when both the playlist and the cache service exist.
     */
    private void startCacheSync()
    {
        if(cacheSyncTask == null && playlist != null && cacheService != null)
        {
            // activity is set before execute, because doInBackground reads every field through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void refreshTrackList()
    {
        // Shows the current playlist, restores the saved scroll row and may start a track. It runs
        // after the playlist is built or replaced, and needs recyclerView from onCreate. The sync
        // is started first so row statuses can catch up.
        if(recyclerView == null)
        {
            return;
        }
        startCacheSync();

        // The first call creates the adapter with this activity as track-click and context-menu
        // listener. Later calls only swap its playlist.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio592407));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs;

        prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int scrollPosition;

            scrollPosition = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        if(playlist != null)
        {
            if(audioService != null)
            {
                boolean playCurrent = false;

                // A requested track is played when the service is stopped, or when it is paused on
                // another playlist. The request is consumed either way. If the service is not
                // bound yet, onServiceConnected handles it.
                if(autoPlayTrack >= 0)
                {
                    playCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !playCurrent))
                    {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else if(needsPlaylistRefresh)
                {
                    playCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    if(audioService.isStopped() || (audioService.isPaused() && !playCurrent))
                    {
                        playTrackAt(0);
                    }
                }
                else
                {
                    // Nothing is pending, so the method returns without touching
                    // needsPlaylistRefresh.
                    return;
                }

                needsPlaylistRefresh = false;
            }
        }
    }

    private void hideRefreshAction()
    {
        // Collapses the refresh action view and clears progressWhenReady, so a menu rebuilt later
        // does not show progress again.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    private void showRefreshAction()
    {
        // Expands the refresh action view when the item exists. Otherwise the request is
        // remembered in progressWhenReady for onCreateOptionsMenu.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void stopBlinking()
    {
        // Makes the current-time text visible again, because the blinker may have left it
        // invisible.
        if(blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private Playlist.RepeatMode getRepeatSetting()
    {
        // Reads the stored repeat mode, OFF when none is stored. The playlist, the service and OFF
        // are used as fallbacks only when the preferences are missing.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAppPreferences();

        if(prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFERENCE_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.PlaylistOrder getPlaylistOrderSetting()
    {
        // Reads the stored order, SEQUENTIAL when none is stored, with the same fallbacks as
        // getRepeatSetting.
        Playlist.PlaylistOrder playlistOrder = null;

        SharedPreferences prefs = getAppPreferences();

        if(prefs != null)
        {
            playlistOrder = Playlist.PlaylistOrder.valueOf(prefs.getString(PREFERENCE_PLAYLIST_MODE,
                    Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        if(playlistOrder == null)
        {
            if(playlist != null)
            {
                playlistOrder = playlist.order;
            }
            else if(audioService != null)
            {
                playlistOrder = audioService.getPlaylistOrder();
            }
            else
            {
                playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return playlistOrder;
    }

    private SharedPreferences getAppPreferences()
    {
        // Holds the shuffle and repeat settings. This is a separate file from the per-activity
        // preferences used for scroll position.
        return getSharedPreferences("com.elravia.super_music_touer_el_jana.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both the service and the playlist exist and isSamePlaylist says the
        // service holds this playlist. Most control updates and broadcasts are gated on it.
        boolean match = false;

        if(audioService != null && playlist != null)
        {
            match = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return match;
    }

    /**
     * Brings the given playlist in line with the one held by the audio service and hands it to the service.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        // Nothing happens until the service is bound. When the service already holds a different
        // playlist, it keeps that playlist and the method returns without handing anything over.
        if(audioService != null && playlist != null)
        {
            Playlist servicePlaylist;

            servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                Playlist.getDefaultFilename();

                // Compares with the field rather than the parameter. Callers pass the field, so
                // the two are the same object.
                if(!servicePlaylist.isIdentical(this.playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    int currentTrack;

                    // The service playlist's current index is trusted only if it points at the
                    // item the service is playing. Otherwise the playing item is looked up in the
                    // new playlist, first as an item and then by uri. For example, an index 3 that
                    // matches keeps 3, while a mismatch uses the item's position in the new list.
                    currentTrack = servicePlaylist.getCurrentIndex();

                    if(currentTrack == -1 ||
                            !AudioItem.areSameTrack(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem;

                        currentItem = audioService.getCurrentItem();

                        if(currentItem != null)
                        {
                            currentTrack = playlist.indexOf(currentItem);

                            if(currentTrack == -1)
                            {
                                currentTrack = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    if(playlist.isValidIndex(currentTrack))
                    {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }

                // The player state is copied so rows can show playing or paused for the current
                // track.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    private void applyThemeColors(int swatchColor)
    {
        // -1 means no palette colour. The toolbar theme's text colour is then used if the theme
        // attribute is set, and otherwise the previous themeColor stays.
        if(swatchColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0)
            {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));

                themeColor = swatchColor;
            }
        }
        else
        {
            themeColor = swatchColor;
        }

        toolbarIconColor = themeColor;

        int resId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if(resId != 0)
        {
            // Icon tint for the shuffle and repeat indicators, derived from themeColor when the
            // toolbar theme is set. Without that theme it equals themeColor.
            toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null)
        {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null)
        {
            textView.setTextColor(themeColor);
        }
    }

    private void refreshPlaybackControls()
    {
        // Looks the seek bar up on every call. When the service plays this playlist, the bar is
        // enabled, the title filled if blank, and the position and duration shown. Otherwise the
        // controls are reset to the no_track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.isPrepared())
                {
                    int currentTime;
                    String timeString;
                    int duration;

                    seekBar.setMax(audioService.getDuration());

                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    currentTime = audioService.getCurrentPosition();

                    // A position of -1 from the service is shown as 0 and "0:00". A duration of -1
                    // is handled the same way below.
                    if(currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        timeString = TimeFormatter.format(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    duration = audioService.getDuration();

                    if(duration != -1)
                    {
                        timeString = TimeFormatter.format(duration);
                    }
                    else
                    {
                        timeString = "0:00";
                    }

                    setTotalTimeText(timeString);

                    if(audioService.isPlaying())
                    {
                        // progressRunnable then updates the bar once a second and posts itself
                        // again while the service keeps playing.
                        seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it plays this playlist, but the time
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser == true && audioService != null)
                        {
                            if(isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                if(audioService.isPlaying())
                {
                    updatePlayPauseButtons(true);
                }
                else
                {
                    updatePlayPauseButtons(false);
                }
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button is shown only when playback is active and belongs to this playlist.
        // Otherwise play is shown.
        if(isPlaying && isPlayingThisPlaylist())
        {
            isPlaying = true;
        }
        else
        {
            isPlaying = false;
        }

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasPhoneService()
    {
        // Counts as having a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
        // manager also counts as having one.
        boolean hasService = true;

        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if(telephonyManager != null)
        {
            if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasService = false;
            }
        }

        return hasService;
    }

    private void playTrackAt(int trackIndex)
    {
        // Moves the playlist's cursor to the row, then starts playback of it through the service.
        // Without a bound service only the cursor moves. The adapter must be an AudioListAdapter
        // and recyclerView set, because both are used without checks.
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter;
        AudioItem item;

        adapter = (AudioListAdapter) recyclerView.getAdapter();
        item = null;

        if(adapter != null)
        {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if(item != null)
        {
            if(audioService != null)
            {
                // The service gets this playlist and a reset resume position before the play
                // intent, so the requested index refers to this list.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumePlayback(false);

                Intent intent;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.elravia.super_music_touer_el_jana.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // The title view is dropped so the next setTrackTitle looks it up again.
                trackTitleView = null;

                // If the service is not bound yet, the play intent is also used to bind.
                // onServiceConnected then refreshes the controls.
                if(!serviceBound)
                {
                    serviceBindPending = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackControls();
                }
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadUri.
     */
    private boolean isNewBadHtml(String uri)
    {
        return ((uri != null) && (!uri.equals(lastBadUri)));
    }

    private void savePlaylist()
    {
        Intent intent;

        // The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
        // starts, because the intent carries only the file name.
        intent = new Intent("com.elravia.super_music_touer_el_jana.Audio592407.PlaylistManager.action.SAVE", null,
                this, Audio592407_PlaylistManager.class);
        intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio592407_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder holds a reference to the service. A null result leaves audioService null,
            // and the later checks skip the playlist work.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackControls();

            if(audioService != null)
            {
                if(isPlayingThisPlaylist())
                {
                    if(audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if(blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            if(playlist != null && audioService != null)
            {
                Playlist newPlaylist;

                newPlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes this screen's playlist.
                if(newPlaylist == null || newPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                }
                else if(playlist.isSamePlaylist(newPlaylist))
                {
                    playlist = newPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);

                    AudioListAdapter adapter;

                    adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // A requested autoplay track wins over needsPlaylistRefresh. Both are cleared once
                // handled, so refreshTrackList will not play them again.
                if(autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                }
                else if(needsPlaylistRefresh)
                {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }

            updateShuffleIndicator(getPlaylistOrderSetting());
            updateRepeatIndicator(getRepeatSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Once the cache service connects, it is pointed at "audio_cache.dat" and merged with
            // this screen's own cache file, then the sync starts if a playlist exists.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Audio592407_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag and the session are cleared here. cacheService keeps its last
            // reference.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private PeriodicBlinker blinker = new PeriodicBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            if(timeCurrentView != null)
            {
                // Each tick shows the text if blinkOn was true and hides it otherwise, then flips
                // the flag. The tick rate is set by PeriodicBlinker.
                timeCurrentView.setVisibility((blinkOn == true) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Keeps the seek bar and time text moving during playback. It posts itself on the seek bar
     * every second while the service reports playing, and stops rescheduling once it does not. A
     * position of -1 shows as "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int currentTime;

                    currentTime = audioService.getCurrentPosition();

                    if(currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };
}
