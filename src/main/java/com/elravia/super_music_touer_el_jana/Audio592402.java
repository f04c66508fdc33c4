/*
 * Shows a playlist of audio tracks in a RecyclerView under a music-controls bar, and drives an
 * AudioService that does the playing. The activity binds to that service and to an
 * AudioCacheService in onStart and unbinds from both in onStop. The playlist is either built
 * straight from resource arrays in onCreate or, when it is expandable, loaded or expanded by
 * Audio592402_PlaylistManager; the result arrives as a local broadcast and is picked up from the
 * manager's static current playlist. Playback state comes back through AudioServiceReceiver, which
 * acts only while the service holds this activity's playlist, as checked by
 * isCurrentPlaylistActive. Repeat and shuffle are kept in shared preferences and take precedence
 * over the playlist's own values. Context-menu actions set system sounds after settings and
 * storage permission checks, share a track, manage cached downloads and open a track-info dialog
 * fed by background tasks.
 */
package com.elravia.super_music_touer_el_jana;

import android.Manifest;
import android.app.AlarmManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Acts as the click listener for its own control buttons and as the row-click and row-context-menu
 * listener that AudioListAdapter calls back.
 */
public class Audio592402 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending sound assignment. It is kept apart from the codes 1, 2 and 3 used for the storage
	 * permission request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Keys in the getPrefs file that hold an enum constant name. getRepeatMode and getShuffleMode
	 * read them back with valueOf, so the stored text must be the exact constant name.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE"; 
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE"; 
	/**
	 * Keys in getPreferences(MODE_PRIVATE), written by savePlaybackState; refreshPlaylistView
	 * reads LIST_INDEX_KEY back to restore the list's scroll position.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * Keys of the instance-state bundle, written in onSaveInstanceState and read back in onCreate.
	 * AUTO_PLAY_TRACK_KEY is instead an extra of the launching intent.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
	private static final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_PARCEL_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String FROM_NOTIFICATION_FLAG = "fromNotification";
	/**
	 * File name handed to the playlist manager for its save, load and expand actions.
	 */
	private static final String PLAYLIST_FILENAME = "Audio592402" + "_playlist.json";
	/**
	 * Both names go to the cache service when it connects: it switches to BINARY_CACHE_NAME first
	 * and then merges CACHE_FILENAME into it.
	 */
	private static final String CACHE_FILENAME = "Audio592402" + "_cache.dat";
	private static final String BINARY_CACHE_NAME = "audio_cache.dat";
	/**
	 * Group ids of the track context menu. Each entry's item id carries the row index, so
	 * onContextItemSelected reads the action from the group and the track from the item id.
	 */
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_SET_RINGTONE = 1;
	private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final String EVENT_NAME_SUFFIX = "_event";
	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Milliseconds between seek-bar refreshes while a track is playing, used as the postDelayed
	 * delay of progressUpdater.
	 */
	static final int UPDATE_FREQUENCY = 1000;
	private static boolean firstRun = true;
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder when the playback service connects and cleared only in onDestroy; until
	 * the first connection it is null, which is why nearly every method checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioStateReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync runs at a time: startCacheSync creates a task only while this is null, and
	 * onStop cancels it and sets it back to null.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog,
	 * onSaveInstanceState and the picture helpers look up its children.
	 */
	private View trackInfoView;
	/**
	 * Track-info texts shown by the info dialog. fillTrackInfo sets them, onSaveInstanceState
	 * saves them and onCreate restores them so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set when the "track info" context entry is chosen,
	 * parcelled into saved state, and a restored non-null value makes onCreate load the playlist
	 * with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataLoadTask trackInfoTask;
	/**
	 * Compared by isNewHtml: a live-stream URI equal to this value skips the fetch and shows the
	 * info straight away. It is saved and restored with the instance state.
	 */
	volatile String lastErrorHtml;
	/**
	 * Picture for the info dialog and the task loading it; TrackInfoBitmapTask hands over its
	 * result only while it is still the task stored here.
	 */
	Bitmap trackInfoBitmap;
	AsyncTask trackInfoBitmapTask;
	/**
	 * True when Playlist.isExpandable reports that the resource track list must be expanded by the
	 * manager; it decides between loading and direct building in onCreate, saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is started as soon as both the playlist and the service are present; it is
	 * reset after that attempt and set to false in onCreate.
	 */
	private boolean pendingPlaylistRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * showRefreshProgress remembers a refresh animation requested before the menu existed so
	 * onCreateOptionsMenu can replay it; needRefreshAction decides whether the refresh menu item
	 * is kept at all.
	 */
	private boolean showRefreshProgress;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi connectionHolder;
	private SeekBar seekBar; 
	private TextView currentTimeText; 
	private TextView totalTimeText; 
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate resolves it with AppNames.getNameIndex; the share actions use it for
	 * the fallback text naming the app.
	 */
	int appLabelResId = -1;
	/**
	 * Sound request (1 ringtone, 2 notification, 3 alarm) and row index carried across the
	 * permission dialogs and results; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * ARGB colours. defaultColor tints the main controls and an active shuffle or repeat
	 * indicator, iconColor tints an inactive one; applyThemeColors replaces both defaults from the
	 * toolbar theme.
	 */
	private int defaultColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true only when the connection arrives, while bindPending is set as soon
	 * as bindService is called, so onStart does not bind twice and onStop unbinds even before the
	 * connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private boolean timeVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; the dialog
	 * code posts removals and toasts through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent, -1 for none. Whichever of the service connection or
	 * refreshPlaylistView first sees both the playlist and the service consumes it and resets it
	 * to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service object comes from the binder's stored reference; it can be null, so
			// every later step checks audioService again.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
	
			serviceBound = true;
	
			// Redraws the controls now that a service exists; with a different playlist in the
			// service they stay in the idle "no track" state.
			updatePlayerUi();
	
			// When the service is paused on this playlist, the current time starts blinking as it
			// does after a Paused broadcast.
			if((audioService != null) && isCurrentPlaylistActive()) {
				if(audioService.getState() == AudioService.PlayerState.Paused) {
					if(timeBlinker != null) {
						timeBlinker.start();
					}
				}
			}
	
			// Reconciles the two playlists: an empty service gets this one with resume reset; a
			// service on the same playlist is adopted, so current index and player state come from
			// the service and the adapter is pointed at that instance. A service holding a
			// different non-empty playlist is left as it is.
			if((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
				}
				else if(playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
	
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
	
				// The auto-play index wins over a pending refresh and both are cleared. Example:
				// launched with AutoPlayTrack 3, track 3 starts here once and autoPlayTrack
				// becomes -1, so a later reconnect does not restart it.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1; pendingPlaylistRefresh = false;
				}
				else if(pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}
	
			// The indicator icons follow the saved preferences, not the service's values.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// On connecting, the cache service switches to the shared binary cache file, merges
			// this activity's cache file into it, and then the sync starts if the playlist is also
			// there.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.switchFile(BINARY_CACHE_NAME);
			cacheService.mergeFile(CACHE_FILENAME);
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag and holder are cleared; cacheService keeps its last reference.
			cacheBound = false;
			connectionHolder = null;
		}
	};

	// Blinks the current time while playback is paused.
	private PeriodicBlinker timeBlinker = new PeriodicBlinker(new Runnable() {
		@Override
		public void run() {
			if(currentTimeText != null) {
				// Each tick sets the view from timeVisible and then flips it, so successive ticks
				// alternate visible and invisible until stopBlinking restores visibility.
				currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}});

	/**
	 * Refreshes the seek bar and current time, then reschedules itself only while the service
	 * reports playing, so the loop ends by itself on pause or stop; updatePlayerUi and the Playing
	 * state restart it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means unknown: the seek bar gets -1, which ProgressBar
					// clamps to its minimum of 0, and the label shows 0:00.
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, UPDATE_FREQUENCY);
					}
				}
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio592402_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static helper, with the "material" key, whether the parent activity can
		// be reached.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Show refresh progress on refresh button, if it exists.
	 */
	private void startRefreshAnimation() {
		// When the menu item does not exist yet, the request is only remembered in
		// showRefreshProgress and replayed by onCreateOptionsMenu; with an item, the flag is false
		// and the action view is expanded now.
		showRefreshProgress = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Hide refresh progress on refresh button, if it exists.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshProgress = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With showShareAction the share item is forced into the action bar with its icon;
		// otherwise it is removed from the menu.
		if(showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item = menu.findItem(R.id.share);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set, which onCreate sets for
		// expandable playlists; a remembered refresh animation is started once the item exists.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(showRefreshProgress) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem playlistMenuItem = menu.findItem(R.id.shuffle_mode);
		if(playlistMenuItem != null) {
			SubMenu playlistMenu = playlistMenuItem.getSubMenu();
			if(playlistMenu != null) {
				// onPrepareOptionsMenu runs each time the menu opens, so the checked shuffle and
				// repeat options always come from the saved preferences.
				MenuItem playlistMenuOption = playlistMenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(playlistMenuOption != null) {
					playlistMenuOption.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if(repeatMenu != null) {
				MenuItem repeatMenuOption = null;
				Playlist.RepeatMode mode = getRepeatMode();
				int resourceId = R.id.repeat_mode_off;
				// Maps the saved repeat mode to its menu option; OFF, and any other value, keep
				// repeat_mode_off.
				switch(mode) {
				case ALL_TRACKS:
					resourceId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					resourceId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				repeatMenuOption = repeatMenu.findItem(resourceId);
				if(repeatMenuOption != null) {
					repeatMenuOption.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Saves scroll and player state before asking the manager to expand the playlist again;
		// the spinner started in expandPlaylist stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.stop: {
			// Stop is sent as a start-service intent with the service's stop action; without a
			// service the item is still treated as handled.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
			handled = true;
			break;
		}

		// Builds the share text: from a prepared service, its now-playing text (unless it is the
		// "no track" text) plus, for a remote item, a space and its URI; otherwise the playlist's
		// current item through formatNowPlaying. An empty result falls back to listening_to with
		// the app name.
		case R.id.share: {
			String nowPlaying = "";
			if ((audioService != null) && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isRemote()) {
					if(nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			}
			else if(playlist != null) {
				int index = playlist.getCurrentIndex();
				if(index != -1) {
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}
			}

			if(nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appLabelResId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(sendIntent);
			handled = true;
			break;
		}

		// The repeat choices count as handled only when a playlist exists; without one they fall
		// through to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		// The shuffle choices do not set handled, so the superclass is still asked and its answer
		// is returned.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		// Unhandled items go to the superclass; false is returned only when neither handles the
		// item.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Points the list at the current playlist, creating the adapter the first time, restores the
	 * saved scroll position and then starts any pending auto-play or refresh playback.
	 */
	private void refreshPlaylistView() {
		if(recyclerView == null) {
			return;
		}
		// The cache sync needs both a playlist and the cache service; the call does nothing until
		// both exist or while a sync is already running.
		startCacheSync();

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio592402));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			// Defaults to row 0 when no index was saved yet.
			int savedIndex = preferences.getInt(LIST_INDEX_KEY, 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}

		// Start a pending auto-play track once both the playlist and the service are available.
		if((playlist != null) && (audioService != null)) {
			if(autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				// Playback starts only if the service is stopped, or paused on a different
				// playlist. Example: service paused on this playlist and autoPlayTrack 2, nothing
				// starts but the index is still cleared.
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not the track was started, so an auto-play request is used at
				// most once.
				autoPlayTrack = -1;
			}
			else if(pendingPlaylistRefresh) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			else {
				// Nothing is pending, so the flag clear below is skipped.
				return;
			}
			pendingPlaylistRefresh = false;
		}
	}

	/** Starts the cache-sync task once the playlist and the cache service are both there. */
	private void startCacheSync() {
		if (cacheSyncTask == null && playlist != null && cacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * The playlist goes to the manager through its static setter, and the SAVE action carries only
	 * the file name; PLAYLIST_SAVED or an ERROR broadcast reports the outcome.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.action.SAVE", null, this, Audio592402_PlaylistManager.class);
		intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio592402_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge reaches the manager as MAX_AGE_MILLISECS; callers pass 0 or
	 * AlarmManager.INTERVAL_DAY, one day. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.action.LOAD", null, this, Audio592402_PlaylistManager.class);
		intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Also inits player by setting the SeekBar.
	 */
	private void updatePlayerUi() {
		// Looked up on every call because onStop drops the cached seek bar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			// Controls are live only when the service holds this playlist; otherwise everything is
			// reset to the idle "no track" state.
			if((audioService != null) && isCurrentPlaylistActive()) {
				seekBar.setEnabled(true);
				if(audioService.isPrepared()) {
					// The seek bar's range equals the service's duration, the same units
					// getCurrentPosition and seekTo use.
					seekBar.setMax(audioService.getDuration());

					// The title is replaced from the service only when nothing was shown yet or
					// the "no track" text is showing, so an error message or a title already shown
					// is kept.
					if((trackTitleText == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					String posText = "0:00";
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						posText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(posText);

					// A duration of -1 is shown as 0:00.
					int duration = audioService.getDuration();
					posText = "0:00";
					if(duration != -1) {
						posText = TimeFormatter.format(duration);
					}
					setTotalTimeText(posText);

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, UPDATE_FREQUENCY);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Set on every call. Only user drags seek, and only while this playlist is active;
				// the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && (audioService != null)) {
							if(isCurrentPlaylistActive()) {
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
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				// Rows are rebound so any per-row playback state is drawn again; recyclerView is
				// set in onCreate before this can run.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Sequential mode draws the shuffle icon in iconColor; shuffle mode keeps the current drawable
	 * and tints it with defaultColor.
	 */
	private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imageButton != null) {
			switch(mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imageButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the order on both this playlist and the service's. When shuffling, the service list is
	 * reshuffled only if its order now differs from this playlist's; when both are the same
	 * adopted instance, shuffle runs once and hasSameOrder is true.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder mode, String toastMessage) {
		Playlist audioServicePlaylist = null;
		if(playlist != null) {
			playlist.order = mode;
			if(mode == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if(audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if(audioServicePlaylist != null) {
			audioServicePlaylist.order = mode;
			if(mode == Playlist.PlaylistOrder.SHUFFLE) {
				boolean generateNew = true;
				if(playlist != null) {
					if(audioServicePlaylist.hasSameOrder(playlist)) {
						generateNew = false;
					}
				}
				if(generateNew) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences preferences = getPrefs();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so getShuffleMode right after already returns the
				// new mode.
				editor.commit();
			}
		}

		if((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF draws the repeat icon in iconColor, ALL_TRACKS the same icon in defaultColor, ONE_TRACK
	 * the repeat-one icon in defaultColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			switch(mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, redraws the icon and persists the mode
	 * name, the value getRepeatMode reads from then on.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences preferences = getPrefs();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast is created lazily and reused, so rapid taps replace its text instead of queuing
	 * several toasts.
	 */
	private void showToast(String message) {
		if((message != null) && (message.length() > 0)) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Hands the new playlist to the service, keeping the service's current track if it is in the new playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.getDefaultFilename();
				// When the service's playlist is not this one, a different playlist aborts and the
				// service keeps its own. For the same playlist, the service's current index is
				// reused as is if it still points at the service's current item; otherwise the
				// item is searched in the new list, first with indexOf and then by URI.
				if(!servicePlaylist.isIdentical(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					if((newTrackIndex == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							newTrackIndex = newPlaylist.indexOf(item);
							if(newTrackIndex == -1) {
								newTrackIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							newTrackIndex = -1;
						}
					}

					// An index of -1, or any index outside the new list, leaves the new playlist's
					// current index untouched.
					if(newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				// The service's player state is copied onto the new playlist, so savePlaybackState
				// stores it.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist: the new list is then handed over
			// without any index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	public final void onTrackClicked(int index) {
		if(index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Only valid rows get a menu. A missing item gets a generic header and no track-info
		// entry; the ringtone entry also requires isPhone.
		if((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(allowRingtone && isPhone()) {
				menu.add(CONTEXT_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if(allowNotificationSound) {
				menu.add(CONTEXT_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if(allowAlarmSound) {
				menu.add(CONTEXT_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(allowShare) {
				menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void setTrackTitleText(String status) {
		// statusText is recorded even when the view is missing, so saved state and the "no track"
		// comparisons still see the latest text.
		statusText = status;
		if(trackTitleText == null) {
			trackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleText != null) {
			trackTitleText.setText(status);
		}
	}

	private void setCurrentTimeText(String text) {
		// Found lazily on first use and then cached.
		if(currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if(totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void stopBlinking() {
		// Does nothing until the time view has been found; otherwise stops the blinker and leaves
		// the time visible.
		if((timeBlinker != null) && (currentTimeText != null)) {
			timeBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
	 * track is not a live stream and, for a ringtone, the device is a phone; each failing check
	 * shows its own toast. On success SetRingtoneService receives the item, the playlist folder
	 * and the sound type.
	 */
	private void setSystemSound(int trackIndex, int typeId) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if(item != null) {
					if(!item.type.isLiveStream()) {
						if(!isPhone() && (typeId == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.elravia.super_music_touer_el_jana.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.elravia.super_music_touer_el_jana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.elravia.super_music_touer_el_jana.SetRingtoneService.RINGTONE_TYPE", typeId);
						startService(intent);
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(typeId)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(typeId)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds "title (album, artist, year)" leaving out empty parts, plus a space and the URI for a
	 * remote item. Example: title "Song", artist "Band", year "1999", no album gives "Song (Band,
	 * 1999)". Without a title the URI alone is used.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if(item != null) {
			String title = item.title;
			if((title != null) && (title.length() > 0)) {
				nowPlaying = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);

				if(haveAlbum || haveArtist || haveYear) {
					nowPlaying += " (";
					if(haveAlbum) {
						nowPlaying += album;
						if(haveArtist) {
							nowPlaying += ", " + artist;
						}
						if(haveYear) {
							nowPlaying += ", " + year;
						}
					}
					else if(haveArtist) {
						nowPlaying += artist;
						if(haveYear) {
							nowPlaying += ", " + year;
						}
					}
					else if(haveYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}

				if(item.isRemote()) {
					if(nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else if((item.uri != null) && (item.uri.length() > 0)) {
				nowPlaying = item.uri;
			}
		}

		// A non-empty text is wrapped in listening_to.
		return (nowPlaying.length() == 0) ? nowPlaying : getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Sets as the manager's current playlist an empty one built with this activity's name, saved
	 * modes and class name, then sends EXPAND with the four track resource arrays and a
	 * save-after-expanding flag; PLAYLIST_EXPANDED brings the result back.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio592402_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same name onCreate gives the playlist it builds directly.
		builder.name = ("Audio592402" + "/playlist_1031984" + "_879380" + "_592402");
		builder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
		builder.order = getShuffleMode(); 
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName(); 
		Audio592402_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592402_track_files);
		intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592402_track_titles);
		intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592402_track_descriptions);
		intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592402_track_types);

		intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int typeId) {
		int resId;
		switch(typeId) {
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
			throw new IllegalArgumentException("Invalid type: " + typeId);
		}
		return getString(resId);
	}

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + EVENT_NAME_SUFFIX;
	}

	/**
	 * A named preferences file, unlike getPreferences(MODE_PRIVATE), which savePlaybackState uses
	 * and which is private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.elravia.super_music_touer_el_jana.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Get saved preference, ignoring playlist setting.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// The stored name defaults to OFF, and valueOf throws if the stored text is not a constant
		// name. mode stays null only without a preferences object; the fallbacks are then the
		// playlist's mode, the service's mode and finally OFF.
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getPrefs();
		if(preferences != null) {
			String value = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()); 
			mode = Playlist.RepeatMode.valueOf(value);
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			}
			else if(audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Get saved preference, ignoring playlist setting.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		// Same lookup as getRepeatMode with SEQUENTIAL as default, falling back to the playlist's
		// order, then the service's, then SEQUENTIAL.
		Playlist.PlaylistOrder mode = null;
		SharedPreferences preferences = getPrefs();
		if(preferences != null) {
			String value = preferences.getString(PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name()); 
			mode = Playlist.PlaylistOrder.valueOf(value);
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.order;
			}
			else if(audioService != null) {
				mode = audioService.getPlaylistOrder();
			}
			else {
				mode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaybackState() {
		if(layoutManager == null) {
			return;
		}

		// Stores the first fully visible row, or 0 when none is fully visible; the player state
		// and current index are added only when a playlist exists.
		int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(scrollIndex == RecyclerView.NO_POSITION) {
			scrollIndex = 0;
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putInt(LIST_INDEX_KEY, scrollIndex);
				if(playlist != null) {
					editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
					editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Moves the playlist's cursor, then gets the row's item from the adapter; a missing adapter or
	 * item stops here. The service gets this playlist with its resume cleared and a play intent
	 * carrying TRACK_INDEX; when not yet bound, the same intent is used to bind.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if(item == null) {
			return;
		}

		if(audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elravia.super_music_touer_el_jana.extra.TRACK_INDEX", index);

			startService(intent);

			// Looked up again on the next update.
			trackTitleText = null;

			if(!serviceBound) {
				bindPending = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}

	private boolean isCurrentPlaylistActive() {
			// Compares with isSamePlaylist, so a different instance of the same playlist still
			// counts as active.
			return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()); 
	}

	private boolean isPhone() {
		// A missing telephony manager counts as a phone; only a phone type of NONE returns false.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean cachedFileExists(String localPath) {
		// Resolves the path through the cache service; without the service, or with an empty path,
		// the answer is false.
		return (cacheService != null) && (localPath != null) && (localPath.length() > 0) && new File(cacheService.getLocalPath(localPath)).exists();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlaybackMode(this);
		// Binds with the START action and player type 0 unless a bind is already done or pending.
		if(!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.elravia.super_music_touer_el_jana.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		// Bound on every start; onStop unbinds it unconditionally, pairing the two calls.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Receivers go to the LocalBroadcastManager only when not already registered; onStop
		// unregisters and nulls them, so each start and stop pair registers once.
		if(audioStateReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elravia.super_music_touer_el_jana.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elravia.super_music_touer_el_jana.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elravia.super_music_touer_el_jana.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elravia.super_music_touer_el_jana.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elravia.super_music_touer_el_jana.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
			audioStateReceiver = new AudioServiceReceiver();
			if(audioStateReceiver != null) {
				broadcastManager.registerReceiver(audioStateReceiver, intentFilter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elravia.super_music_touer_el_jana.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.elravia.super_music_touer_el_jana.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// audioService is cleared only in onDestroy, so after a restart this first update uses the
		// previous reference until the new connection replaces it.
		updatePlayerUi();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.elravia.super_music_touer_el_jana.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.elravia.super_music_touer_el_jana.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored entirely, including errors.
			if(!isCurrentPlaylistActive()) {
				return;
			}

			if("com.elravia.super_music_touer_el_jana.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.elravia.super_music_touer_el_jana.extra.STATE");
				intent.getIntExtra("com.elravia.super_music_touer_el_jana.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlayerState constant, or valueOf throws.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
				switch(state) {
				// Stopped resets progress and buttons; the title is cleared to an empty text
				// unless the "no track" text is showing.
				case Stopped:
					if(seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;

				// While preparing, the pause button is already shown and the title comes from the
				// service.
				case Preparing:
					if(audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Playing runs the full refresh, which sets the seek range and restarts the
				// progress loop.
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if(timeBlinker != null) {
						timeBlinker.start();
					}
					break;

				default:
					break;
				}
				// Rows are rebound after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if("com.elravia.super_music_touer_el_jana.broadcast.POSITION_CHANGED".equals(action)) {
				// Only a seek bar found earlier is moved; a missing SEEK_POSITION extra means 0.
				if(seekBar != null) {
					int position = intent.getIntExtra("com.elravia.super_music_touer_el_jana.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}

			else if("com.elravia.super_music_touer_el_jana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.elravia.super_music_touer_el_jana.extra.NOW_PLAYING_TEXT");
				// An empty text becomes "no track". A real text is blanked while the service is
				// stopped and the title is not "no track", mirroring the Stopped case.
				if((text != null) && (text.length() != 0)) {
					if(audioService != null) {
						if(audioService.getState() == AudioService.PlayerState.Stopped) {
							if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitleText(text);
			}

			else if("com.elravia.super_music_touer_el_jana.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if("com.elravia.super_music_touer_el_jana.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.elravia.super_music_touer_el_jana.extra.ERROR_MESSAGE");
				// Service errors take the title slot; a missing message changes nothing.
				if(message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: true when the service has no playlist
				// or holds the old one, so it is handed the new instance below.
				boolean updateService = false;
				if((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = true;
				}
				// Saved preferences override the repeat and shuffle modes stored in the loaded
				// playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio592402_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					// The service's current track is carried over, the list is redrawn, and the
					// loaded playlist is saved again through the manager.
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlayerUi();

					if((audioService != null) && isCurrentPlaylistActive()) {
						if(audioService.getState() == AudioService.PlayerState.Paused) {
							if(timeBlinker != null) {
								timeBlinker.start();
							}
						}
					}
				}
			}

			else if("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is rebuilt by expansion.
				expandPlaylist();
			}

			else if("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED without the explicit save, since the expand
				// request asked the manager to save after expanding; the refresh spinner stops
				// even when no playlist came back.
				boolean updateService = false;
				if((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio592402_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			}

			else if("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			else if("com.elravia.super_music_touer_el_jana.Audio592402.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.STATUS");
				if(status != null) {
					// The STATUS extra must be a PlaylistStatus constant name; only
					// ERROR_EXPANDING changes the UI, by stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each playlist track's cache entry with the files on disk, the network and the
	 * service's playback state, off the UI thread, reading the activity's fields directly. It
	 * returns whether any entry changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio592402 activity;
		@Override
		protected void onCancelled() {
		}
		@Override
		protected Object doInBackground(Object[] params) {
			boolean updated = false;
			if((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cacheAvailable = NetworkChecker.isCacheAvailable();
				boolean networkAvailable = NetworkChecker.isNetworkAvailable();
				if(activity.audioService != null) {
					// When the service holds another playlist, AudioItem.empty() is only a
					// placeholder: every test that uses equalsCurrent also requires current.
					boolean current = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty(); 
					int count = activity.playlist.size();
					// The loop also checks isCancelled, so onStop's cancel ends it between tracks.
					for(int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if(item == null) {
							continue;
						}
						String uri = item.uri;
	
						boolean equalsCurrent = item.isSameTrack(currentItem);
						if(activity.cacheService.isItemTracked(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A saved entry whose file is gone, or whose cache is unavailable, is
							// unmarked.
							if(cacheItem.saved) {
								if(!(cacheAvailable && activity.cachedFileExists(cacheItem.localPath))) {
									// The saved file is gone, stop keeping it.
									activity.cacheService.setSaved(uri, false);
									updated = true;
								}
							}
							else if(cacheItem.status == CacheItem.Status.DOWNLOADED)	{
								if(cacheAvailable && activity.cachedFileExists(cacheItem.localPath)) {
									activity.cacheService.setSaved(uri, true);
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
								}
								updated = true;
							}
	
							CacheItem.Status status = cacheItem.status;
							// A queued entry starts downloading only with a network, and only for
							// cacheable, non-live tracks.
							if(networkAvailable && (status == CacheItem.Status.QUEUED)) {
								if(item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							}
							// Items left playing from another track are marked stopped.
							else {
								if(((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && (!current || !equalsCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									updated = true;
								}
							}
						}
	
						// Mirror the service's playback state on the current track.
						if(current && equalsCurrent) {
							// Streaming and local playback get different statuses; a paused
							// service marks PAUSED, and a stopped one leaves the status alone.
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
								}
								updated = true;
							}
							else {
								if(activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the saved and downloaded states are reconciled;
					// queued and playing entries are left untouched.
					int count = activity.playlist.size();
					for(int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if(item == null) {
							continue;
						}
						String uri = item.uri;
						if(activity.cacheService.isItemTracked(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if(cacheItem.saved) {
								if(!(cacheAvailable && activity.cachedFileExists(cacheItem.localPath))) {
									activity.cacheService.setSaved(uri, false);
									updated = true;
								}
							}
							else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if(cacheAvailable && activity.cachedFileExists(cacheItem.localPath)) {
									activity.cacheService.setSaved(uri, true);
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}
		@Override
		protected void onPostExecute(Object result) {
			boolean updated = (Boolean)result;
			// A cancelled task touches no UI, even if entries changed.
			if(isCancelled()) {
				return;
			}
			if(updated && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
	
			}
		}
	}	

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private boolean canWriteSettings() {
		// Before Android M write-settings access is granted at install, so true is returned.
		boolean canWriteSettings = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Records the pending request and row. Without WRITE_EXTERNAL_STORAGE the permission is
	 * requested, after a rationale dialog when the platform asks for one, and
	 * onRequestPermissionsResult finishes with the same code; with it, the sound is set at once
	 * and the pending values cleared.
	 */
	private void setSoundWithPermission(int requestCode, int rowIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = rowIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the pending code current at click time, which matches the
								// code passed in.
								ActivityCompat.requestPermissions(Audio592402.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// Request codes 1, 2 and 3 stand for the sound types 1, 2 and 4.
			switch(requestCode) {
			case 1: setSystemSound(rowIndex, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setSystemSound(rowIndex, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setSystemSound(rowIndex, RingtoneManager.TYPE_ALARM); break;
			default: break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			case 1: {
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks before opening the system write-settings page for this package; onActivityResult picks
	 * the pending request up again.
	 */
	private void promptWriteSettings(int requestCode, int rowIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = rowIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					
					case DialogInterface.BUTTON_NEGATIVE: 
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS: {
				// Back from the settings page: with access now granted and a request pending, it
				// continues to the storage permission step; without access, the pending request is
				// dropped.
				if(canWriteSettings()) {
					if((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
			// fall through: the superclass always gets the result

			default: {
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
		// The same handler serves both buttons and tells them apart by the which argument;
		// dismissing the dialog runs cancelHandler instead.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean show) {
		// The pause button shows only while playing on this activity's playlist; exactly one of
		// the two buttons is visible whenever both exist.
		show = show && isCurrentPlaylistActive();

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
		int buttonId = view.getId();
			if(buttonId == R.id.play) {
				if(audioService != null) {
					// Play hands this playlist to the service and starts its current index, or 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.elravia.super_music_touer_el_jana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(buttonId == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(buttonId == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if(buttonId == R.id.prev) {
				// With this playlist active, previous and next go to the service; otherwise only
				// the playlist's cursor moves and the rows are redrawn.
				if(isCurrentPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if(playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(buttonId == R.id.next) {
				if(isCurrentPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if(playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(buttonId == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle, from the saved mode, with a toast.
				if(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(buttonId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch(mode) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no track index and goes straight to the superclass.
		if(itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Only stores the item and shows the progress dialog; onPrepareDialog starts the actual
		// fetch.
		if(groupId == CONTEXT_TRACK_INFO) {
			if(playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if(selectedItem != null) {
					pendingTrackInfoItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch(groupId) {
		// Each sound type first needs write-settings access, then storage permission, carried as
		// request code 1, 2 or 3.
		case CONTEXT_SET_RINGTONE:
			if(allowRingtone) {
				if(canWriteSettings()) {
					setSoundWithPermission(1, itemId);
				}
				else {
					promptWriteSettings(1, itemId);
				}
				return true;
			}
			break;

		case CONTEXT_SET_NOTIFICATION_SOUND:
			if(allowNotificationSound) {
				if(canWriteSettings()) {
					setSoundWithPermission(2, itemId);
				}
				else {
					promptWriteSettings(2, itemId);
				}
				return true;
			}
			break;

		case CONTEXT_SET_ALARM_SOUND:
			if(allowAlarmSound) {
				if(canWriteSettings()) {
					setSoundWithPermission(3, itemId);
				}
				else {
					promptWriteSettings(3, itemId);
				}
				return true;
			}
			break;

		case CONTEXT_SHARE:
			if(allowShare) {
				Intent sendIntent = null;
				if(playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if(selectedItem != null) {
						String nowPlaying = formatNowPlaying(selectedItem);
						if(nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appLabelResId));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if(sendIntent != null) {
					startActivity(sendIntent);
					return true;
				}
			}
			break;

		case 11: {
			// Download the track, then play it.
			if(playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					// Fresh request codes from IdGenerator keep this PendingIntent and the load
					// PendingIntent apart from other ones built from equal intents.
					int requestCode = IdGenerator.nextId();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent("com.elravia.super_music_touer_el_jana.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYER_TYPE", 0);
					if(currentPlaylist != null) {
						playIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYLIST_MANAGER_PREFIX", Audio592402_PlaylistManager.getActionPrefix());
					if((title != null) && !title.isEmpty()) {
						playIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.TITLE", title);
					}
					Intent loadIntent = Audio592402_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					// The play intent carries a PendingIntent for the manager's load intent of
					// this playlist file.
					playIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					// A null PendingIntent only shows a toast; the item still counts as handled.
					if(playPendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service queues the download with the play intent attached;
					// otherwise a DOWNLOAD intent with autoplay on carries it to the service.
					if(cacheService != null) {
						cacheService.enqueueDownload(selectedItem.uri, false, true, playPendingIntent);
					}
					else {
						Intent downloadIntent = new Intent("com.elravia.super_music_touer_el_jana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		}

		case 12: {
			// Download the track only.
			if(playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					// A bound cache service downloads directly; otherwise a DOWNLOAD intent with
					// autoplay off is started.
					if(cacheService != null) {
						cacheService.downloadFile(selectedItem.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.elravia.super_music_touer_el_jana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.FROM_URI", selectedItem.uri);
					downloadIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;
		}

		case 13: {
			// Cancel the download.
			if((playlist != null) && (cacheService != null)) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if(selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
					return true;
				}
			}
			break;
		}

		// Both groups start the row through playTrack.
		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// Pause the track if it is the current one.
			if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.resumePosition = 0;
				audioService.setResumePlayback(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
			break;

		case 17:
			// Stop the track if it is the current one.
			if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.resumePosition = 0;
				audioService.setResumePlayback(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
			break;

		case 18: {
			// Rewind the track to its start.
			if((audioService != null) && (playlist != null)) {
				boolean changed = false;
				// On the current track of this playlist, the service seeks to 0 and the cached
				// progress is reset; on any other track only the cached progress is reset, which
				// needs the cache service.
				if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
					audioService.seekTo(0);
					if(cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
					}
					changed = true;
				}
				else if(cacheService != null) {
					cacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				}
				if(changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		}

		case 19: {
			// Delete the cached file.
			if(playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if(selectedItem != null) {
					if(cacheService != null) {
						cacheService.deleteFile(selectedItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.elravia.super_music_touer_el_jana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.FROM_URI", selectedItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;
		}

		default:
			return super.onContextItemSelected(item);
		}
		// Groups that break out of the switch still return true; only the default case and an item
		// id of -1 reach the superclass.
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if(playlistExpandable) {
			if(!Audio592402_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		stopBlinking();

		// Unbinds the playback service whether the bind completed or is still pending, so the next
		// onStart binds again.
		if(serviceBound || bindPending) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}
		// Unbound unconditionally, matching the bind made in every onStart.
		unbindService(cacheConnection);
		cacheBound = false;

		if(audioStateReceiver != null) {
			broadcastManager.unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	
		// Dropped so the next start looks up fresh views.
		trackTitleText = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist the manager's stored status decides: EXPANDED expands again,
		// SAVED loads the file with a one-day max age, other statuses do nothing.
		if(playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio592402_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(pendingTrackInfoItem != null) {
			outState.putParcelable(TRACK_INFO_PARCEL_KEY, pendingTrackInfoItem);
		}
		outState.putString(TRACK_INFO_LAST_BAD_HTML_KEY, lastErrorHtml);

		outState.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);
		// The dialog's scroll position is read live so the info dialog reopens at the same place.
		if(showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_KEY, showRefreshProgress);
		outState.putBoolean(REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the scroll position and player state on each pause, which refreshPlaylistView
		// reads back later.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
		// Both OK and cancel clear showingTrackInfo, so a later save no longer restores the
		// dialog.
		case DIALOG_TRACK_INFO:  {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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

		case DIALOG_GETTING_TRACK_INFO: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running fetch and removes the dialog so onCreateDialog builds
			// it anew; without a running task the cancel does nothing more.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		}

		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}

		return dialog;
	 }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case DIALOG_TRACK_INFO: {
			// Each section (artist, album, year, trackInfoShoutcast, description) shows with its
			// heading and rule only when its text is non-empty; an empty title shows the "no
			// title" text instead.
			if(showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
				View artistHorizontalRule = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if(artistTitle != null) {	        			
						artistTitle.setVisibility(View.VISIBLE);
					}
					if(artistHorizontalRule != null) {
						artistHorizontalRule.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistTitle != null) {	        			
						artistTitle.setVisibility(View.GONE);
					}
					if(artistHorizontalRule != null) {
						artistHorizontalRule.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumTitle = trackInfoView.findViewById(R.id.album_heading);
				View albumHorizontalRule = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if(albumTitle != null) {	        			
						albumTitle.setVisibility(View.VISIBLE);
					}
					if(albumHorizontalRule != null) {
						albumHorizontalRule.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumTitle != null) {	        			
						albumTitle.setVisibility(View.GONE);
					}
					if(albumHorizontalRule != null) {
						albumHorizontalRule.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearTitle = trackInfoView.findViewById(R.id.year_heading);
				View yearHorizontalRule = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if(yearTitle != null) {	        			
						yearTitle.setVisibility(View.VISIBLE);
					}
					if(yearHorizontalRule != null) {
						yearHorizontalRule.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearTitle != null) {	        			
						yearTitle.setVisibility(View.GONE);
					}
					if(yearHorizontalRule != null) {
						yearHorizontalRule.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastHorizontalRule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if(shoutcastTitle != null) {	        			
						shoutcastTitle.setVisibility(View.VISIBLE);
					}
					if(shoutcastHorizontalRule != null) {
						shoutcastHorizontalRule.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastTitle != null) {	        			
						shoutcastTitle.setVisibility(View.GONE);
					}
					if(shoutcastHorizontalRule != null) {
						shoutcastHorizontalRule.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
				View descriptionHorizontalRule = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if(descriptionTitle != null) {	        			
						descriptionTitle.setVisibility(View.VISIBLE);
					}
					if(descriptionHorizontalRule != null) {
						descriptionHorizontalRule.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posted so the saved scroll applies after the dialog's layout.
							scrollView.post(new Runnable() {
		                @Override
		                public void run() {
		                	scrollView.scrollTo(0, trackInfoScrollY);
		                }
		            });
						}
					}
				}
				else {
					if(descriptionTitle != null) {	        			
						descriptionTitle.setVisibility(View.GONE);
					}
					if(descriptionHorizontalRule != null) {
						descriptionHorizontalRule.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		}

		case DIALOG_GETTING_TRACK_INFO: {
			// Runs every time the progress dialog is prepared, so each show starts a new fetch for
			// the pending item.
			final AudioItem selectedItem = pendingTrackInfoItem;
			if(selectedItem == null) {
				if(handler != null) {
					// Without an item, the removal and toast are posted so they run after
					// showDialog has returned.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio592402.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
						}
					});
				}
				return;
			}

			// A live stream fetches its URI unless it equals lastErrorHtml, in which case the info
			// is shown at once.
			if(selectedItem.type.isLiveStream()) {
				String liveHtml = selectedItem.uri;
				if(isNewHtml(liveHtml)) {
					pendingTrackInfoItem = selectedItem;
					Fetcher fetchTask = new Fetcher(new Audio592402_FetchCallback(this, selectedItem));
					trackInfoTask = fetchTask;
					fetchTask.execute(new String[] {liveHtml});
				}
				else {
					handler.post(new Audio592402_ShowTrackInfo(this, selectedItem));
				}
			}
			else {
				pendingTrackInfoItem = selectedItem;
				TrackInfoCallback metadataCallback = new Audio592402_TrackInfoCallback(this, selectedItem);

				if(selectedItem.isAsset()) {
					AssetLoadTask assetTask = new AssetLoadTask(metadataCallback);
					trackInfoTask = assetTask;
					try {
						String uri = selectedItem.uri;
						String folder = playlist.folder;
						// A non-empty playlist folder prefixes the asset path. Example: folder
						// "music" and uri "a.mp3" open "music/a.mp3".
						if((folder != null) && !"".equals(folder)) {
							uri = folder + "/" + uri;
						}
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
					}
					catch(IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if(handler != null) {
							handler.post(new Audio592402_ShowTrackInfoError(this));
						}
					}
				}
				else {
					RemoteInfoTask remoteTask = new RemoteInfoTask(metadataCallback);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[] {selectedItem.uri});
				}
			}
			break;
		}

		default:
			break;
		}
	}

	private boolean isNewHtml(String html) {
		// A null text is never new; any other text is new unless it equals lastErrorHtml.
		boolean isNew = false;
		if((html != null) && !html.equals(lastErrorHtml)) {
			isNew = true;
		}
		return isNew;
	}
	
	/**
	 * Called with a fetch result: the task and pending item are cleared at once, and on the
	 * handler the progress dialog is removed, the old picture reset, the fields filled, the scroll
	 * reset to 0 and the info dialog shown.
	 */
	void showTrackInfo(final AudioItem item, final FetchResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					resetTrackInfo(Audio592402.this);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}});
		}
	}

	private void fillTrackInfo(AudioItem item, FetchResult result) {
		String metadata;
		// FetchResult.empty() is compared by reference. With a real result, a non-empty song title
		// goes after the track title and a blank line, and trackInfoShoutcast gets status,
		// listener, peak, max and bitrate lines.
		if((result != null) && (result != FetchResult.empty())) {
			String newLine = System.getProperty("line.separator");
			if(result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}

			metadata = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			metadata += newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
			metadata += newLine + getString(R.string.metadata_peak_listeners, result.peakListeners);
			metadata += newLine + getString(R.string.metadata_max_listeners, result.maxListeners);
			metadata += newLine + getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			metadata = "";
		}
		trackInfoShoutcast = metadata;

		// Artist, album and year are cleared, and the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the track-info picture: the running picture task is cancelled, and the image in the
	 * info view is emptied and hidden.
	 */
	static void resetTrackInfo(Audio592402 owner) {
		if(owner.trackInfoBitmapTask != null) {
			owner.trackInfoBitmapTask.cancel(true);
			owner.trackInfoBitmapTask = null;
		}
		owner.trackInfoBitmap = null;
		if(owner.trackInfoView != null) {
			// Assumes the inflated info layout has a track_info_image view.
			ImageView imageView = (ImageView)owner.trackInfoView.findViewById(R.id.track_info_image);
			imageView.setImageDrawable(null);
			imageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes the pending item, clearing it and the metadata task as showTrackInfo does, and starts
	 * loading its embedded picture. A live stream has none.
	 */
	static void refreshTrackInfo(Audio592402 owner) {
		AudioItem item = owner.pendingTrackInfoItem;
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		if((item == null) || item.type.isLiveStream()) {
			return;
		}
		// Without a playlist the picture task gets a null folder.
		TrackInfoBitmapTask task = new TrackInfoBitmapTask(owner, item, (owner.playlist != null) ? owner.playlist.folder : null);
		owner.trackInfoBitmapTask = task;
		task.execute();
	}

	/**
	 * Shows the loaded picture in the info view, or empties and hides the image when there is none.
	 */
	static void prepareTrackInfoDialog(Audio592402 owner) {
		if(owner.trackInfoView != null) {
			AspectRatioImageView imageView = (AspectRatioImageView)owner.trackInfoView.findViewById(R.id.track_info_image);
			if(owner.trackInfoBitmap != null) {
				imageView.setImageBitmap(owner.trackInfoBitmap);
				imageView.setVisibility(View.VISIBLE);
			}
			else {
				imageView.setImageDrawable(null);
				imageView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads a track's embedded picture off the UI thread. The result is null when the track has no
	 * picture or cannot be read. Only the owner's current picture task delivers its result.
	 */
	static final class TrackInfoBitmapTask extends AsyncTask<Void, Void, Bitmap> {
		final Audio592402 owner;
		final AudioItem item;
		final String folder;

		TrackInfoBitmapTask(Audio592402 owner, AudioItem item, String folder) {
			this.owner = owner;
			this.item = item;
			this.folder = folder;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return MetadataLoadTask.readPicture(owner, folder, item);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if(owner.trackInfoBitmapTask == this) {
				owner.trackInfoBitmap = result;
				prepareTrackInfoDialog(owner);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void applyThemeColors(int defaultColor) {
		// -1 means no colour supplied: the toolbar theme's text colour is used, and without a
		// theme the previous defaultColor stays.
		if(defaultColor == -1) {
			int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if(themeResId != 0) {
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				this.defaultColor = defaultColor;
			}
		}
		else {
			this.defaultColor = defaultColor;
		}

		// iconColor is the theme's secondary colour, falling back to defaultColor when no toolbar
		// theme is set.
		iconColor = this.defaultColor;
		int themeResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if(themeResId != 0) {
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.defaultColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(this.defaultColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(this.defaultColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(this.defaultColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the controls bar unchanged; the foreground, possibly -1, goes
		// to applyThemeColors.
		if(backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(foregroundColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio592402_activity_title);

		// The controls layout must be inflated before the button lookups below can find anything.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if(viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if(button != null) {
			button.setOnClickListener(this);
		}

		// The list is set up before any playlist is built, because refreshPlaylistView and
		// playTrack use recyclerView.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appLabelResId == -1) {
			appLabelResId = AppNames.getNameIndex(this);
		}

		boolean updatePlaylist = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
			lastErrorHtml = savedInstanceState.getString(TRACK_INFO_LAST_BAD_HTML_KEY);
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(TRACK_INFO_PARCEL_KEY);
			// A track-info fetch in progress means the playlist must be reloaded fresh.
			updatePlaylist = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if(statusText != null) {
				setTrackTitleText(statusText);
			}

			showRefreshProgress = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		if(intent != null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION_FLAG, false);
		}

		pendingPlaylistRefresh = false;
		// Unless the manager is already loading, a non-expandable playlist is built straight from
		// the resource arrays and shown; an expandable one is loaded from file and gets the
		// refresh action.
		if(!Audio592402_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio592402_track_types, R.array.Audio592402_track_files);
			if(!playlistExpandable) {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = ("Audio592402" + "/playlist_1031984" + "_879380" + "_592402");
				builder = builder.addTracks(this, R.array.Audio592402_track_files, R.array.Audio592402_track_titles, R.array.Audio592402_track_descriptions, R.array.Audio592402_track_types);
				builder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
				builder.order = getShuffleMode(); 
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName(); 
				playlist = builder.build();

				refreshPlaylistView();
			}
			else {
				needRefreshAction = true;
				// Example: restoring an open info dialog or a pending info fetch gives max age 0;
				// otherwise one day.
				long maxAge = showingTrackInfo || updatePlaylist ? 0 : AlarmManager.INTERVAL_DAY;
				loadPlaylist(maxAge);
			}
		}
		else {
			// While the manager is busy, only a fresh start recomputes the flags, and the spinner
			// shows if an expansion is running.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio592402_track_types, R.array.Audio592402_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio592402_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// The metadata task is cancelled and references dropped before the superclass tears down.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
}
