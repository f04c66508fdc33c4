package com.elravia.super_music_touer_el_jana;

import android.content.Context;

/** The application's label, for the share text. */
public final class AppNames {
  private AppNames() {
  }

  /** The label's string resource, or 0 when the label is a literal. */
  public static int getNameIndex(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  /** The label from the given string resource, or from the package manager when idx is not one. */
  public static String getName(Context context, int idx) {
    if (idx > 0) {
      return context.getString(idx);
    }
    return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
  }
}
