package com.elravia.super_music_touer_el_jana;

/** Shows a track's info from the track alone. */
final class Audio592398_ShowTrackInfo implements Runnable {
  /** The track whose information is being dealt with. */
  final AudioItem track; 
	/** The instance that created the callback. */
	final Audio592398 owner;
	
  /** Constructor. */
  Audio592398_ShowTrackInfo(Audio592398 owner, AudioItem track) {
    this.owner = owner;
   	this.track = track;
 	}

  /** Shows the track info dialog. */
  @Override
  public final void run() {
		// This path has no fetch result, so artist, album, year and shoutcast are always empty.
		owner.removeDialog(Audio592398.DIALOG_TRACK_INFO_PROGRESS);
		Audio592398.resetTrackInfo(owner);
		// The dialog is prepared here before the fields are assigned, unlike the fetch callback,
		// which prepares after filling them.
		Audio592398.prepareTrackInfoDialog(owner);
		
		owner.mTrackInfoTitle = track.title;   
    owner.mTrackInfoArtist = "";
    owner.mTrackInfoAlbum = "";
    owner.mTrackInfoYear = "";
    owner.mTrackInfoShoutcast = "";    
    owner.mTrackInfoDescription = track.description;

    Audio592398.refreshTrackInfo(owner);
    	
		owner.mShowingTrackInfo = true;    
    
		owner.showDialog(Audio592398.DIALOG_TRACK_INFO);  
  }
}
