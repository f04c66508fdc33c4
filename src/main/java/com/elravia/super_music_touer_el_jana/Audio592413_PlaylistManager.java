/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and through a status name kept in private
 * shared preferences. Loading reads a file through Playlist.PlaylistLoader and rejects the result
 * as stale when it is older than a caller-given age. Expanding rebuilds the current playlist with
 * tracks from four string-array resources and can then save it. The result of a load or expand is
 * kept in a static field, and save writes whatever that field holds, so a load or expand must come
 * first. Cancel requests are caught in onStartCommand on the main thread, which flags the running
 * loader or builder.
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

public class Audio592413_PlaylistManager extends IntentService {
	/**
	 * Set on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile. It holds either the loading or the saving loader, whichever ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request and checked by both load and expand; nothing in this class clears
	 * it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio592413_PlaylistManager() {
		super("Audio592413_PlaylistManager");
	}
	
	/**
	 * Prefix for the action and broadcast names. The EXTRA_ keys below do not use it.
	 */
	public static String getPrefix() {
		return "com.elravia.super_music_touer_el_jana.Audio592413.PlaylistManager.";
	}

	/**
	 * These values come from a method call, so they are not compile-time constants and cannot be
	 * used as switch case labels.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_ERROR =
			getPrefix() + "broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_SAVED =
			getPrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
			getPrefix() + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_FILENAME = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The preferences file under this name holds a single key, "STATUS", with a PlaylistStatus
	 * constant name. The static helpers can therefore query it without a running service.
	 */
	static final String PREFS_NAME = "com.elravia.super_music_touer_el_jana.Audio592413.PlaylistManager";
	
	/**
	 * In-memory copy of the persisted status. It is written only through setStatus, and
	 * broadcastError reports it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a destroyed service instance within the process and is shared with
	 * callers through the getter and setter.
	 */
	private static Playlist currentPlaylist;
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				context.getSharedPreferences(Audio592413_PlaylistManager.PREFS_NAME,
						Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusStr = settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist checks only when it is
	 * above 0. A load intent without this extra defaults to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio592413_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The check skips cancelling while saving, because the loader field then holds the saver,
		// and this check leaves it running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here on the worker thread, one at a time and in the order queued.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				readPlaylist(intent);
			} else if (ACTION_EXPAND.equals(action)) {
				expandPlaylist(intent);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist holds when this intent is handled, not when
				// it was sent.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings =
				getSharedPreferences(
						Audio592413_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra lets receivers tell which failure occurred. Filename and id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the loaded playlist or null, with the reason left in the status. For example, with
	 * maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now, the age of 90000000 is
	 * greater than the limit, so the status becomes STALE and the method returns null.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load. A timestamp later than this gives a negative age,
				// which is treated as stale.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					Playlist playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before readPlaylist stores the result in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Reached on cancellation, on failure without an exception, or on an exception. If the
		// load was only cancelled, the status is left as it was.
		return null;
	}

	private void readPlaylist(Intent intent) {
		setStatus(PlaylistStatus.LOADING);
		String filename =
				intent.getStringExtra(EXTRA_FILENAME);
		long maxAgeMillisecs =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		// Cancellation is tested before success, so a playlist that did load is discarded and
		// CANCELLED_LOADING replaces FRESH. A cancelled builder left over from an earlier expand
		// also counts.
		if (cancelled || (loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		} else if (playlist != null) {
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist changes only on a successful, uncancelled load.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status name says why loading failed: STALE, NOT_FOUND or ERROR_LOADING. When the
			// load was cancelled without the flags being seen, it stays LOADING.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Wraps the playlist in a new loader and replaces the loader field. From then on, onDestroy
	 * sees that saver, guarded by the SAVING status.
	 */
	private void savePlaylist(final Playlist playlist,
			String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Builds a new playlist with the current playlist's id, name and metadata plus the tracks from
	 * resources. The new playlist replaces currentPlaylist only when building succeeded and was
	 * not cancelled.
	 */
	private void expandPlaylist(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
		final Playlist playlist = currentPlaylist;
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		final String playlistId = playlist.id;
		// Each id must name a string-array resource. The default 0 names none, and getStringArray
		// then throws Resources.NotFoundException.
		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A missing filename extra gives null, and "".equals(null) is false, so the save flag can
		// still be true. savePlaylist then rejects the null name with ERROR_SAVING.
		final boolean saveTrackList =
				!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
		Playlist newPlaylist = null;
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return;
		} else if (playlist != null) {
			final Resources res = getResources();
			if (res != null) {
				expander = new Playlist.PlaylistBuilder(playlist.id,
						playlist.name);
				if (expander != null) {
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions =
							res.getStringArray(descriptionsResId);
					final String[] trackTypes =
							res.getStringArray(trackTypesResId);
					// These fields are not taken by the builder constructor, so they are copied
					// across one by one.
					expander.description = playlist.description;
					expander.image = playlist.image;
					expander.category = playlist.category;
					expander.creator = playlist.creator;
					expander.ownerClassName = playlist.ownerClassName;
					newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
							.build();
				}
			}
		}
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		} else if (newPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);
			if (newPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = newPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			if (saveTrackList) {
				// The save runs in this same worker call. The status moves from EXPANDED to SAVING
				// and then to SAVED or ERROR_SAVING, so the final status reflects the save.
				savePlaylist(newPlaylist, filename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
		             loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		        }
		        if (expander != null) {
		            expander.cancel();
		        }
				// Stopping leads to onDestroy, which cancels any loader or builder still pending
				// unless a save is in progress.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
