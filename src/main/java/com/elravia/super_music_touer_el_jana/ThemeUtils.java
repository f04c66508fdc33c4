package com.elravia.super_music_touer_el_jana;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resource ids from the current theme. */
public final class ThemeUtils {
  private ThemeUtils() {
  }

  /** The colour the theme gives to attr, or 0 if unset. */
  public static int getAttrColor(Context context, int attr) {
    return resolveColor(context, attr, 0);
  }

  /** The resource id the theme gives to attr, or 0 if unset. */
  public static int getAttrResId(Context context, int attr) {
    TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true)) {
      return 0;
    }
    return value.resourceId;
  }

  /** A context wrapping the given theme. */
  public static Context getThemedContext(Context context, int themeRes) {
    return new ContextThemeWrapper(context, themeRes);
  }

  /** The theme's primary text colour. */
  public static int getTextColor(Context themed) {
    return resolveColor(themed, android.R.attr.textColorPrimary, 0);
  }

  /** The theme's secondary text colour, else fallback. */
  public static int getSecondaryColor(Context themed, int fallback) {
    return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
  }

  /** A colour literal as it is, a colour (state list) resource by its default colour, else fallback. */
  private static int resolveColor(Context context, int attr, int fallback) {
    TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true)) {
      return fallback;
    }
    if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
      return value.data;
    }
    if (value.resourceId != 0) {
      return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
    }
    return fallback;
  }
}
