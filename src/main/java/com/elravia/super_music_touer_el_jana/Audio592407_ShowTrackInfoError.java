/*
 * Removes the owner's DIALOG_METADATA_LOADING dialog, then shows a long toast with the
 * unable_to_get_track_info string, using the owner as the toast's context.
 */
package com.elravia.super_music_touer_el_jana;

import android.widget.Toast;

final class Audio592407_ShowTrackInfoError implements Runnable {
    final Audio592407 owner;

    Audio592407_ShowTrackInfoError(final Audio592407 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio592407.DIALOG_METADATA_LOADING);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
