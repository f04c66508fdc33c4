package com.elravia.super_music_touer_el_jana;

/** Shows a track's info from the track alone. */
final class Audio592402_ShowTrackInfo implements Runnable {
  /** The track whose information is being dealt with. */
  final AudioItem track; 
	/** The instance that created the callback. */
	final Audio592402 owner;
	
  /** Constructor. */
  Audio592402_ShowTrackInfo(Audio592402 owner, AudioItem track) {
    this.owner = owner;
   	this.track = track;
 	}

  /** Shows the track info dialog. */
  @Override
  public final void run() {
		// This path has no fetch result, so artist, album, year and shoutcast are always empty.
		owner.removeDialog(Audio592402.DIALOG_GETTING_TRACK_INFO);
		Audio592402.resetTrackInfo(owner);
		// The dialog is prepared here before the fields are assigned, unlike the fetch callback,
		// which prepares after filling them.
		Audio592402.prepareTrackInfoDialog(owner);
		
		owner.trackInfoTitle = track.title;   
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";    
    owner.trackInfoDescription = track.description;

    Audio592402.refreshTrackInfo(owner);
    	
		owner.showingTrackInfo = true;    
    
		owner.showDialog(Audio592402.DIALOG_TRACK_INFO);  
  }
}
