/*
 * Shows a playlist of audio tracks as a list and drives playback through a bound audio service,
 * keeping the on-screen controls (seek bar, times, title, play/pause, shuffle and repeat
 * indicators) in step with it. On start-up the playlist is either built straight from resource
 * arrays or requested from a playlist-manager service, whose load, expand and error broadcasts are
 * handled by a receiver that installs the result and hands it to the playback service. Two service
 * connections, one for playback and one for the audio cache, are bound in onStart and unbound in
 * onStop, and local broadcast receivers are registered and unregistered in the same pair.
 * Per-track context menus open a track-info dialog, set ringtone, notification or alarm sounds
 * after permission checks, share the track and drive cache downloads. A background task reconciles
 * the cache records with the files on disk and with the current playback state.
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
 * Three listener roles: onClick handles the control buttons, onTrackClicked handles list rows, and
 * onCreateTrackContextMenu builds each row's long-press menu.
 */
public class Audio592398 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuListener {
   /**
    * Background colour taken from onToolbarSwatchReady and painted on the music controls bar. It
    * stays 0 until a swatch other than -1 arrives.
    */
   private int mToolbarColor;
   /**
    * -1 means the label index has not been looked up yet. onCreate fills it from AppNames, and the
    * share actions use it for the fallback "listening to <app name>" text.
    */
   int mAppLabelResId = -1;
   /**
    * Together with mPendingTrackIndex, this remembers which sound action and row were requested
    * while a permission dialog or the system settings screen is open. -1 in either means nothing
    * is pending. Every outcome path resets both.
    */
   private int mPendingRequestCode = -1;
   private int mPendingTrackIndex = -1;
   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlaybackMode mPlaybackSource = PlaybackMode.STREAM;
   /**
    * One Toast is created lazily by showToast and then reused, with only its text replaced on each
    * message.
    */
   private Toast mToast = null;
   /**
    * Both colours start as this default. applyThemeColors overwrites them: primary tints play,
    * pause, prev, next, title and times and marks an active shuffle or repeat mode, and secondary
    * marks an inactive one.
    */
   private int mPrimaryColor = 0xDFFFFFFF;
   private int mSecondaryColor = 0xDFFFFFFF;
   protected RecyclerView mRecycler;
   protected LinearLayoutManager mLayoutManager;
   /**
    * The playlist the list shows. It can be replaced by the service's instance when the service
    * connects with the same playlist, or by the manager's instance when a load or expand broadcast
    * arrives.
    */
   private Playlist mPlaylist;
   /**
    * mServiceBound becomes true only in onServiceConnected, while mBindingPending is set as soon
    * as bindService is called. onStart and playTrack check both so they do not bind twice, and
    * onStop unbinds when either is set.
    */
   private boolean mServiceBound = false;
   private boolean mBindingPending = false;
   /**
    * Taken from the binder in onServiceConnected and set to null in onDestroy. Many paths check it
    * for null because the list and controls can be used before the connection arrives.
    */
   private AudioService mService;
   private AudioCacheApi mServiceFacade;
   /**
    * Set by the cache connection. The sync task and the download actions need mCacheService;
    * without it the download actions fall back to starting AudioCacheService with an intent.
    */
   private boolean mCacheBound;
   private AudioCacheService mCacheService;
   /**
    * These flags decide which entries the track context menu and the options menu offer. Each
    * context-menu action checks its flag again before running.
    */
   private boolean mContextRingtoneEnabled = true;
   private boolean mContextNotificationEnabled = true;
   private boolean mContextAlarmEnabled = true;
   private boolean mContextShareEnabled = true;
   private boolean mOptionsShareEnabled = true;
   /**
    * These control views are looked up lazily by the setters and refreshPlaybackUi. onStop sets
    * mNowPlaying and mProgress to null so they are looked up again after a restart.
    */
   private SeekBar mProgress;
   private TextView mCurrentTime;
   private TextView mTotalTime;
   private TextView mNowPlaying;
   private ImageButton mPlay;
   private ImageButton mPause;
   /**
    * Flipped on every blinker tick, so the current-time text alternates between visible and
    * invisible while playback is paused.
    */
   private boolean mBlinkTime = false;
   private LocalBroadcastManager mBroadcastManager;
   /**
    * At most one cache-sync task runs at a time. startCacheSync starts one only when this is null,
    * and onStop cancels it and clears the field so the next start can run a new one.
    */
   private PlaylistCacheTask mPlaylistCacheTask;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is used
    * once by onServiceConnected or refreshAdapter, whichever has both playlist and service first,
    * and is then reset to -1.
    */
   private int mAutoPlayTrack = -1;


   /**
    * Binding results for the playback service. On connect it takes the service, refreshes the
    * controls, reconciles the service's playlist with the one shown here and runs any pending
    * auto-play.
    */
   private ServiceConnection mServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName i_className, IBinder i_service) {
         // The service object comes through the binder's serviceReference, and a null result is
         // allowed for: the steps below check mService, and refreshPlaybackUi shows the idle state
         // when it is null.
         mService = (AudioService) ((ServiceBinder) i_service).serviceReference.get();
         mServiceBound = true;
         // The controls are refreshed before the playlists are reconciled, so even when no
         // playlist is loaded yet they show the service's state or the "no track" placeholder.
         refreshPlaybackUi();
         // A service that is paused on this playlist is shown by blinking the current time, just
         // as the Paused broadcast does.
         if (mService != null && isPlaylistActive()) {
            if (mService.getState() == AudioService.PlayerState.Paused) {
               if (mBlinker != null) {
                  mBlinker.start();
               }
            }
         }
         if (mPlaylist != null && mService != null) {
            Playlist servicePlaylist = mService.getPlaylist();
            // An empty or missing service playlist is replaced with ours, and the resume position
            // is reset so playback does not jump into an old offset.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               // the service has no playlist yet, so hand it ours
               mService.setPlaylist(mPlaylist);
               mService.resumePosition = 0;
               mService.setResumePlayback(false);
            } else {
               // the service already holds this playlist, so take its current version
               if (mPlaylist.isSamePlaylist(servicePlaylist)) {
                  // Adopting the service's instance makes the activity and the service share one
                  // object, so cursor moves made by the service show in the list. The adapter is
                  // pointed at the same instance.
                  mPlaylist = servicePlaylist;
                  mService.resumePosition = 0;
                  mService.setResumePlayback(false);
                  AudioListAdapter adapter = (AudioListAdapter) mRecycler.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            // An explicit track from the intent takes priority over mPendingAutoPlay's "play from
            // the first track". Both are cleared so auto-play happens only once per launch.
            if (mAutoPlayTrack >= 0) {
               playTrack(mAutoPlayTrack);
               mAutoPlayTrack = -1;
               mPendingAutoPlay = false;
            } else if (mPendingAutoPlay) {
               playTrack(0);
               mPendingAutoPlay = false;
            }
         }

         // The indicators are redrawn from the saved preferences, because the service connection
         // can arrive after onCreate has already drawn them.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName i_className) {
         // Only the bound flag is cleared. mService keeps its old reference until onDestroy.
         mServiceBound = false;
      }
   };
   /**
    * Binding results for the cache service. On connect it switches to the shared cache record
    * file, merges this screen's own record file into it, and then tries to start the sync task,
    * which needs both the playlist and this service.
    */
   private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName i_className, IBinder i_service) {
         mCacheService = (AudioCacheService) ((ServiceBinder) i_service).serviceReference.get();
         mCacheBound = true;
         mCacheService.switchFile("audio_cache.dat");
         mCacheService.mergeFile("Audio592398_cache.dat");
         startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName i_className) {
         mCacheBound = false;
         // Losing the cache service also clears mServiceFacade.
         mServiceFacade = null;
      }
   };


   /**
    * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
    * under the "material" theme.
    */
   private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
   private static boolean sEnabled = true;
   /**
    * Each tick hides or shows the current-time text in turn. Paused states call start(), and
    * stopBlinking stops it and forces the text visible again.
    */
   private PeriodicBlinker mBlinker = new PeriodicBlinker(new Runnable() {
      @Override
      public final void run() {
         // The check allows for ticks that arrive before the time view has been looked up.
         if (mCurrentTime != null) {
            mCurrentTime.setVisibility(mBlinkTime ? View.VISIBLE : View.INVISIBLE);
            mBlinkTime = !mBlinkTime;
         }
      }
   });
   /**
    * Updates the seek bar and current time once a second while the service plays. The runnable
    * reposts itself only while isPlaying() is true, so it stops on its own after a pause or stop.
    * refreshPlaybackUi starts it again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (mService != null) {
            if (mProgress != null) {
               int pos = mService.getCurrentPosition();
               // -1 from the service means there is no position yet. The time text then shows 0:00
               // instead of a formatted value.
               if (pos != -1) {
                  mProgress.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.format(pos));
               } else {
                  mProgress.setProgress(pos);
                  setCurrentTimeText("0:00");
               }
               if (mService.isPlaying()) {
                  mProgress.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };
   
   /**
    * Builds the share text. Example: title "Song", album "A", artist "B" and no genre give "Song
    * (A, B)". A shareable uri is then appended after a space. Without a title the uri alone is
    * used, and without either the result is empty and not passed into the listening_to format.
    */
   private String getShareText(AudioItem track) {
      String result = "";
      if (track != null) {
         String title = track.title;
         if (title != null && title.length() > 0) {
            String album = track.album;
            String artist = track.artist;
            String genre = track.genre;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasGenre = genre != null && genre.length() > 0;
            boolean hasMetadata = hasAlbum || hasArtist || hasGenre;

            // More examples: with only genre "Jazz" the result is "Song (Jazz)"; with artist "B"
            // and genre "Jazz" it is "Song (B, Jazz)". The parentheses appear only when at least
            // one of album, artist or genre is non-empty.
            if (hasMetadata) {
               title += " (";
               if (hasAlbum) {
                  title += album;
                  if (hasArtist) {
                     title += ", " + artist;
                  }
                  if (hasGenre) {
                     title += ", " + genre;
                  }
               } else {
                  if (hasArtist) {
                     title += artist;
                     if (hasGenre) {
                        title += ", " + genre;
                     }
                  } else {
                     if (hasGenre) {
                        title += genre;
                     }
                  }
               }
               title += ")";
            }
            // Only remote tracks get their uri appended after a space. The path of a local or
            // asset track is never shared.
            if (track.isRemote()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += track.uri;
            }
            result = title;
         } else {
            String uri = track.uri;
            if (uri != null && uri.length() > 0) {
               result = track.uri;
            }
         }
      }
      // A non-empty result is placed into the listening_to string. An empty result is returned as
      // is, and the callers then build a fallback text that uses the app's name.
      return (result.length() == 0) ? result : getString(R.string.listening_to, result);
   }
   
   /**
    * Second step of setting a sound, after WRITE_SETTINGS. The request code and row are stored
    * first so onRequestPermissionsResult or the rationale dialog can finish the job. If storage
    * permission is already held, the sound is set at once and the pending values are cleared.
    */
   private void setSoundWithPermission(int requestCode, int trackIndex) {
      mPendingRequestCode = requestCode;
      mPendingTrackIndex = trackIndex;
      boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
      if (!hasPermission) {
         // When the system says a rationale should be shown, a confirm dialog comes first. OK
         // requests the permission with the stored code, and Cancel or back clears the pending
         // request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain why external storage permission is needed before asking for it.
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface i_dialog, int i_button) {
                  switch(i_button) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio592398.this, 
                                                          new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                          mPendingRequestCode);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        mPendingRequestCode = -1;
                        mPendingTrackIndex = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface i_dialog) {
                  mPendingRequestCode = -1;
                  mPendingTrackIndex = -1;
               }
            };
            showConfirmDialog(message, listener, canceler);
            
            // Returning here means the permission is requested only from the dialog's OK button,
            // never twice.
            return;
         }

         // No explanation needed, so request the permission directly.
         ActivityCompat.requestPermissions(this, 
                                           new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                           requestCode);
      } else { // have permission already, so set tone
         // The request code picks the RingtoneManager type: 1 is ringtone, 2 is notification and 3
         // is alarm. Any other code sets nothing but still clears the pending values.
         switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
               setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
               setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_CODE_SET_ALARM_SOUND:
               setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         mPendingRequestCode = -1;
         mPendingTrackIndex = -1;
      }
   }
   
   /**
    * Asks the playlist-manager service to load the saved JSON playlist, passing the maximum age in
    * milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that
    * follow; NOT_LOADED leads to expandPlaylist.
    */
   private void loadPlaylistWithMaxAge(long i_maxAge) {
      Intent i = new Intent("com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.action.LOAD", 
                            null, 
                            this, 
                            Audio592398_PlaylistManager.class);
      i.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME", "Audio592398_playlist.json");
      i.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.MAX_AGE_MILLISECS", i_maxAge);
      startService(i);
   }
   
   /**
    * State of the track-info dialog. These fields survive recreation: onSaveInstanceState writes
    * them and onCreate reads them back under the same keys.
    */
   boolean mShowingTrackInfo;
   String mTrackInfoAlbum;
   String mTrackInfoArtist;
   String mTrackInfoYear;
   String mTrackInfoTitle;
   String mTrackInfoShoutcast;
   String mTrackInfoDescription;
   int mTrackInfoScrollY;
   /**
    * The track whose information is being fetched. A non-null value makes onCreate treat a fetch
    * as pending, and it is saved as a parcelable under "GettingTrackInfo".
    */
   AudioItem mPendingTrackInfoItem;
   /**
    * The running metadata task. The progress dialog's cancel and onDestroy cancel it.
    */
   MetadataLoadTask mTrackInfoTask;
   private View mTrackInfoView;
   /**
    * Declared volatile. hasNewBadHtml compares uris with it, and it is saved under the
    * "LastBad7Html" key.
    */
   volatile String mBadHtml;
   Bitmap mTrackInfoBitmap;
   AsyncTask mTrackInfoBitmapTask;
   
   /**
    * Finishes a stream-status lookup: the task and pending item are cleared at once, and the
    * dialog work is posted to handler, so it runs on the thread that created the activity.
    */
   void showTrackInfo(final AudioItem i_track, final FetchResult i_status) {
      mTrackInfoTask = null;
      mPendingTrackInfoItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog is removed rather than dismissed, so the next showDialog goes
               // through onCreateDialog again.
               removeDialog(DIALOG_TRACK_INFO_PROGRESS);
               resetTrackInfo(Audio592398.this);
               String statusText = "";
               // FetchResult.empty() is compared by identity, so only a real result adds status
               // lines. A non-zero streamStatus counts as online.
               if (i_status != null && i_status != FetchResult.empty()) {
                  String delim = System.getProperty("line.separator");
                  boolean online = (i_status.streamStatus != 0);
                  mTrackInfoTitle = i_status.getSongTitle();
                  if (mTrackInfoTitle.length() > 0) {
                     // Example: track "Radio One" with song title "Artist - Song" gives "Radio
                     // One", two line breaks, then "Artist - Song". An empty song title leaves
                     // just the track title.
                     mTrackInfoTitle = i_track.title + delim + delim + mTrackInfoTitle;
                  } else {
                     mTrackInfoTitle = i_track.title;
                  }
                  statusText += getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  statusText += delim;
                  statusText += getString(R.string.metadata_current_listeners, i_status.currentListeners, i_status.uniqueListeners);
                  statusText += delim;
                  statusText += getString(R.string.metadata_peak_listeners, i_status.peakListeners);
                  statusText += delim;
                  statusText += getString(R.string.metadata_max_listeners, i_status.maxListeners);
                  statusText += delim;
                  statusText += getString(R.string.metadata_bitrate, i_status.bitrate);
               } else {
                  mTrackInfoTitle = i_track.title;
               }
               // A stream result carries no artist, album or year, so these fields are blanked.
               // onPrepareDialog then hides their sections.
               mTrackInfoArtist = "";
               mTrackInfoAlbum = "";
               mTrackInfoYear = "";
               mTrackInfoShoutcast = statusText;
               mTrackInfoDescription = i_track.description;
               mTrackInfoScrollY = 0;
               mShowingTrackInfo = true;
               // showDialog triggers onPrepareDialog, which copies these fields into the dialog's
               // views.
               showDialog(DIALOG_TRACK_INFO);
               hasNewBadHtml(i_track.uri);
            }
         });
      }
   }

   /**
    * Clears the track-info picture. The running picture task is cancelled, and the image in the
    * info view is emptied and hidden.
    */
   static void resetTrackInfo(Audio592398 owner) {
      if (owner.mTrackInfoBitmapTask != null) {
         // The task is cancelled and the field cleared, so an old task's result is dropped by the
         // identity check in onPostExecute.
         owner.mTrackInfoBitmapTask.cancel(true);
         owner.mTrackInfoBitmapTask = null;
      }
      owner.mTrackInfoBitmap = null;
      if (owner.mTrackInfoView != null) {
         ImageView image = (ImageView) owner.mTrackInfoView.findViewById(R.id.track_info_image);
         image.setImageDrawable(null);
         image.setVisibility(View.GONE);
      }
   }

   /**
    * Takes the pending track, clearing it and the metadata task as showTrackInfo does, and starts
    * loading its embedded picture. A live stream has none.
    */
   static void refreshTrackInfo(Audio592398 owner) {
      AudioItem item = owner.mPendingTrackInfoItem;
      owner.mTrackInfoTask = null;
      owner.mPendingTrackInfoItem = null;
      if (item == null || item.type.isLiveStream()) {
         return;
      }
      // The playlist folder is passed so the picture reader can resolve asset tracks relative to
      // it; the folder is null when no playlist is loaded.
      TrackInfoBitmapTask task = new TrackInfoBitmapTask(owner, item, (owner.mPlaylist != null) ? owner.mPlaylist.folder : null);
      owner.mTrackInfoBitmapTask = task;
      task.execute();
   }

   /**
    * Shows the loaded picture in the info view, or empties and hides the image when there is none.
    */
   static void prepareTrackInfoDialog(Audio592398 owner) {
      if (owner.mTrackInfoView != null) {
         AspectRatioImageView image = (AspectRatioImageView) owner.mTrackInfoView.findViewById(R.id.track_info_image);
         if (owner.mTrackInfoBitmap != null) {
            image.setImageBitmap(owner.mTrackInfoBitmap);
            image.setVisibility(View.VISIBLE);
         } else {
            image.setImageDrawable(null);
            image.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Reads a track's embedded picture off the UI thread. The result is null when the track has no
    * picture or cannot be read. Only the owner's current picture task delivers its result.
    */
   static final class TrackInfoBitmapTask extends AsyncTask<Void, Void, Bitmap> {
      final Audio592398 owner;
      final AudioItem item;
      final String folder;

      TrackInfoBitmapTask(Audio592398 owner, AudioItem item, String folder) {
         this.owner = owner;
         this.item = item;
         this.folder = folder;
      }

      @Override
      protected final Bitmap doInBackground(Void... params) {
         // Runs off the UI thread; readPicture gives the picture or null.
         return MetadataLoadTask.readPicture(owner, folder, item);
      }

      @Override
      protected final void onPostExecute(Bitmap result) {
         // Only the task still stored on the owner may publish. One that was replaced or reset in
         // the meantime is ignored.
         if (owner.mTrackInfoBitmapTask == this) {
            owner.mTrackInfoBitmap = result;
            prepareTrackInfoDialog(owner);
         }
      }
   }

   /**
    * SEQUENTIAL shows the shuffle icon in the secondary colour, and SHUFFLE tints the icon already
    * in place with the primary colour. Any other mode is drawn like SEQUENTIAL. Nothing happens
    * when the layout has no shuffle button.
    */
   private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
      ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (btn != null) {
         int color = mSecondaryColor;
         switch (mode) {
            case SEQUENTIAL:
               btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = mSecondaryColor;
               break;
            case SHUFFLE:
               color = mPrimaryColor;
               break;
            default:
               btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); // same as SEQUENTIAL
               color = mSecondaryColor;
               btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
               return;
         }
         btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }
   
   /**
    * Applies the order to both the activity's playlist and the service's playlist, which may be
    * separate objects. It then redraws the indicator, stores the mode in preferences and shows the
    * optional toast.
    */
   private void setShuffleMode(Playlist.PlaylistOrder order, String toastMessage) {
      if (mPlaylist != null) {
         mPlaylist.order = order;
         if (order == Playlist.PlaylistOrder.SHUFFLE) {
            mPlaylist.shuffle();
         }
      }
      Playlist audioservicePlaylist = null;
      if (mService != null) {
         audioservicePlaylist = mService.getPlaylist();
      }
      if (audioservicePlaylist != null) {
         audioservicePlaylist.order = order;
         if (order == Playlist.PlaylistOrder.SHUFFLE) {
            // The service's playlist is shuffled again only when its order differs from ours, so a
            // playlist that already matches is not reordered a second time. With no local playlist
            // it is always shuffled.
            boolean needsShuffling = (mPlaylist != null) ? !audioservicePlaylist.hasSameOrder(mPlaylist) : true;
            if (needsShuffling) {
               audioservicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(order);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // Stored by enum name; getShuffleMode reads it back with valueOf. commit() writes
            // synchronously before returning.
            editor.putString("PLAYLIST_MODE", order.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * OFF shows the repeat icon in the secondary colour, ALL_TRACKS the repeat icon in the primary
    * colour, and ONE_TRACK the repeat-one icon in the primary colour. Any other mode is drawn like
    * OFF.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
      if (btn != null) {
         int color = mSecondaryColor;
         switch (mode) {
            case OFF:
               btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = mSecondaryColor;
               break;
            case ALL_TRACKS:
               btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               btn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               color = mPrimaryColor;
               break;
            case ONE_TRACK:
               btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = mPrimaryColor;
               break;
            default:
               btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); // same as OFF
               color = mSecondaryColor;
               btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
               return;
         }
         btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }
   
   /**
    * The service gets the mode first, then the local playlist. The indicator and the REPEAT_MODE
    * preference follow, so getRepeatMode returns the new value from then on.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if (mService != null) {
         mService.setRepeatMode(mode);
      }
      if (mPlaylist != null) {
         mPlaylist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }
   
   /**
    * One listener handles both buttons and tells them apart by the button code. Dismissing with
    * back goes to the cancel listener instead, which is why callers pass both.
    */
   private void showConfirmDialog(String i_message, 
                                  DialogInterface.OnClickListener i_listener, 
                                  DialogInterface.OnCancelListener i_canceler) {
      new AlertDialog.Builder(this)
      .setMessage(i_message)
      .setPositiveButton(android.R.string.ok, i_listener)
      .setNegativeButton(android.R.string.cancel, i_listener)
      .setOnCancelListener(i_canceler)
      .create()
      .show();
   }

   /**
    * The pause button is shown only when the service plays and the service's playlist is this one.
    * Otherwise the play button is shown, so exactly one of the two is visible whenever both exist.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && isPlaylistActive();
      if (mPlay == null) {
         mPlay = (ImageButton) findViewById(R.id.play);
      }
      if (mPlay != null) {
         if (showPause) {
            mPlay.setVisibility(View.GONE);
         } else {
            mPlay.setVisibility(View.VISIBLE);
         }
      }
      if (mPause == null) {
         mPause = (ImageButton) findViewById(R.id.pause);
      }
      if (mPause != null) {
         if (showPause) {
            mPause.setVisibility(View.VISIBLE);
         } else {
            mPause.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True only when the cache service is bound, the name is non-empty, and the file at the
    * service's local path for it exists. Called from the cache-sync task's background thread.
    */
   private boolean isCacheFileAvailable(String i_filename) {
      return mCacheService != null && i_filename != null && i_filename.length() > 0
            && new File(mCacheService.getLocalPath(i_filename)).exists();
   }
   
   /**
    * True when the uri is non-null and differs from mBadHtml; a null uri gives false. For live
    * streams, onPrepareDialog uses it to choose between fetching stream status and showing an
    * empty result.
    */
   private boolean hasNewBadHtml(String i_uri) {
      return (i_uri != null && !i_uri.equals(mBadHtml));
   }

   /**
    * First step of setting a sound when the app lacks WRITE_SETTINGS. That permission cannot be
    * requested in a dialog, so OK opens the system settings screen for this package, and
    * onActivityResult resumes with the stored code and row.
    */
   private void requestSettingsPermission(int requestCode, int trackIndex) {
      mPendingRequestCode = requestCode;
      mPendingTrackIndex = trackIndex; // save for after WRITE_SETTINGS permission is granted.
      // Explain why the permission is needed before opening the system settings.
      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case DialogInterface.BUTTON_POSITIVE: // Grant permission to system settings
                  // Write settings permission is not grantable by requestPermissions(),
                  // but it can be granted through the Settings App
                  Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  i.setData(Uri.parse("package:com.elravia.super_music_touer_el_jana"));
                  startActivityForResult(i, REQUEST_CODE_SET_SETTINGS);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  mPendingRequestCode = -1;
                  mPendingTrackIndex = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener canceler = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface i_dialog) {
            mPendingRequestCode = -1;
            mPendingTrackIndex = -1;
         }
      };
      showConfirmDialog(message, okCancelListener, canceler);
   }

   /**
    * Hands a freshly loaded playlist to the service while keeping its play cursor. If the
    * service's playlist is a different playlist, the method returns without touching the service.
    * With no service playlist, the new one is handed over directly.
    */
   private void syncServicePlaylist(Playlist playlist) {
      if (mService != null && playlist != null) {
         Playlist audioservicePlaylist = mService.getPlaylist();
         if (audioservicePlaylist != null) {
            Playlist.getDefaultFilename();
            if (!audioservicePlaylist.isIdentical(mPlaylist)) {
               if (!audioservicePlaylist.isSamePlaylist(playlist)) {
                  return;
               }
               // The service's own index is trusted only if it still points at the item the
               // service is playing. Otherwise the new list is searched by item, then by uri.
               // Example: the service plays "b.mp3" and the new list holds it at 4, so the cursor
               // becomes 4.
               int index = audioservicePlaylist.getCurrentIndex();
               // see if current tracks match
               boolean accurate = index != -1 && AudioItem.areSameTrack(audioservicePlaylist.getItem(index), mService.getCurrentItem());
               if (!accurate) {
                  AudioItem currentTrack = mService.getCurrentItem();
                  if (currentTrack != null) {
                     index = playlist.indexOf(currentTrack);
                     if (index == -1) {
                        // fall back to searching by uri
                        index = playlist.indexOfUri(currentTrack.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               // An index that is not valid in the new list (-1 or out of range) leaves the new
               // playlist's cursor unchanged.
               if (playlist.isValidIndex(index)) {
                  playlist.setCurrentIndex(index); // restore the play cursor if it's still pointing at a track in the playlist
               }
            }
            // The new playlist takes the service's player state, so list rows keep showing whether
            // the service plays or is paused.
            playlist.playerState = mService.getState();
         }
         mService.setPlaylist(playlist);
         mService.resumePosition = 0;
      }
   }
   
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (mToast == null) {
            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (mToast != null) {
            mToast.setText(message);
            mToast.show();
         }
      }
   }

   /**
    * -1 means "use the toolbar theme's text colour"; any other value is used directly as the
    * primary colour. The secondary colour is derived from the primary under the toolbar theme and
    * equals it when no toolbar theme is set. Every control found in the layout is then tinted.
    */
   private void applyThemeColors(int accentColor) {
      if (accentColor == -1) {
         int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            mPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
         }
      } else {
         mPrimaryColor = accentColor;
      }
      mSecondaryColor = mPrimaryColor;
      int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
         Context toolbarContext = ThemeUtils.getThemedContext(this, themeId);
         mSecondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, mPrimaryColor);
      }
      ImageView img = (ImageView) findViewById(R.id.play);
      if (img != null) {
         img.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
      }
      img = (ImageView) findViewById(R.id.pause);
      if (img != null) {
         img.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView txt = (TextView) findViewById(R.id.track_title);
      if (txt != null) {
         txt.setTextColor(mPrimaryColor);
      }
      txt = (TextView) findViewById(R.id.time_current);
      if (txt != null) {
         txt.setTextColor(mPrimaryColor);
      }
      img = (ImageView) findViewById(R.id.prev);
      if (img != null) {
         img.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
      }
      img = (ImageView) findViewById(R.id.next);
      if (img != null) {
         img.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
      }
      img = (ImageView) findViewById(R.id.indicator_shuffle);
      if (img != null) {
         img.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
      }
      img = (ImageView) findViewById(R.id.indicator_repeat);
      if (img != null) {
         img.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
      }
      txt = (TextView) findViewById(R.id.time_total);
      if (txt != null) {
         txt.setTextColor(mPrimaryColor);
      }
   }

   /**
    * Checks run in order: external storage mounted, playlist loaded, valid row, not a live stream,
    * and for ringtones a phone service. The first check that fails shows a long toast; passing all
    * of them hands the track, folder and type to SetRingtoneService.
    */
   private void setRingtoneFromPlaylist(int trackIndex, int type) {
      boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

      if (!externalStorageAvailable) {
         String typeString = getRingtoneTypeName(type);
         String disabledText = getString(R.string.unable_to_set_no_external_storage, typeString);
         Toast.makeText(this, disabledText, Toast.LENGTH_LONG).show();
      } else {
         if (mPlaylist != null) {
            AudioItem track = null;
            if (mPlaylist.isValidIndex(trackIndex)) {
               track = mPlaylist.getItem(trackIndex);
            }
            if (track != null) {
               if (track.type.isLiveStream()) {
                  String typeString = getRingtoneTypeName(type);
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
               } else {
                  // Only the ringtone type needs telephony. Notification and alarm sounds can be
                  // set on devices without a phone, such as Wi-Fi-only tablets.
                  if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                     Intent i = new Intent(this, SetRingtoneService.class);
                     i.putExtra("com.elravia.super_music_touer_el_jana.SetRingtoneService.AUDIO_ITEM", track);
                     i.putExtra("com.elravia.super_music_touer_el_jana.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                     i.putExtra("com.elravia.super_music_touer_el_jana.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(i);
                  } else {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
   }
   private void setTotalTimeText(String i_text) {
      if (mTotalTime == null) {
         mTotalTime = (TextView) findViewById(R.id.time_total);
      }
      if (mTotalTime != null) {
         mTotalTime.setText(i_text);
      }
   }
   
   /**
    * Moves the playlist cursor, hands our playlist to the service and starts the service with its
    * play action and the track index. The item is taken from the adapter, so an index that the
    * adapter does not resolve to an item (null) makes nothing play; with no service, only the
    * cursor moves.
    */
   private void playTrack(int i_index) {
      if (mPlaylist != null) {
         mPlaylist.setCurrentIndex(i_index);
      }
      AudioListAdapter adapter = (AudioListAdapter) mRecycler.getAdapter();
      AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(i_index) : null;
      if (track != null && mService != null) {
         mService.setPlaylist(mPlaylist);
         mService.resumePosition = 0;
         mService.setResumePlayback(false);
         Intent i = new Intent(mService.getPlayAction(), 
                               null, 
                               this, 
                               mService.getClass());
         i.putExtra("com.elravia.super_music_touer_el_jana.extra.TRACK_INDEX", i_index);
         startService(i);
         // Clearing mNowPlaying makes refreshPlaybackUi take the new track's title from the
         // service instead of keeping the old one.
         mNowPlaying = null;
         // Bind to AudioService so user can control playback with on-screen 
         // controls as well as notification bar.
         if (!mServiceBound) {
            // Binding with the play intent connects the controls. onServiceConnected then
            // refreshes them, so the direct refresh below is only for the already-bound case.
            mBindingPending = true;
            bindService(i, mServiceConnection, BIND_AUTO_CREATE);
            return;
         }
         // service is already bound
         refreshPlaybackUi();
      }
   }

   private void setCurrentTimeText(String i_text) {
      if (mCurrentTime == null) {
         mCurrentTime = (TextView) findViewById(R.id.time_current);
      }
      if (mCurrentTime != null) {
         mCurrentTime.setText(i_text);
      }
   }
   
   /**
    * Lower-casing "Audio" and adding the suffix gives "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }
   
   /**
    * Maps a RingtoneManager type to its display name; any other type throws
    * IllegalArgumentException. The callers pass only ringtone, notification or alarm.
    */
   private String getRingtoneTypeName(int type) {
      int resId;
      switch (type) {
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(resId);
   }
   
   /**
    * Cleared in onCreate and again once onServiceConnected or refreshAdapter has dealt with
    * auto-play. When set, those places play the first track.
    */
   private boolean mPendingAutoPlay;
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause.
    */
   private boolean mInstanceRetained;
   /**
    * The text is also kept in mStatusText, which refreshPlaybackUi compares with the "no track"
    * placeholder and onSaveInstanceState stores.
    */
   private void setTrackTitle(String i_text) {
      mStatusText = i_text;
      if (mNowPlaying == null) {
         mNowPlaying = (TextView) findViewById(R.id.track_title);
      }
      if (mNowPlaying != null) {
         mNowPlaying.setText(i_text);
      }
   }
   /**
    * mProgressWhenReady records a refresh animation requested before the menu's refresh item
    * existed; onCreateOptionsMenu starts it later. mNeedRefresh decides whether the refresh item
    * stays in the menu at all.
    */
   private boolean mProgressWhenReady;
   private boolean mNeedRefresh;
   /**
    * Installs an empty playlist template (name, automatic update mode, saved order and repeat
    * mode) as the manager's current playlist. It then sends EXPAND with the resource ids of the
    * track arrays and asks for a save afterwards. The refresh animation runs until
    * PLAYLIST_EXPANDED or an expansion error arrives.
    */
   private void expandPlaylist() {
      // Try to expand the playlist
      Intent intent = new Intent("com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.action.EXPAND", 
                                 null, 
                                 getApplicationContext(), 
                                 Audio592398_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio592398/playlist_1031984_879380_592398";
      builder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
      builder.order = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      Audio592398_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592398_track_files);
      intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592398_track_titles);
      intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592398_track_descriptions);
      intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592398_track_types);
      intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME", "Audio592398_playlist.json");
      intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }
   
   private MenuItem mRefreshItem;
   /**
    * Creates the list adapter the first time and swaps its playlist on later calls. It restores
    * the scroll position that savePlaybackState stored under "listIndex" and then settles any
    * pending auto-play. It also tries to start cache sync, because a playlist may just have become
    * available.
    */
   private void refreshAdapter() {
      if (mRecycler == null) {
         return;
      }
      startCacheSync();
      RecyclerView.Adapter adapter = mRecycler.getAdapter();
      if (adapter == null) {
         adapter = new AudioListAdapter(this, 
                                        this, 
                                        this, 
                                        mPlaylist, 
                                        R.layout.audio_list_row_audio592398);
         mRecycler.setAdapter(adapter);
      } else {
         adapter = mRecycler.getAdapter();
         if (adapter != null) {
            ((AudioListAdapter)adapter).setPlaylist(mPlaylist);
         }
      }
      SharedPreferences data = getPreferences(MODE_PRIVATE);
      if (data != null) {
         int index = data.getInt("listIndex", 0);
         if (mLayoutManager != null) {
            mLayoutManager.scrollToPosition(index);
         }
      }
      
      // Auto-play starts only when the service is stopped, or paused on a different playlist, so
      // it never interrupts playback the user started. Example: the service is paused on this
      // playlist, so nothing plays, yet mAutoPlayTrack is still cleared. With no service
      // connected, the values wait for onServiceConnected.
      if (mPlaylist != null) {
         if (mService != null) {
            if (mAutoPlayTrack >= 0) {
               Playlist servicePlaylist = mService.getPlaylist();
               boolean samePlaylist = mPlaylist.isSamePlaylist(servicePlaylist);
               boolean stopped = mService.isStopped();
               boolean differentPlaylist = mService.isPaused() && !samePlaylist;
               if (stopped || differentPlaylist) {
                  playTrack(mAutoPlayTrack);
               }
               mAutoPlayTrack = -1;
            } else {
               if (mPendingAutoPlay) {
                  Playlist servicePlaylist = mService.getPlaylist();
                  boolean samePlaylist = mPlaylist.isSamePlaylist(servicePlaylist);
                  boolean stopped = mService.isStopped();
                  boolean differentPlaylist = mService.isPaused() && !samePlaylist;
                  if (stopped || differentPlaylist) {
                     playTrack(0);
                  }
               }
            }
            mPendingAutoPlay = false;
         }
      }
   }
   
   /** Starts the cache-sync task once the playlist and the cache service are both there. */
   private void startCacheSync() {
      if (mPlaylistCacheTask == null && mPlaylist != null && mCacheService != null) {
         mPlaylistCacheTask = new PlaylistCacheTask();
         mPlaylistCacheTask.activity = this;
         mPlaylistCacheTask.execute();
      }
   }
   
   /**
    * Mode preferences live in the shared PREFS_NAME file. Scroll and player state use the
    * activity's own preferences instead.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
   }
   
   /**
    * valueOf never returns null (an unknown name throws), so the fallbacks below run only when
    * getPrefs gives null. They try the playlist, then the service, and otherwise keep OFF.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode value = null;
      if (prefs != null) {
         value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (value == null) {
         value = Playlist.RepeatMode.OFF;
         if (mPlaylist != null) {
            value = mPlaylist.repeatMode;
         } else if (mService != null) {
            value = mService.getRepeatMode();
         }
      }
      return value;
   }
   /**
    * Same scheme as getRepeatMode: default SEQUENTIAL, and the playlist or service fallback
    * applies only when there are no preferences.
    */
   private Playlist.PlaylistOrder getShuffleMode() {
      SharedPreferences prefs = getPrefs();
      Playlist.PlaylistOrder value = null;
      if (prefs != null) {
         value = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
      }
      if (value == null) {
         value = Playlist.PlaylistOrder.SEQUENTIAL;
         if (mPlaylist != null) {
            value = mPlaylist.order;
         } else if (mService != null) {
            value = mService.getPlaylistOrder();
         }
      }
      return value;
   }
   
   /**
    * Saves the first fully visible row (NO_POSITION becomes 0) and, when a playlist exists, its
    * player state and cursor. onPause and the refresh menu action call it; refreshAdapter reads
    * listIndex back.
    */
   private void savePlaybackState() {
      if (mLayoutManager != null) {
         int pos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
         if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
               prefsEditor.putInt("listIndex", pos);
               if (mPlaylist != null) {
                  prefsEditor.putString("playerState", mPlaylist.playerState.name());
                  prefsEditor.putInt("currentTrack", mPlaylist.getCurrentIndex());
               }
               prefsEditor.commit();
            }
         }
      }
   }
   
   /**
    * The playlist is "active" only when the service and our playlist both exist and the service's
    * playlist is the same playlist. Most controls change behaviour on this test.
    */
   private boolean isPlaylistActive() {
      return (mService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mService.getPlaylist()));
   }
   
   /**
    * Before Android 6.0 (API 23), WRITE_SETTINGS is granted at install, so true is returned
    * without asking.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }
      return result;
   }
   
   /**
    * Display rotation read once in onCreate.
    */
   private int mRotation = -1;
   /**
    * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
    */
   private boolean hasPhoneService() {
      TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * With no refresh menu item yet, only a flag is set, and onCreateOptionsMenu starts the
    * animation once the item exists.
    */
   private void startRefreshAnimation() {
      if (mRefreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(mRefreshItem);
         mProgressWhenReady = false;
      } else {
         mProgressWhenReady = true;
      }
   }
   
   private void stopRefreshAnimation() {
      if (mRefreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshItem);
      }
      mProgressWhenReady = false;
   }
   
   private String mStatusText;
   /**
    * Redraws the controls from the service. With no service or another playlist active, it resets
    * to 0:00, "no track", the play button, no blinking and a disabled seek bar. Otherwise it reads
    * duration, position and title from a prepared service and starts the once-a-second progress
    * loop while playing.
    */
   private void refreshPlaybackUi() {
      mProgress = (SeekBar) findViewById(R.id.seekbar);
      if (mProgress != null) {
         if (mService == null || !isPlaylistActive()) {
            mProgress.setEnabled(false);
            mProgress.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = mRecycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            mProgress.setEnabled(true);
            boolean prepared = mService.isPrepared();
            if (prepared) {
               mProgress.setMax(mService.getDuration());

               // The title is taken from the service only when none is shown yet or the
               // placeholder is showing, so a title set by a broadcast or an error message is
               // kept.
               if (mNowPlaying == null || 
                  mStatusText == null || 
                  mStatusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(mService.getNowPlayingText());
               }
               int position = mService.getCurrentPosition();
               if (position != -1) {
                  mProgress.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  mProgress.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               
               int duration = mService.getDuration();
               if (duration == -1) {
                  setTotalTimeText("0:00");
               } else {
                  setTotalTimeText(TimeFormatter.format(duration));
               }
               if (mService.isPlaying()) {
                  mProgress.postDelayed(progressUpdater, 1000);
               }
            } else {
               mProgress.setProgress(0);
            }
            // User drags seek the service only while our playlist is active, but the time label
            // follows the thumb either way. Changes made in code (fromUser false) are ignored.
            mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if (fromUser && mService != null) {
                     if (isPlaylistActive()) {
                        mService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }
            });
            updatePlayPauseButtons(mService.isPlaying());
         }
      }
   }
   
   /**
    * The playlist is passed through the manager's static current-playlist slot, and the SAVE
    * intent only names the target file, so the slot must be set before the service starts.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.action.SAVE", 
                                 null, 
                                 this, 
                                 Audio592398_PlaylistManager.class);
      intent.putExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.FILENAME", "Audio592398_playlist.json");
      Audio592398_PlaylistManager.setCurrentPlaylist(mPlaylist);
      startService(intent);
   }
   
   /**
    * The time text is forced visible after stopping, otherwise it could stay hidden on an "off"
    * tick.
    */
   private void stopBlinking() {
      if (mBlinker != null && mCurrentTime != null) {
         mBlinker.stop();
         mCurrentTime.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Dialog ids for showDialog. The progress dialog (3) starts the fetch in onPrepareDialog, and
    * the info dialog (2) shows the result.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_TRACK_INFO_PROGRESS = 3;

   /**
    * Codes 1 to 3 serve both as the runtime-permission request codes and as mPendingRequestCode
    * values. 50 is the activity-result code of the system settings screen.
    */
   private static final int REQUEST_CODE_SET_RINGTONE = 1;
   private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
   private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
   private static final int REQUEST_CODE_SET_SETTINGS = 50;
   /**
    * Name of the shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
    */
   private static final String PREFS_NAME = "com.elravia.super_music_touer_el_jana.AudioActivity";
   

   @Override
   public final void onTrackClicked(int position) {
      // A negative position, such as RecyclerView.NO_POSITION, is ignored.
      if (position < 0) {
         return;
      }
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }
   @Override
   protected boolean isDetailActivity() {
      return false;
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
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }
   @Override
   public void onClick(View view) {
      if (view != null) {
      int id = view.getId();
      // Play hands our playlist to the service and starts it at the playlist's cursor, or at index
      // 0 when no playlist is loaded. Pause and stop only forward the service's action and do
      // nothing without a service.
      if (id == R.id.play) {
         if (mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.resumePosition = 0;
            Intent i = new Intent(mService.getPlayAction(), 
                                  null, 
                                  this, 
                                  mService.getClass());
            i.putExtra("com.elravia.super_music_touer_el_jana.extra.TRACK_INDEX", (mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0);
            i.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYER_TYPE", 0);
            startService(i);
            getEventName();
            getActivityTitleForAnalytics();
         }
      } else if (id == R.id.pause) {
         if (mService != null) {
            Intent i = new Intent(mService.getPauseAction(), 
                                  null, 
                                  this, 
                                  mService.getClass());
            startService(i);
         }
         
      } else if (id == R.id.stop) {
         if (mService != null) {
            Intent i = new Intent(mService.getStopAction(), 
                                  null, 
                                  this, 
                                  mService.getClass());
            startService(i);
         }
         
      } else if (id == R.id.prev) {
         // When the service plays this playlist, the service moves to the previous track.
         // Otherwise only the local cursor moves and the list is redrawn to mark the new row.
         if (isPlaylistActive()) {
            // tell AudioService to go back to the previous AudioItem in the Playlist.
            Intent i = new Intent(mService.getPreviousAction(), 
                                  null, 
                                  this, 
                                  mService.getClass());
            startService(i);
         } else if (mPlaylist != null) {
            mPlaylist.moveToPrevious();
            RecyclerView.Adapter adapter = mRecycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.next) {
         if (isPlaylistActive()) {
            // tell AudioService to advance to next AudioItem in the Playlist.
            Intent i = new Intent(mService.getNextAction(), 
                                  null, 
                                  this, 
                                  mService.getClass());
            startService(i);
         } else if (mPlaylist != null) {
            mPlaylist.moveToNext(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = mRecycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }

      } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two orders; any mode other than SEQUENTIAL switches back to
            // SEQUENTIAL.
            Playlist.PlaylistOrder mode = getShuffleMode();
            if (mode == Playlist.PlaylistOrder.SEQUENTIAL) { // toggle to SHUFFLE mode
               setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {  // toggle to SEQUENTIAL mode
               setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
      } else if (id == R.id.indicator_repeat) {
         // Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
         // naming the new mode.
         Playlist.RepeatMode mode = getRepeatMode();
         switch (mode) {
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
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      Context context = this;
      switch (id) {
         case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(context);
            // The inflated view is kept in mTrackInfoView for onPrepareDialog, the picture helpers
            // and the scroll position saved in onSaveInstanceState.
            mTrackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(context)
            .setCancelable(true)
            .setView(mTrackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface i_dialog, int i_button) {
                  // OK and cancel both clear mShowingTrackInfo, so the dialog is not restored
                  // after the next recreation.
                  mShowingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface i_dialog) {
                  mShowingTrackInfo = false;
               }
            })
            .create();
            break;
         case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface i_dialog) {
                  // Cancelling the progress dialog stops the running fetch and drops the pending
                  // track, so a late result finds no pending item and the dialog is removed.
                  if (mTrackInfoTask != null) {
                     mTrackInfoTask.cancel(true);
                     mTrackInfoTask = null;
                     mPendingTrackInfoItem = null;
                     removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                  }
               }
            });
            dialog = progress;
            break;
         default:
            dialog = super.onCreateDialog(id);
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Fills the info dialog from the mTrackInfo fields. Each section (artist, album, year,
      // stream status, description) has a heading, a divider line and a text, and all three are
      // shown only when the text is non-empty.
      if (id == DIALOG_TRACK_INFO) {
         if (mShowingTrackInfo && mTrackInfoView != null) {
            TextView titleText = (TextView) mTrackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               titleText.setText((mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) 
                                 ? mTrackInfoTitle 
                                 : getString(R.string.track_has_no_title));
            }
            View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
            View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
            if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(mTrackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }
            View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
            View albumLine = mTrackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) mTrackInfoView.findViewById(R.id.album_text);
            if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(mTrackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }
            View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
            View yearLine = mTrackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) mTrackInfoView.findViewById(R.id.year_text);
            if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(mTrackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }
            View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
            if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(mTrackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) mTrackInfoView.findViewById(R.id.description_text);
            if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(mTrackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // restore the scroll position once the view is laid out
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, mTrackInfoScrollY);
                        }
                     });
                  }
                  return;
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
            return;
         }
      } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
         final AudioItem track = mPendingTrackInfoItem;
         if (track != null) {
            if (track.type.isLiveStream()) {
               if (hasNewBadHtml(track.uri)) {
                  mPendingTrackInfoItem = track;
                  Fetcher task = new Fetcher(new Audio592398_FetchCallback(this, track));
                  mTrackInfoTask = task;
                  task.execute(new String[]{ track.uri });
                  return;
               }
               // A live stream whose uri equals mBadHtml is not fetched again. The dialog opens
               // with an empty status result instead.
               showTrackInfo(track, FetchResult.empty());
               return;
            }
            mPendingTrackInfoItem = track;
            TrackInfoCallback listener = new Audio592398_TrackInfoCallback(this, track);
            if (track.isAsset()) {
               AssetLoadTask task = new AssetLoadTask(listener);
               mTrackInfoTask = task;
               try {
                  String uri = track.uri;
                  String folder = mPlaylist.folder;
                  // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                  // folder leaves "a.mp3".
                  String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                  task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                  return;
               } catch (IOException e) {
                  // If the asset cannot be opened, the task and pending track are cleared, and the
                  // info dialog is still shown, without loaded metadata.
                  e.printStackTrace();
                  mTrackInfoTask = null;
                  mPendingTrackInfoItem = null;
                  if (handler != null) {
                     handler.post(new Audio592398_ShowTrackInfo(this, track));
                  }
                  return;
               }
            }
            RemoteInfoTask task = new RemoteInfoTask(listener);
            mTrackInfoTask = task;
            task.execute(new String[]{ track.uri });
            return;
         }
         if (handler != null) {
            handler.post(new Audio592398_ShowTrackInfoError(this));
         }
      }
   }

   /**
    * Each entry's item id is the row position and its group id names the action, so
    * onContextItemSelected recovers both from the MenuItem. An invalid row gets no menu entries.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
         AudioItem track = mPlaylist.getItem(position);
         if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs a phone service, matching the check in
         // setRingtoneFromPlaylist.
         if (mContextRingtoneEnabled && hasPhoneService()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (mContextNotificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (mContextAlarmEnabled) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (mContextShareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // Entries added here carry row positions as ids, so an id of -1 is left to the superclass.
      int index = menuItem.getItemId();
      if (index == -1) {
          return super.onContextItemSelected(menuItem);
      }
      final int groupId = menuItem.getGroupId();
      if (groupId == MENU_GROUP_TRACK_INFO) {
         if (mPlaylist != null) {
            AudioItem track = mPlaylist.getItem(index);
            if (track != null) {
               track.type.isLiveStream();
               // The track is stored, and showing the progress dialog starts its fetch in
               // onPrepareDialog.
               mPendingTrackInfoItem = track;
               showDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
         }
      } else if (groupId == MENU_GROUP_RINGTONE) {
         if (mContextRingtoneEnabled) {
            // Setting a sound needs two permissions in turn: WRITE_SETTINGS through the system
            // screen (requestSettingsPermission), then storage through setSoundWithPermission. The
            // same pattern repeats for notification and alarm.
            if (canWriteSettings()) {
               setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, index);
            } else { // WRITE_SETTINGS permission not granted 
               requestSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
            }
         }
      } else if (groupId == MENU_GROUP_NOTIFICATION) {
         if (mContextNotificationEnabled) {
            if (canWriteSettings()) {
               setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
            } else { // WRITE_SETTINGS permission not granted 
               requestSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
            }
         }
      } else if (groupId == MENU_GROUP_ALARM) {
         if (mContextAlarmEnabled) {
            if (canWriteSettings()) {
               setSoundWithPermission(REQUEST_CODE_SET_ALARM_SOUND, index);
            } else { // WRITE_SETTINGS permission not granted 
               requestSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, index);
            }
         }
      } else if (groupId == MENU_GROUP_SHARE) {
         if (mContextShareEnabled) {
            Intent intent = null;
            if (mPlaylist != null) {
               AudioItem track = mPlaylist.getItem(index);
               if (track != null) {
                  String text = getShareText(track);
                  // A track with neither title nor uri gets the generic "listening to <app name>"
                  // text.
                  if (text.length() == 0) {
                     text = getString(R.string.listening_to, AppNames.getName(this, mAppLabelResId));
                  }
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, text);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
               startActivity(intent);
            }
         }
      } else if (groupId == MENU_GROUP_PLAY_NOW) { // download the track, then play it
         // Downloads first and plays afterwards through a PendingIntent. The after-download intent
         // and the playlist load intent each get their own code from IdGenerator. This
         // matters because two PendingIntents with equal intents and the same request code would
         // be treated as one.
         if (mPlaylist != null) {
            AudioItem track = mPlaylist.getItem(index);
            // Only cacheable tracks that are not live streams can be downloaded; for other tracks
            // this entry does nothing.
            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
               int requestCode = IdGenerator.nextId();
               Playlist playlist = mPlaylist;
               String title = track.title;
               Intent afterDownloadIntent = new Intent("com.elravia.super_music_touer_el_jana.audio.action.PLAY", 
                                                       null, 
                                                       this, 
                                                       AudioService.class);
               afterDownloadIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.TRACK_INDEX", index);
               afterDownloadIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYER_TYPE", 0);
               if (playlist != null) {
                  afterDownloadIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYLIST_ID", playlist.id);
               }
               afterDownloadIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYLIST_MANAGER_PREFIX", Audio592398_PlaylistManager.getActionPrefix());
               if (title != null && !title.isEmpty()) {
                  afterDownloadIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.TITLE", title);
               }
               Intent activateIntent = Audio592398_PlaylistManager.createLoadIntent(this, "Audio592398_playlist.json");
               afterDownloadIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, 
                                                                                                                 IdGenerator.nextId(), 
                                                                                                                 activateIntent, 
                                                                                                                 0));
               PendingIntent afterDownloadPendingIntent = PendingIntent.getService(this, 
                                                                                   requestCode, 
                                                                                   afterDownloadIntent, 
                                                                                   0);
               if (afterDownloadPendingIntent != null) {
                  // A bound cache service is given the download directly. Otherwise
                  // AudioCacheService is started with a DOWNLOAD intent that carries the same
                  // after-download PendingIntent as its autoplay extra.
                  if (mCacheService != null) {
                     mCacheService.enqueueDownload(track.uri, false, true, afterDownloadPendingIntent);
                  } else {
                     Intent i = new Intent("com.elravia.super_music_touer_el_jana.AudioCache.action.DOWNLOAD", 
                                           null, 
                                           getApplicationContext(), 
                                           AudioCacheService.class);
                     i.putExtra("com.elravia.super_music_touer_el_jana.extra.FROM_URI", track.uri);
                     i.putExtra("com.elravia.super_music_touer_el_jana.extra.AUTOPLAY", true);
                     i.putExtra("com.elravia.super_music_touer_el_jana.extra.AUTOPLAY_INTENT", afterDownloadPendingIntent);
                     startService(i);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
               } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
         }
      } else if (groupId == MENU_GROUP_DOWNLOAD) { // download the track without playing it
         if (mPlaylist != null) {
            AudioItem track = mPlaylist.getItem(index);
            // Same eligibility rule as Play Now, but nothing plays after the download.
            if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
               if (mCacheService != null) {
                  mCacheService.downloadFile(track.uri);
               } else {
                  Intent i = new Intent("com.elravia.super_music_touer_el_jana.AudioCache.action.DOWNLOAD", 
                                        null, 
                                        getApplicationContext(), 
                                        AudioCacheService.class);
                  i.putExtra("com.elravia.super_music_touer_el_jana.extra.FROM_URI", track.uri);
                  i.putExtra("com.elravia.super_music_touer_el_jana.extra.AUTOPLAY", false);
                  startService(i);
               }
            }
         }
      } else if (groupId == MENU_GROUP_CANCEL_DOWNLOAD) {
         // Cancelling works only through a bound cache service; there is no intent fallback.
         if (mPlaylist != null && mCacheService != null) {
            AudioItem track = mPlaylist.getItem(index);
            if (track != null) {
               mCacheService.cancelDownload(track.uri);
            }
         }
      } else if (groupId == MENU_GROUP_PLAY || groupId == MENU_GROUP_RESUME) { // play the selected track
         playTrack(index);
         getEventName();
         getActivityTitleForAnalytics();
      } else if (groupId == MENU_GROUP_PAUSE) {
         if (mService != null && mPlaylist != null) {
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing, so they never stop another screen's playback.
            if (mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
               mService.resumePosition = 0;
               mService.setResumePlayback(false);
               Intent i = new Intent(mService.getPauseAction(), 
                                     null, 
                                     this, 
                                     mService.getClass());
               startService(i);
            }
         }
      } else if (groupId == MENU_GROUP_STOP) {
         if (mService != null && mPlaylist != null) {
            if (mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
               mService.resumePosition = 0;
               mService.setResumePlayback(false);
               Intent i = new Intent(mService.getStopAction(), 
                                     null, 
                                     this, 
                                     mService.getClass());
               startService(i);
            }
         }
      } else if (groupId == MENU_GROUP_REWIND) { // rewind the track to its start
         boolean changed = false;
         if (mService != null && mPlaylist != null) {
            // For the current track, the service seeks to 0 and the cached progress is reset. For
            // any other row only the cached progress is reset, which needs the cache service. The
            // list is redrawn only if something changed.
            if (mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
               mService.resumePosition = 0;
               mService.setResumePlayback(false);
               mService.seekTo(0);
               if (mCacheService != null) {
                  mCacheService.setProgress(mPlaylist.getUri(index), 0);
               }
               changed = true;
            } else if (mCacheService != null) {
               mCacheService.setProgress(mPlaylist.getUri(index), 0);
               changed = true;
            }
            if (changed) {
               RecyclerView.Adapter adapter = mRecycler.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      } else if (groupId == MENU_GROUP_REMOVE) { // delete the cached file
         if (mPlaylist != null) {
            AudioItem track = mPlaylist.getItem(index);
            if (track != null) {
               // A bound cache service deletes the file directly; otherwise a DELETE intent starts
               // AudioCacheService to do it.
               if (mCacheService != null) {
                  mCacheService.deleteFile(track.uri);
               } else {
                  Intent i = new Intent("com.elravia.super_music_touer_el_jana.AudioCache.action.DELETE", 
                                        null, 
                                        getApplicationContext(), 
                                        AudioCacheService.class);
                  i.putExtra("com.elravia.super_music_touer_el_jana.extra.FROM_URI", track.uri);
                  startService(i);
               }
            }
         }
      } else {
         return super.onContextItemSelected(menuItem);
      }
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      Playlist.PlaylistOrder shuffleMode = null;
      Playlist.RepeatMode repeatMode = null;
      switch (item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      // The scroll and player state are saved before expanding, so refreshAdapter can restore the
      // row once PLAYLIST_EXPANDED arrives.
      case R.id.refresh:
         savePlaybackState();
         expandPlaylist();
         getEventName();
         getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
         setShuffleMode(shuffleMode, null);
         break;
      case R.id.shuffle_mode_on:
         shuffleMode = Playlist.PlaylistOrder.SHUFFLE;
         setShuffleMode(shuffleMode, null);
         break;
      case R.id.repeat_mode_off:
         // The repeat entries take effect only once a playlist is loaded; without one they stay
         // unhandled.
         if (mPlaylist != null) {
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if (mPlaylist != null) {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_all:
         if (mPlaylist != null) {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, null);
            handled = true;
         }
         break;
      case R.id.stop:
         if (mService != null) {
            Intent i = new Intent(mService.getStopAction(), 
                                  null, 
                                  this, 
                                  mService.getClass());
            startService(i);
         }
         handled = true;
         break;
      case R.id.share:
         String text = "";
         // A prepared service supplies the now-playing text, plus the uri for remote tracks.
         // Otherwise the playlist's current item is used through getShareText. With neither, the
         // app-name text is used.
         if (mService != null && mService.isPrepared()) {
            String title = mService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
               text = getString(R.string.listening_to, title);
            }
            AudioItem track = mService.getCurrentItem();
            if (track != null && track.isRemote()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += track.uri;
            }
         } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
            text = getShareText(mPlaylist.getCurrentItem());
         }
         if (text.length() == 0) {
            text = getString(R.string.listening_to, AppNames.getName(this, mAppLabelResId));
         }
         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, text);
         startActivity(intent);
         handled = true;
         break;
      default: 
         handled = false;
      }
      
      if (handled) {
         return true;
      } else {
         if (super.onOptionsItemSelected(item)) {
            return true;
         } else {
            return false;
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Back from the WRITE_SETTINGS screen: if it was granted and a request is pending, the
      // storage step runs next. If it was refused, the pending request is dropped.
      if (requestCode == REQUEST_CODE_SET_SETTINGS) {
         if (canWriteSettings()) {
            if (mPendingRequestCode != -1 && mPendingTrackIndex != -1) {
               setSoundWithPermission(mPendingRequestCode, mPendingTrackIndex);
            }
         } else { // could not grant WRITE_SETTINGS permission
            mPendingRequestCode = -1;
            mPendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // A grant sets the stored row's sound for the matching type, and a denial does nothing.
      // Either way the pending values are cleared below, so a later result cannot reuse them.
      switch (requestCode) {
         case REQUEST_CODE_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromPlaylist(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case REQUEST_CODE_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromPlaylist(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case REQUEST_CODE_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromPlaylist(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      mPendingRequestCode = -1;
      mPendingTrackIndex = -1;
   }

   @Override
   protected boolean isParentReachable() {
      return themeHelper.isParentReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Sets up the controls and list, restores the dialog and status state, and reads the auto-play
    * extra. It then obtains the playlist in one of three ways: wait for a load already running,
    * build it from resources, or ask the manager to load the saved file.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      mBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio592398_activity_title);
      ViewStub includeStub = (ViewStub) findViewById(R.id.music_controls);
      if (includeStub != null) {
         includeStub.setLayoutResource(R.layout.music_controls);
         // NO_ID leaves the inflated root with the id set in its own layout. If inflation gives no
         // view, the stub is hidden.
         includeStub.setInflatedId(View.NO_ID);
         View view = includeStub.inflate();
         if (view == null) {
            includeStub.setVisibility(View.GONE);
         }
      }
      if (mPlay == null) {
         mPlay = (ImageButton) findViewById(R.id.play);
      }
      if (mPlay != null) {
         mPlay.setOnClickListener(this);
      }
      if (mPause == null) {
         mPause = (ImageButton) findViewById(R.id.pause);
      }
      if (mPause != null) {
         mPause.setOnClickListener(this);
      }
      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      mRecycler = (RecyclerView) findViewById(R.id.recycler);
      // use this setting to improve performance if you know that changes
      // in content do not change the layout size of the RecyclerView
      mRecycler.setHasFixedSize(true);

      // use a linear layout manager
      mLayoutManager = new LinearLayoutManager(this);
      mRecycler.setLayoutManager(mLayoutManager);
      
      if (mAppLabelResId == -1) {
         mAppLabelResId = AppNames.getNameIndex(this);
      }
      
      boolean trackInfoPending;
      // These keys match the ones written in onSaveInstanceState. A pending track counts as an
      // open info dialog when choosing the playlist's maximum age below.
      if (savedInstanceState != null) {
         Bundle data = savedInstanceState;
         trackInfoPending = data.getBoolean("ShowingTrackInfo");
         mShowingTrackInfo = trackInfoPending;
         mBadHtml = data.getString("LastBad7Html");
         mPendingTrackInfoItem = (AudioItem) data.getParcelable("GettingTrackInfo");
         if (mPendingTrackInfoItem != null) {
            trackInfoPending = true;
         }
         mTrackInfoTitle = data.getString("TrackInfoTitle");
         mTrackInfoAlbum = data.getString("TrackInfoAlbum");
         mTrackInfoArtist = data.getString("TrackInfoArtist");
         mTrackInfoYear = data.getString("TrackInfoYear");
         mTrackInfoShoutcast = data.getString("TrackInfoShoutcast");
         mTrackInfoDescription = data.getString("TrackInfoDescription");
         mTrackInfoScrollY = data.getInt("TrackInfoScrollY", 0);
         mStatusText = data.getString("StatusText");
         if (mStatusText != null) {
            setTrackTitle(mStatusText);
         }
         mProgressWhenReady = data.getBoolean("StartProgressWhenActionReady");
         mNeedRefresh = data.getBoolean("NeedRefreshAction");
         mPlaylistExpandable = data.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      Intent intent = getIntent();
      if (intent != null) {
         mAutoPlayTrack = intent.getIntExtra(EXTRA_AutoPlayTrack, -1);
         intent.getBooleanExtra(EXTRA_FromNotification, false);
      }
      
      mPendingAutoPlay = false;
      // While the manager is already loading, nothing new is requested; its broadcast will deliver
      // the playlist. Expandability is computed only on a fresh start, since a recreated activity
      // restores it from the bundle.
      if (Audio592398_PlaylistManager.isLoading(this)) {
         if (savedInstanceState == null) { // just starting up
            boolean playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio592398_track_types, R.array.Audio592398_track_files);
            mPlaylistExpandable = playlistIsExpandable;
            mNeedRefresh = playlistIsExpandable;
         }
         if (Audio592398_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      } else {
         mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio592398_track_types, R.array.Audio592398_track_files);
         // A playlist that cannot be expanded is built synchronously from the resource arrays with
         // the saved order and repeat mode, and the list is shown right away.
         if (!mPlaylistExpandable) { // simplest case: playlist is all local files
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Audio592398/playlist_1031984_879380_592398";
            Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, 
                           R.array.Audio592398_track_files, 
                           R.array.Audio592398_track_titles, 
                           R.array.Audio592398_track_descriptions, 
                           R.array.Audio592398_track_types);
            trackBuilder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
            trackBuilder.order = getShuffleMode();
            trackBuilder.repeatMode = getRepeatMode();
            trackBuilder.ownerClassName = this.getClass().getName();
            mPlaylist = trackBuilder.build();
            refreshAdapter();
         } else {
            mNeedRefresh = true;
            // Age 0 is passed while the info dialog is showing or pending; otherwise 86,400,000 ms
            // (24 hours) is used.
            long maxAgeMillis = (!mShowingTrackInfo && !trackInfoPending) ? DEFAULT_MAX_AGE_MILLISECS : 0;
            loadPlaylistWithMaxAge(maxAgeMillis);
         }
      }

      // Set volume control to control music
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      
      WindowManager wm = (WindowManager)(getSystemService(WINDOW_SERVICE));
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         mRotation = display.getRotation();
      }
      applyThemeColors(-1);
   }
   
   /**
    * Group ids identify the action in onContextItemSelected, while item ids carry the row
    * position.
    */
   private static final int MENU_GROUP_TRACK_INFO = 6;
   private static final int MENU_GROUP_RINGTONE = 1;
   private static final int MENU_GROUP_NOTIFICATION = 2;
   private static final int MENU_GROUP_ALARM = 3;
   private static final int MENU_GROUP_SHARE = 4;
   private static final int MENU_GROUP_PLAY_NOW = 11;
   private static final int MENU_GROUP_DOWNLOAD = 12;
   private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
   private static final int MENU_GROUP_PLAY = 14;
   private static final int MENU_GROUP_RESUME = 15;
   private static final int MENU_GROUP_PAUSE = 16;
   private static final int MENU_GROUP_STOP = 17;
   private static final int MENU_GROUP_REWIND = 18;
   private static final int MENU_GROUP_REMOVE = 19;

   /**
    * Intent extra keys: AutoPlayTrack is the row to play on launch, -1 when absent.
    */
   private static final String EXTRA_AutoPlayTrack = "AutoPlayTrack";
   private static final String EXTRA_FromNotification = "fromNotification";
   /**
    * Created with the activity on its thread. showTrackInfo and the info-loading paths post dialog
    * work to it.
    */
   private final Handler handler = new Handler();
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio592398_activity_title);
   }


   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // When sharing is enabled, the share entry is always shown as an action with the share icon.
      // Otherwise it is removed from the menu.
      if (mOptionsShareEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The refresh entry is kept only when mNeedRefresh is set. An animation requested earlier
      // (mProgressWhenReady) starts now that the item exists.
      if (mNeedRefresh) {
         mRefreshItem = menu.findItem(R.id.refresh);
         if (mProgressWhenReady) {
            startRefreshAnimation();
         }
      } else {
         mRefreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }
   /**
    * Checks the submenu entries that match the saved shuffle and repeat modes. Any repeat mode
    * other than ONE_TRACK or ALL_TRACKS checks the off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Set the correct shuffle mode indicator state
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if (shuffleMenu != null) {
            Playlist.PlaylistOrder shuffleMode = getShuffleMode();
            MenuItem modeItem = shuffleMenu.findItem(
                                                     (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) ? 
                                                     R.id.shuffle_mode_off : 
                                                        R.id.shuffle_mode_on
                                                     );
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }
      
      // Set the correct repeat mode indicator state
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int indicatorResId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK:
                  indicatorResId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  indicatorResId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem modeItem = repeatMenu.findItem(indicatorResId);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }
   
   @Override
   protected void onDestroy() {
      // A running info fetch is cancelled and the pending track dropped, so no result is delivered
      // to this instance after it is gone.
      if (mTrackInfoTask != null) {
         mTrackInfoTask.cancel(true);
         mTrackInfoTask = null;
      }
      mPendingTrackInfoItem = null;
      mService = null;
      super.onDestroy();
   }
   
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      mInstanceRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }
   @Override
   public void onSaveInstanceState(Bundle data) {
      // Saves the info-dialog state, its scroll position (read from the live view only while the
      // dialog shows), the refresh flags and the title text, using the keys onCreate reads.
      super.onSaveInstanceState(data);
      if (mPendingTrackInfoItem != null) {
         data.putParcelable("GettingTrackInfo", mPendingTrackInfoItem);
      }
      data.putString("LastBad7Html", mBadHtml);
      data.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
      if (mShowingTrackInfo && mTrackInfoView != null) {
         View scrollview = mTrackInfoView.findViewById(R.id.scrollview);
         if (scrollview != null) {
            mTrackInfoScrollY = scrollview.getScrollY();
            data.putInt("TrackInfoScrollY", mTrackInfoScrollY);
         }
      }
      data.putString("TrackInfoTitle", mTrackInfoTitle);
      data.putString("TrackInfoAlbum", mTrackInfoAlbum);
      data.putString("TrackInfoArtist", mTrackInfoArtist);
      data.putString("TrackInfoYear", mTrackInfoYear);
      data.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
      data.putString("TrackInfoDescription", mTrackInfoDescription);
      data.putBoolean("StartProgressWhenActionReady", mProgressWhenReady);
      data.putBoolean("NeedRefreshAction", mNeedRefresh);
      data.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
      data.putString("StatusText", mStatusText);
   }
   /**
    * 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum age used when loading the saved playlist.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000; // 24 hours
   /**
    * True when the track arrays hold entries that the manager must expand. It decides between
    * loading and building in onCreate, and it gates saving in onStop and reloading in onRestart.
    */
   private boolean mPlaylistExpandable;
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context i_context, Intent i_intent) {
      }
      
   }
   /**
    * Updates the controls from playback broadcasts. Every broadcast is ignored unless the service
    * plays this screen's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (!isPlaylistActive()) {
            return;
         }
         if ("com.elravia.super_music_touer_el_jana.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.elravia.super_music_touer_el_jana.extra.STATE");
            intent.getIntExtra("com.elravia.super_music_touer_el_jana.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlayerState.valueOf(state)) {
               // Preparing shows the pause button and resets the position to 0:00. Playing redraws
               // everything from the service, Paused shows the play button and blinks the time,
               // and Stopped resets the position and blanks a real title.
               case Preparing:
                  if (mService != null) {
                     setTrackTitle(mService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (mProgress != null) {
                     mProgress.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if (mBlinker != null) {
                     mBlinker.start();
                  }
                  break;
               case Stopped:
                  if (mProgress == null) {
                     mProgress = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (mProgress != null) {
                     mProgress.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }
            
            // each track's status icon is shown on its row
            RecyclerView.Adapter adapter = mRecycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.elravia.super_music_touer_el_jana.broadcast.POSITION_CHANGED".equals(action)) {
            if (mProgress != null) {
               int position = intent.getIntExtra("com.elravia.super_music_touer_el_jana.extra.SEEK_POSITION", 0);
               mProgress.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         } else if ("com.elravia.super_music_touer_el_jana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String title = intent.getStringExtra("com.elravia.super_music_touer_el_jana.extra.NOW_PLAYING_TEXT");
               // An empty title becomes the "no track" placeholder. While the service is stopped,
               // a real title is replaced with an empty string, so a stale title is not shown.
               if (title == null || title.length() == 0) {
                  title = getString(R.string.no_track);
               }
               else if (mService != null && mService.getState() == AudioService.PlayerState.Stopped && 
                  mStatusText != null && !mStatusText.equals(getString(R.string.no_track))
                  ) {
                  title = "";
               }
                setTrackTitle(title);
         } else if ("com.elravia.super_music_touer_el_jana.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.elravia.super_music_touer_el_jana.broadcast.ERROR".equals(action)) {
            // Errors are shown in the title slot, replacing the now-playing text until the next
            // title update.
            String message = intent.getStringExtra("com.elravia.super_music_touer_el_jana.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
      
   }
   
   /**
    * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
    * playlist, NOT_LOADED starts an expand, and an expand error stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before mPlaylist is replaced, so it compares the service's playlist with
            // the old one. It is true when the service has no playlist or is playing this one, and
            // only then is the service given the new instance.
            boolean isServiceUpdatingUrl = (mService != null) ? (mService.getPlaylist() == null || mService.getPlaylist().isSamePlaylist(mPlaylist)) : false; 
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistOrder shuffleMode = getShuffleMode();

            // update static playlist instance in UI
            Playlist playlist = Audio592398_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               mPlaylist = playlist;
               // The manager's playlist gets the saved repeat and shuffle modes, because the
               // preferences are the source of truth for both.
               mPlaylist.repeatMode = repeatMode;
               mPlaylist.order = shuffleMode;
               syncServicePlaylist(mPlaylist);
               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // A loaded playlist is saved again right away, while EXPANDED relies on the save
               // that expandPlaylist requested.
               savePlaylist();
               if (isServiceUpdatingUrl) {
                  mService.setPlaylist(mPlaylist);
                  mService.resumePosition = 0;
               }
               refreshPlaybackUi();
               
               if (mService != null && isPlaylistActive()) {
                  if (mService.getState() == AudioService.PlayerState.Paused) {
                     if (mBlinker != null) {
                        mBlinker.start();
                     }
                  }
               }
            }
         } else if ("com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if ("com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same installation as LOADED, without saving and without redrawing the controls. The
            // refresh animation stops whether or not a playlist arrived.
            boolean isServiceUpdatingUrl = (mService != null) ? (mService.getPlaylist() == null || mService.getPlaylist().isSamePlaylist(mPlaylist)) : false; 
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistOrder shuffleMode = getShuffleMode();

            // update static playlist instance in UI
            Playlist playlist = Audio592398_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               mPlaylist = playlist;
               mPlaylist.repeatMode = repeatMode;
               mPlaylist.order = shuffleMode;
               syncServicePlaylist(mPlaylist);
               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (isServiceUpdatingUrl) {
                  mService.setPlaylist(mPlaylist);
                  mService.resumePosition = 0;
               }
            }
            stopRefreshAnimation();
         } else if ("com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { 
         } else if ("com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent.getStringExtra("com.elravia.super_music_touer_el_jana.PlaylistManager.extra.STATUS");
            if (statusText != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch (status) {
                  case ERROR_SAVING:
                     break;
                  case ERROR_LOADING:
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
   
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.elravia.super_music_touer_el_jana.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.elravia.super_music_touer_el_jana.SetRingtoneService.ERROR".equals(action)) {
         }
      }
      
   }

   /**
    * Reconciles each playlist track's cache record in the background and returns whether any
    * record changed; onPostExecute then redraws the list. Example: a saved track whose file is
    * gone is marked unsaved; a DOWNLOADED track whose file exists is marked saved.
    */
   final class PlaylistCacheTask extends AsyncTask {
      Audio592398 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = activity.mPlaylist;
         boolean changed = false;
         if (playlist != null && activity.mCacheService != null) {
            boolean cachingEnabled = NetworkChecker.isCacheAvailable();
            boolean autoDownload = NetworkChecker.isNetworkAvailable();
            if (activity.mService != null) {
               boolean active = activity.mPlaylist.isSamePlaylist(activity.mService.getPlaylist());
               AudioItem current = active ? activity.mService.getCurrentItem() : AudioItem.empty();
               int count = activity.mPlaylist.size();
               changed = false;
               // isCancelled is checked on every pass, so onStop's cancel(true) ends the loop
               // early.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem track = activity.mPlaylist.getItem(i);
                  if (track != null) {
                     String uri = track.uri;
                     boolean isCurrent = track.isSameTrack(current);
                     if (activity.mCacheService.isItemTracked(uri)) {
                        CacheItem cacheItem = activity.mCacheService.getCacheItem(uri);
                        if (cacheItem.saved) {
                           if (!(cachingEnabled && activity.isCacheFileAvailable(cacheItem.localPath))) {
                              activity.mCacheService.setSaved(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                           if (cachingEnabled && activity.isCacheFileAvailable(cacheItem.localPath)) {
                              activity.mCacheService.setSaved(uri, true);
                           } else {
                              activity.mCacheService.setStatus(uri, CacheItem.Status.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.Status status = cacheItem.status;
                        // With a network, queued tracks start downloading. Rows marked PLAYING or
                        // STREAMING that are not the service's current track are reset to STOPPED.
                        if (autoDownload && status == CacheItem.Status.QUEUED) {
                           if (track.isCacheable() && !track.type.isLiveStream()) {
                              activity.mCacheService.downloadFile(track.uri);
                           }
                        } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!active || !isCurrent)) {
                           activity.mCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                           changed = true;
                        }
                     }
                     // The current track's record follows the service: STREAMING or PLAYING while
                     // it plays, PAUSED while paused.
                     if (active && isCurrent) {
                        if (activity.mService.isPlaying()) {
                           activity.mCacheService.setStatus(uri, activity.mService.isStreaming()
                                 ? CacheItem.Status.STREAMING
                                 : CacheItem.Status.PLAYING);
                           changed = true;
                        } else if (activity.mService.isPaused()) {
                           activity.mCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               int count = activity.mPlaylist.size();
               changed = false;
               // Without a playback service, only the saved flag and the DOWNLOADED status are
               // reconciled with the files on disk.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem track = activity.mPlaylist.getItem(i);
                  if (track != null) {
                     String uri = track.uri;
                     if (activity.mCacheService.isItemTracked(uri)) {
                        CacheItem cacheItem = activity.mCacheService.getCacheItem(uri);
                        if (cacheItem.saved) {
                           if (cachingEnabled && activity.isCacheFileAvailable(cacheItem.localPath)) {
                              continue;
                           }
                           activity.mCacheService.setSaved(uri, false);
                        } else {
                           if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                              continue;
                           }
                           if (cachingEnabled && activity.isCacheFileAvailable(cacheItem.localPath)) {
                              activity.mCacheService.setSaved(uri, true);
                           } else {
                              activity.mCacheService.setStatus(uri, CacheItem.Status.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if (activity.mPlaylist != null) {
            AudioCacheService service = activity.mCacheService;
         }
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         // A cancelled task does not touch the list, even if records changed before the cancel.
         if (!isCancelled() && changed && activity.mRecycler != null) {
            RecyclerView.Adapter adapter = activity.mRecycler.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
   
   /**
    * Receivers are created and registered in onStart only when null, and unregistered and nulled
    * in onStop, so each is registered once per start.
    */
   private AudioServiceReceiver mServiceReceiver;
   private SetRingtoneReceiver mSetRingtoneReceiver;
   private PlaylistManagerReceiver mPlaylistManagerReceiver;
   
   @Override
   protected void onStop() {
      super.onStop();
      // An expandable playlist is saved on stop unless the manager is already saving it.
      if (mPlaylistExpandable && !Audio592398_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }
      if (mPlaylistCacheTask != null) {
         mPlaylistCacheTask.cancel(true);
         mPlaylistCacheTask = null;
      }
      // Unbinds even when only a bind is still pending, so the connection is never left registered
      // after stop.
      if (mServiceBound || mBindingPending) {
         unbindService(mServiceConnection);
         mServiceBound = false;
         mBindingPending = false;
      }
      unbindService(mCacheServiceConnection);
      mCacheBound = false;
      if (mServiceReceiver != null) {
         mBroadcastManager.unregisterReceiver(mServiceReceiver);
         mServiceReceiver = null;
      }
      if (mSetRingtoneReceiver != null) {
         mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
         mSetRingtoneReceiver = null;
      }
      if (mPlaylistManagerReceiver != null) {
         mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
         mPlaylistManagerReceiver = null;
      }
      // The cached views are dropped so the next start looks them up again.
      mNowPlaying = null;
      mProgress = null;
      stopRefreshAnimation();
   }

   @Override
   protected void onStart() {
      super.onStart();
      mPlaybackSource = PodcastPreferences.getPlaybackMode(this);
      // Binding with the START intent connects the on-screen controls to the playback service. The
      // cache service is bound on every start, since onStop always unbinds it.
      if (!mServiceBound && !mBindingPending) {
         mBindingPending = true;
         // Bind to AudioService so user can control playback with on-screen 
         // controls as well as "now playing" notification bar.
         Intent notificationIntent = new Intent("com.elravia.super_music_touer_el_jana.audio.action.START", 
                                               null, 
                                               this, 
                                               AudioService.class);
         notificationIntent.putExtra("com.elravia.super_music_touer_el_jana.extra.PLAYER_TYPE", 0);
         bindService(notificationIntent, 
                     mServiceConnection, 
                     BIND_AUTO_CREATE);
      }
      bindService(new Intent(this, AudioCacheService.class), mCacheServiceConnection, BIND_AUTO_CREATE);
      if (mServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.elravia.super_music_touer_el_jana.broadcast.STATE_CHANGED");
         filter.addAction("com.elravia.super_music_touer_el_jana.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.elravia.super_music_touer_el_jana.broadcast.POSITION_CHANGED");
         filter.addAction("com.elravia.super_music_touer_el_jana.broadcast.TRACK_CHANGED");
         filter.addAction("com.elravia.super_music_touer_el_jana.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         mServiceReceiver = new AudioServiceReceiver();
         if (mServiceReceiver != null) {
            mBroadcastManager.registerReceiver(mServiceReceiver, filter);
         }
      }
      if (mSetRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.elravia.super_music_touer_el_jana.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.elravia.super_music_touer_el_jana.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         mSetRingtoneReceiver = new SetRingtoneReceiver();
         if (mSetRingtoneReceiver != null) {
            mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
         }
      }
      if (mPlaylistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.elravia.super_music_touer_el_jana.Audio592398.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         mPlaylistManagerReceiver = new PlaylistManagerReceiver();
         if (mPlaylistManagerReceiver != null) {
            mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
         }
      }
      // Shows the idle state until onServiceConnected redraws the controls from the service.
      refreshPlaybackUi();
   }
   
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
       AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onResume() {
      super.onResume();
   }
   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists are resynced on return. An expanded playlist is expanded again,
      // while a saved one is reloaded with the 24-hour maximum age.
      if (mPlaylistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio592398_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) { // resync the playlist without expanding it
            loadPlaylistWithMaxAge(DEFAULT_MAX_AGE_MILLISECS);
         }
      }
   }
   @Override
   protected void onPause() {
      super.onPause();
      // Saves the scroll position and player state before the activity leaves the foreground.
      savePlaybackState();
      mInstanceRetained = false;
   }
   
   @Override
   protected void onUserLeaveHint() {
   }
       @Override
       protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {
               // -1 means the swatch has no background colour, so the controls keep theirs. The
               // text colour goes to applyThemeColors, which treats -1 as "use the toolbar theme".
               if (toolbarBgColor != -1) {
               mToolbarColor = toolbarBgColor;
               LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
               if (layout != null) {
                  layout.setBackgroundColor(mToolbarColor);
               }
               }
            applyThemeColors(toolbarTextColor);
       }
}
