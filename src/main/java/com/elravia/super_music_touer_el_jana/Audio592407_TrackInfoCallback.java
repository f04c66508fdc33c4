package com.elravia.super_music_touer_el_jana;

final class Audio592407_TrackInfoCallback implements TrackInfoCallback {
    final Audio592407 this$0;
    final AudioItem val$item;

    Audio592407_TrackInfoCallback(final Audio592407 this$0, final AudioItem val$item) {
        this.val$item = val$item;
        this.this$0 = this$0;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoImage();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.loadTrackInfoBitmap();
        // showingTrackInfo is set before updateTrackInfoImage, which runs after the bitmap is
        // loaded.
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoImage();
        this.this$0.showDialog(2);
    }
}
