package com.elravia.super_music_touer_el_jana;

/** The callback that shows a track's info once it has been retrieved. */
final class Audio592398_TrackInfoCallback implements TrackInfoCallback {
  /** The track whose information is being dealt with. */
  final AudioItem track; 
	/** The instance that created the callback. */
	final Audio592398 owner;
	
  /** Constructor. */
  Audio592398_TrackInfoCallback(Audio592398 owner, AudioItem track) {
    this.owner = owner;
   	this.track = track;
 	}

  /** Handles the track info result. */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(Audio592398.DIALOG_TRACK_INFO_PROGRESS);
		Audio592398.resetTrackInfo(owner);
		
		owner.mTrackInfoTitle = track.title;
    
    if (trackInfo != null) {
    	owner.mTrackInfoArtist = trackInfo.artist;
    	owner.mTrackInfoAlbum = trackInfo.album;
    	owner.mTrackInfoYear = trackInfo.year;
    }
    else {
    	// A null result still shows the dialog, with only the title and description filled.
    	owner.mTrackInfoArtist = "";
    	owner.mTrackInfoAlbum = "";
    	owner.mTrackInfoYear = "";    	
    }
    
    owner.mTrackInfoShoutcast = "";
    
    owner.mTrackInfoDescription = track.description;

    Audio592398.refreshTrackInfo(owner);
    	
		owner.mShowingTrackInfo = true;    

		// The dialog is prepared after the fields are filled, and showingTrackInfo is already
		// true.
		Audio592398.prepareTrackInfoDialog(owner);
		owner.showDialog(Audio592398.DIALOG_TRACK_INFO);  
  }
}
