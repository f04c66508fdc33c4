package com.elravia.super_music_touer_el_jana;

/**
 * Callback receiving the metadata of an item.
 */
final class Audio592413_TrackInfoCallback implements TrackInfoCallback {
  final Audio592413 _this;
  final AudioItem audioItem;
  Audio592413_TrackInfoCallback(Audio592413 parent, AudioItem audioItem) {
    _this = parent;
    this.audioItem = audioItem;
  }
  /**
   * Stores the track info fetched by metadata extractor and displays it.
   */
  @Override
  public final void onTrackInfo(TrackInfo metadata) {
    // Dialog 3 is removed before dialog 2 is shown.
    _this.removeDialog(3);
    Audio592413.clearTrackInfoState(_this);
    _this.trackInfoTitle = audioItem.title;
    // With no metadata these fields become empty strings, never null.
    if (metadata != null) {
      _this.trackInfoArtist = metadata.artist;
      _this.trackInfoAlbum = metadata.album;
      _this.trackInfoYear = metadata.year;
    } else {
      _this.trackInfoArtist = "";
      _this.trackInfoAlbum = "";
      _this.trackInfoYear = "";
    }
    _this.trackInfoShoutcast = "";
    _this.trackInfoDescription = audioItem.description;
    // Views are refreshed with the new fields before prepareTrackInfo and showDialog(2).
    Audio592413.refreshTrackInfoViews(_this);
    _this.showingTrackInfo = true;
    Audio592413.prepareTrackInfo(_this);
    _this.showDialog(2);
  }
}
