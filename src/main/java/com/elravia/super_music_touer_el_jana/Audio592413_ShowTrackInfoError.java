package com.elravia.super_music_touer_el_jana;

import android.widget.Toast;

/**
 * Cancel displaying BUSY dialog and display error message.
 */
final class Audio592413_ShowTrackInfoError implements Runnable {
  
  /**
   * {@code Audio592413} object that created this listener.
   */
  final Audio592413 owner;
  
  /**
   * Constructor.
   * @param parent {@code Audio592413} that creates this runnable
   */
  Audio592413_ShowTrackInfoError(Audio592413 parent) {
    owner = parent;
  }
  
  /**
   * Cancel displaying BUSY dialog and display error message.
   */
  @Override
  public final void run() {
    owner.removeDialog(3);
    // Must run on the UI thread; dialog 3 is removed before the toast is shown.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
}
