// A stand-in for the ad manager, with no ad network: it shows no ads.
package com.elravia.super_music_touer_el_jana;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Keeps the screens' ad calls; the ad space is simply hidden. */
public final class AdManager {
  private AdManager() {
  }

  /** Hides the ad container. */
  public static void showBanner(Activity activity, LinearLayout container) {
    if (container != null) {
      container.setVisibility(View.GONE);
    }
  }

  /** Nothing to refresh without an ad network. */
  public static void refresh() {
  }
}
