package com.elravia.super_music_touer_el_jana;

/** The callback that shows a track's info once it has been retrieved. */
final class Audio592402_TrackInfoCallback implements TrackInfoCallback {
  /** The track whose information is being dealt with. */
  final AudioItem track; 
	/** The instance that created the callback. */
	final Audio592402 owner;
	
  /** Constructor. */
  Audio592402_TrackInfoCallback(Audio592402 owner, AudioItem track) {
    this.owner = owner;
   	this.track = track;
 	}

  /** Handles the track info result. */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(Audio592402.DIALOG_GETTING_TRACK_INFO);
		Audio592402.resetTrackInfo(owner);
		
		owner.trackInfoTitle = track.title;
    
    if (trackInfo != null) {
    	owner.trackInfoArtist = trackInfo.artist;
    	owner.trackInfoAlbum = trackInfo.album;
    	owner.trackInfoYear = trackInfo.year;
    }
    else {
    	// A null result still shows the dialog, with only the title and description filled.
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";    	
    }
    
    owner.trackInfoShoutcast = "";
    
    owner.trackInfoDescription = track.description;

    Audio592402.refreshTrackInfo(owner);
    	
		owner.showingTrackInfo = true;    

		// The dialog is prepared after the fields are filled, and showingTrackInfo is already
		// true.
		Audio592402.prepareTrackInfoDialog(owner);
		owner.showDialog(Audio592402.DIALOG_TRACK_INFO);  
  }
}
