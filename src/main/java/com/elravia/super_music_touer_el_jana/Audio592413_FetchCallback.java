package com.elravia.super_music_touer_el_jana;

/**
 * Result listener for a track info request.
 */
final class Audio592413_FetchCallback implements Fetcher.FetchCallback {
  
  /**
   * The item for which track info has been requested.
   */
  final AudioItem audioItem;
  
  /**
   * {@code Audio592413} object that created this listener.
   */
  final Audio592413 owner;
    
  /**
   * Constructor.
   * @param parent {@code Audio592413} that creates this listener
   * @param item item to fetch track info for
   */
  Audio592413_FetchCallback(Audio592413 parent, AudioItem item) {
    owner = parent;
    audioItem = item;
  }

  /**
   * Passes the result on to show the track info for the item.
   * @param result fetched result
   */
  @Override
  public final void onPlaylistResult(FetchResult result) {
    // The creating object shows the track info itself.
    owner.showTrackInfo(audioItem, result);
  }
  
  /**
   * For error codes -3 and -1, stores the stream uri.
   * @param errorCode error code
   * @param streamUri queried stream uri
   */
  @Override
  public final void onPathResult(String streamUri, int errorCode) {
    // Only codes -3 and -1 keep the uri, each overwriting the previous value; all other codes are
    // ignored.
    switch (errorCode) {
      case Fetcher.ERROR_HTTP_STATUS:
      case Fetcher.ERROR_BAD_HTML:
        owner.lastBadUri = streamUri;
        break;
    }
    
  }
  
}
