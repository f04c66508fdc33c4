package com.elravia.super_music_touer_el_jana;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio592413_ShowTrackInfo implements Runnable {
  
  /**
   * The item for which track info is requested.
   */
  final AudioItem audioItem;
  
  /**
   * {@code Audio592413} object that created this listener.
   */
  final Audio592413 owner;
  
  /**
   * Constructor.
   * @param parent {@code Audio592413} that creates this runnable
   * @param item item for which track info was requested
   */
  Audio592413_ShowTrackInfo(Audio592413 parent, AudioItem item) {
    owner = parent;
    audioItem = item;
  }
  
  /**
   * Fills the track info with the item's title and description
   * and displays it in a dialog.
   */
  @Override
  public final void run() {
    // Must run on the UI thread, since it changes dialogs and views.
    owner.removeDialog(3);
    Audio592413.clearTrackInfoState(owner);
    // Unlike the metadata callback, preparation here happens before the fields are filled.
    Audio592413.prepareTrackInfo(owner);
    // title
    owner.trackInfoTitle = audioItem.title;
    // artist
    owner.trackInfoArtist = "";
    // album
    owner.trackInfoAlbum = "";
    // year
    owner.trackInfoYear = "";
    // shoutcast
    owner.trackInfoShoutcast = "";
    // description
    owner.trackInfoDescription = audioItem.description;
    // load the picture
    Audio592413.loadTrackInfoPicture(owner);
    // The flag is set before dialog 2 is shown.
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
  
}
