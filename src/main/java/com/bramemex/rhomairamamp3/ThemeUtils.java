package com.bramemex.rhomairamamp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme attribute lookups for tinting the toolbar and the music controls.
 */
public class ThemeUtils {

  /** The colour a theme attribute names, or 0 when the theme lacks it. */
  public static int resolveColor(Context context, int attr) {
    TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true)) {
      return 0;
    }
    return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
  }

  /** The resource id a theme attribute names, or 0 when the theme lacks it. */
  public static int resolveResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  public static Context createThemedContext(Context context, int themeRes) {
    return new ContextThemeWrapper(context, themeRes);
  }

  /** The theme's primary text colour (active icons). */
  public static int getTextColor(Context context) {
    return getColor(context, android.R.attr.textColorPrimary, 0);
  }

  /** The theme's secondary text colour (inactive icons), or the default when it has none. */
  public static int getSecondaryTextColor(Context context, int defaultColor) {
    return getColor(context, android.R.attr.textColorSecondary, defaultColor);
  }

  private static int getColor(Context context, int attr, int defaultColor) {
    TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    try {
      return a.getColor(0, defaultColor);
    } finally {
      a.recycle();
    }
  }
}
