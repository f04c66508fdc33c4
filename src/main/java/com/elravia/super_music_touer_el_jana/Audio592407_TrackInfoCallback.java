/*
 * Takes the tags read for one item, fills the owner's track info fields from them and from the
 * item, then shows the info dialog.
 */
package com.elravia.super_music_touer_el_jana;

final class Audio592407_TrackInfoCallback implements TrackInfoCallback {
    final Audio592407 owner;
    final AudioItem item;

    Audio592407_TrackInfoCallback(final Audio592407 owner, final AudioItem item) {
        this.item = item;
        this.owner = owner;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown.
        this.owner.removeDialog(Audio592407.DIALOG_METADATA_LOADING);
        this.owner.resetTrackInfoImage();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year empty rather than
        // null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Tags supply no shoutcast value, so it is always cleared. Title and description always
        // come from the item, not from the tags.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.loadTrackInfoBitmap();
        // showingTrackInfo is set before updateTrackInfoImage, which runs after the bitmap is
        // loaded.
        this.owner.showingTrackInfo = true;
        this.owner.updateTrackInfoImage();
        this.owner.showDialog(Audio592407.DIALOG_TRACK_INFO);
    }
}
