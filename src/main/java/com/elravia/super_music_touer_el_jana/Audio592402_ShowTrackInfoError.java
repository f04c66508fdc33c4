package com.elravia.super_music_touer_el_jana;

import android.widget.Toast;

/** Reports that the track info could not be retrieved. */
final class Audio592402_ShowTrackInfoError implements Runnable {
	/** The instance that created the callback. */
	final Audio592402 owner;
	
  /** Constructor. */
  Audio592402_ShowTrackInfoError(Audio592402 owner) {
    this.owner = owner;
   }

  /** Removes the dialog and shows an error message. */
  @Override
  public final void run() {
    // Dialog 3 is removed, then the failure is reported with a long toast.
    owner.removeDialog(Audio592402.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
