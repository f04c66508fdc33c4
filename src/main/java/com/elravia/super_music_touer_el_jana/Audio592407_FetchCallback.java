package com.elravia.super_music_touer_el_jana;

/**
 * Receives the track-info lookup result for one item and shows it for that item.
 */
final class Audio592407_FetchCallback implements Fetcher.FetchCallback {
    final Audio592407 owner;
    final AudioItem item;

    Audio592407_FetchCallback(final Audio592407 owner, final AudioItem item) {
        this.item = item;
        this.owner = owner;
    }

    @Override
    public final void onPlaylistResult(final FetchResult resultData) {
        owner.showTrackInfo(item, resultData);
    }

    @Override
    public final void onPathResult(final String streamUri, final int status) {
        // Only error codes -3 and -1 keep the stream's uri in lastBadUri. All other codes are
        // ignored.
        if (status != Fetcher.ERROR_HTTP_STATUS && status != Fetcher.ERROR_BAD_HTML) {
            return;
        }
        owner.lastBadUri = streamUri;
    }
}
