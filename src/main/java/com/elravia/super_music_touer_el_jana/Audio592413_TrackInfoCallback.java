package com.elravia.super_music_touer_el_jana;

/**
 * Callback receiving the metadata of an item.
 */
final class Audio592413_TrackInfoCallback implements TrackInfoCallback {
  final Audio592413 owner;
  final AudioItem audioItem;
  Audio592413_TrackInfoCallback(Audio592413 parent, AudioItem audioItem) {
    owner = parent;
    this.audioItem = audioItem;
  }
  /**
   * Stores the track info fetched by metadata extractor and displays it.
   */
  @Override
  public final void onTrackInfo(TrackInfo metadata) {
    // Dialog 3 is removed before dialog 2 is shown.
    owner.removeDialog(3);
    Audio592413.clearTrackInfoState(owner);
    owner.trackInfoTitle = audioItem.title;
    // With no metadata these fields become empty strings, never null.
    if (metadata != null) {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    // The picture starts loading before prepareTrackInfo and showDialog(2).
    Audio592413.loadTrackInfoPicture(owner);
    owner.showingTrackInfo = true;
    Audio592413.prepareTrackInfo(owner);
    owner.showDialog(2);
  }
}
