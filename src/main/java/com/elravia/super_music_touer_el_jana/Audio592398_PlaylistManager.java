package com.elravia.super_music_touer_el_jana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elravia.super_music_touer_el_jana.Playlist.PlaylistBuilder;
import com.elravia.super_music_touer_el_jana.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
	IntentService that loads, expands and saves playlists.
	<p>
	Provides access to the current playlist and broadcasts the results of its actions locally.
*/
public class Audio592398_PlaylistManager extends IntentService {
	/** Action to load a playlist. */
	private static final String ACTION_LOAD = "com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.action.LOAD";
	/** Action to expand the current playlist. */
	private static final String ACTION_EXPAND = "com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.action.EXPAND";
	/** Action to save the current playlist. */
	private static final String ACTION_SAVE = "com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.action.SAVE";
	/** Action to cancel whatever the service is doing. */
	private static final String ACTION_CANCEL = "com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.action.CANCEL";

	/** Broadcast sent when the playlist has been loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast sent when the playlist has been saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast sent when the playlist has been expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast sent when the playlist has not been loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast sent when an error was encountered. */
	private static final String BROADCAST_ERROR = "com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.broadcast.ERROR";                               

	/** Preferences file for the playlist manager. */	
	private static final String PREFERENCES_FILE = "com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager";
	/** Playlist manager preference. */
	private static final String PREFERENCES_STATUS = "STATUS";
	/** Default maximum age of playlist, in milliseconds. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;  // 1 day
	
	/**
 	* The name of the extra data in the broadcast Intent that indicates the current status of the PlaylistManager service, if any. 
 	*/
	private static final String EXTRA_STATUS = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.STATUS";
	/**
 	* The name of the extra data that indicates the filename of the playlist, if any. 
 	*/
	private static final String EXTRA_FILENAME = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME";
	/** The name of the extra data in the trigger Intent that indicates the maximum allowable age of the playlist, if any. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
 	* The name of the extra data in the trigger Intent that indicates the playlist item titles resource ID, if any. 
 	*/
	private static final String EXTRA_TITLES_RES_ID = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.TITLES_RES_ID";

	/**
 	* The name of the extra data in the trigger Intent that indicates the playlist item descriptions resource ID, if any. 
 	*/
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
 	* The name of the extra data in the trigger Intent that indicates the playlist item file names resource ID, if any. 
 	*/
	private static final String EXTRA_FILES_RES_ID = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILES_RES_ID";
	
	/**
 	* The name of the extra data in the trigger Intent that indicates the playlist item track types resource ID, if any. 
 	*/
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
 	* The name of the extra data in the broadcast Intent that indicates the ID of the playlist, if any. 
 	*/
	private static final String EXTRA_PLAYLIST_ID = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.PLAYLIST_ID";
		
	/**
 	* The name of the extra data in the trigger Intent that indicates whether to save the playlist after expanding, if any.
 	*/
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elravia.super_music_touer_el_jana.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** The current playlist. */
	private static Playlist currentPlaylist = null;
	/** Whether cancellation was requested by the cancel action. */
	private volatile boolean cancelRequested = false;
	/** The current status of the intent service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** The store used to load or save a playlist. */
	private volatile PlaylistLoader playlistLoader = null;
	/** The builder used to expand the current playlist. */
	private volatile PlaylistBuilder playlistBuilder = null;
	
	/** Broadcasts Intents within the application. */
	private LocalBroadcastManager broadcastManager;	

  /** Constructor. */
	public Audio592398_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio592398_PlaylistManager");
	}
		
	/** Creates an intent for a load request. */
	static Intent createLoadIntent(Context context, String filename) {	
		// A max age of 0 turns off the staleness check in loadPlaylist, so any saved age is
		// accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio592398_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

  /** Loads the playlist from the given file; returns null if it is stale, cancelled or could not be loaded. */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
		// The field is replaced on every load and save, so cancellation reaches whichever store is
		// current.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
		 		// The time is taken before loading, so age is measured from the start of the load.
		 		// A saved time in the future gives a negative age, which counts as stale when a
		 		// max age is set.
		 		long timestamp = System.currentTimeMillis();					
				playlistLoader.load(this, filename);
				// A cancelled store returns null without changing the status the caller set; a
				// failed one returns null with ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Not cancelled and not failed.
					long age = timestamp - playlistLoader.timestamp;
					if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs))) {
				    playlist = playlistLoader.getPlaylist(this);
			    	setStatus(PlaylistStatus.FRESH);
			    	
		 		  // AudioService is told before onHandleIntent assigns currentPlaylist.
		 		  AudioService.onPlaylistLoaded(playlist);
				  }
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/** Retrieves the status stored in the playlist manager's preferences. */	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		// The status is kept in preferences so the static queries work without a service instance.
		// valueOf throws if the stored text is not a constant name.
		if (prefs != null)
			if (prefs.contains(PREFERENCES_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/** Retrieves the name prefix of the PlaylistManager. */	
	public static String getActionPrefix() {
		return PREFERENCES_FILE + ".";
	}
		
	/** Sets the current playlist. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Saves a playlist. */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
    	setStatus(PlaylistStatus.SAVING);
     	playlistLoader = new PlaylistLoader(playlist);
     	if (playlistLoader == null)
     		return;
     	
     	try {
     		playlistLoader.save(this, filename);
      	// SAVED is set only after save returns. An IOException falls through to the error path
      	// below.
      	setStatus(PlaylistStatus.SAVED);
      	
    		Intent intent = new Intent();
    		
        // Set the action and category of the intent.
    		intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
      	
        intent.putExtra(EXTRA_FILENAME, filename);	    	           	    	
        
    		// Broadcast that the playlist was saved.
        broadcastManager.sendBroadcast(intent);
    		// Returning here skips the error status and broadcast below.
    		return;
      }
     	catch (IOException e) {
     		e.printStackTrace();
     	}     			
		}	
   	
	  setStatus(PlaylistStatus.ERROR_SAVING);
	  broadcastError(filename, null);
	}

	/** Sets the status of the service. */
	private void setStatus(PlaylistStatus status) {
		// The field is volatile because onStartCommand and onDestroy read it on the main thread.
		// commit() writes synchronously, so getStatus sees the new value at once.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);			
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}						
	}
	
	/** Returns whether the service is busy expanding the current playlist. */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING); 
	}

	/** Returns whether the service is busy loading a playlist. */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as busy for both loading and saving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/** Returns whether the service is busy saving the current playlist. */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); 
	}
	
	/** Broadcasts an error Intent. */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
    // Set the action and category of the intent.
		intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
  	
    // The extra carries the status at the time of the broadcast.
    intent.putExtra(EXTRA_STATUS, status.name());
    
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    
		// Broadcast the error.
    broadcastManager.sendBroadcast(intent);
	}

	/** Creates the service. */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Returns the current playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** Destroys the service and releases all of its resources. */
	@Override
	public void onDestroy() {
		// Cancel unfinished work unless a playlist is being saved.
		if ((status != PlaylistStatus.SAVING)
			 && (playlistLoader != null))
		{	
			// A store is not cancelled while the status is SAVING. Otherwise a running or pending
			// store is marked CANCELLED.
			if (playlistLoader.isRunning() || playlistLoader.isPending())
		  	playlistLoader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
		}
		
		if ((playlistBuilder!= null) && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
			playlistBuilder.cancel();
		
		super.onDestroy();
	}
	
	/** Handles the intent actions. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
		
			// Check whether the intent action is a request to load a playlist.
			if (ACTION_LOAD.equals(action)) {
        Playlist playlist = null;

        // LOADING is stored before the filename is checked.
        setStatus(PlaylistStatus.LOADING);

				// Retrieve the intent parameters.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent. Intents from
				// createLoadIntent carry 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		
	     	if ((filename == null) || ("".equals(filename))) {
        	setStatus(PlaylistStatus.ERROR_LOADING);
	     		broadcastError(filename, null);
        	return;
      	}

      	playlist = loadPlaylist(filename, maxAgeMillisecs);
      	// Any of the three cancel signals reports CANCELLED_LOADING instead of a result.
      	if (   (cancelRequested)
      			|| ((playlistLoader != null) && (playlistLoader.isCancelled()))
      			|| ((playlistBuilder != null) && (playlistBuilder.isCancelled())) )
      	{
      		// User cancelled loading the playlist.
      		setStatus(PlaylistStatus.CANCELLED_LOADING);
      		broadcastError(filename, null);
      		return;
      	}
      	
      	if (playlist != null) {   	
        	// A playlist was loaded successfully.
      		if (playlist != null) {
		    		Intent broadcastIntent = new Intent();
		    		
		        // Set the action and category of the intent.
		    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		      	
		        // currentPlaylist is set before broadcasting, so receivers calling
		        // getCurrentPlaylist see the new playlist.
		        currentPlaylist = playlist;
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        
		    		// Broadcast the playlist.
		        broadcastManager.sendBroadcast(broadcastIntent);
					}
					
        	return;
      	}
      	
    		// A null playlist without cancellation means stale, not found, load error or a failed
    		// store. The status extra says which.
    		Intent broadcastIntent = new Intent();
    		
        // Set the action and category of the intent.
	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());        
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);        
        
        // Broadcast that the playlist was not loaded.
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }

			// Check whether the intent action is a request to expand the current playlist.
			if (ACTION_EXPAND.equals(action)) {
        Resources res;
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Expansion works on the static current playlist. Without one it fails with
        // ERROR_EXPANDING.
        Playlist playlistTarget = currentPlaylist;
        if(playlistTarget == null)  {
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
        	broadcastError(null, null);
		      return;
	      }	
        
				String playlistId = playlistTarget.id;
        
				// Retrieve the intent parameters.
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
																&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
      	if (cancelRequested) {
      		// User cancelled expanding the playlist.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistTarget.id);
          playlistTarget = null;
          return;
        }
      	
	      if (playlistTarget != null) {
					res = getResources();
	        if (res != null) {
	        	playlistBuilder = new PlaylistBuilder(playlistTarget.id, playlistTarget.name);
	        	if (playlistBuilder != null) {
	        	  String[] titles = res.getStringArray(titlesResId);
		        	String[] descriptions = res.getStringArray(descriptionsResId);
            	String[] urls = res.getStringArray(filesResId);
            	String[] trackTypes = res.getStringArray(trackTypesResId);
	           	playlistBuilder.description = playlistTarget.description;
	           	playlistBuilder.image = playlistTarget.image;
	           	playlistBuilder.creator = playlistTarget.creator;
	           	playlistBuilder.category = playlistTarget.category;
	           	playlistBuilder.ownerClassName = playlistTarget.ownerClassName;

	        		// The argument order is urls, titles, descriptions, trackTypes, which differs
	        		// from the order they are read.
	        		playlist = playlistBuilder.addTracks(urls, titles, descriptions, trackTypes).build();
	        	}
	        }
	      }
	      
				if (   (playlistBuilder != null)
		  			&& (playlistBuilder.isCancelled()) )
			  {
		  		// User cancelled expanding the playlist.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
	  				return;
		  	}

				if (playlist != null)
				{
	        setStatus(PlaylistStatus.EXPANDED);

		 		  // AudioService receives the playlist as it was before expansion. currentPlaylist
		 		  // is replaced below.
		 		  AudioService.onPlaylistExpanded(playlistTarget);			  
			  }
		 		else {
		   	  setStatus(PlaylistStatus.ERROR_EXPANDING);
		   	  broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
		    	// A playlist was expanded successfully.
		    		Intent broadcastIntent = new Intent();
		    		
		        // Set the action and category of the intent.
		    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		      	
		        currentPlaylist = playlist;
		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        
		    		// Broadcast the playlist.
		        broadcastManager.sendBroadcast(broadcastIntent);
		      }
		      // Saving comes after the expanded broadcast, so the status moves from EXPANDED to
		      // SAVING to SAVED or ERROR_SAVING.
		      if (saveAfterExpanding) {
		      	savePlaylist(playlist, filename);
		      	return;
		      }

		      return;
      }
			
			// Save the current playlist.
			if (ACTION_SAVE.equals(action)) {  	
      	// savePlaylist sets SAVING again, then fails if there is no current playlist or filename.
      	setStatus(PlaylistStatus.SAVING);
      	
     		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));     			
	      return;
      }

			// Cancelling is handled in onStartCommand.
			if (ACTION_CANCEL.equals(action)) {
	      // Nothing remains to do, because onStartCommand already acted on the cancel.
	      return;
			}
	  }
	}

	/** Starts the specified service. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (  (intent != null)
				&& (ACTION_CANCEL.equals(intent.getAction())) )
		{
			
			// onStartCommand runs on the main thread while onHandleIntent runs on the worker, so
			// the flag takes effect during the current job.
			cancelRequested = true;
    	// Cancel any loading, saving or expanding in progress.
	  	if (playlistLoader != null)
	  		playlistLoader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
 			if (playlistBuilder != null)
 				playlistBuilder.cancel();

 			// stopSelf() with no start ID stops the service even with intents queued, and
 			// onDestroy then cancels running work.
 			stopSelf();
		}
		
		// The cancel intent still goes through super, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
