/*
 * Fills the owner's track info fields from the item alone and shows the info dialog. Artist,
 * album, year and shoutcast are set empty because no read tags are used here.
 */
package com.elravia.super_music_touer_el_jana;

final class Audio592407_ShowTrackInfo implements Runnable {
    final Audio592407 owner;
    final AudioItem item;

    Audio592407_ShowTrackInfo(final Audio592407 owner, final AudioItem item) {
        this.item = item;
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio592407.DIALOG_METADATA_LOADING);
        // The image is reset and updated before any field is set. The track info callback instead
        // updates it after loading the bitmap.
        this.owner.resetTrackInfoImage();
        this.owner.updateTrackInfoImage();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.loadTrackInfoBitmap();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio592407.DIALOG_TRACK_INFO);
    }
}
