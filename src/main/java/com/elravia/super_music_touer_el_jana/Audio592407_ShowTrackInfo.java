package com.elravia.super_music_touer_el_jana;

final class Audio592407_ShowTrackInfo implements Runnable {
    final Audio592407 this$0;
    final AudioItem val$item;

    Audio592407_ShowTrackInfo(final Audio592407 this$0, final AudioItem val$item) {
        this.val$item = val$item;
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoImage();
        this.this$0.updateTrackInfoImage();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.loadTrackInfoBitmap();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
