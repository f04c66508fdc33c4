package com.elravia.super_music_touer_el_jana;

/** The callback for a fetch started for a track. */
final class Audio592398_FetchCallback implements Fetcher.FetchCallback {
  /** The track whose information is being dealt with. */
  final AudioItem track; 
	/** The instance that created the callback. */
	final Audio592398 owner;
  
  /** Constructor. */
  Audio592398_FetchCallback(Audio592398 owner, AudioItem track) {
    this.owner = owner;
   	this.track = track;
   }
  
  /** Shows the track info for the fetched result. */
  @Override
  public final void onPlaylistResult(FetchResult result) {
    // Display is left to the owner, using this track and the result.
    owner.showTrackInfo(track, result);
  }

  /** Keeps the stream's uri when the fetch ended with status -3 or -1. */
  @Override
  public final void onPathResult(String streamUri, int status) {
    // Only statuses -3 and -1 store the uri. Any other status leaves mBadHtml unchanged.
    if ((status == Fetcher.ERROR_HTTP_STATUS) || (status == Fetcher.ERROR_BAD_HTML))
    	owner.mBadHtml = streamUri;
  }
}
