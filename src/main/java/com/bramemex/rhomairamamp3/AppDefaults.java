package com.bramemex.rhomairamamp3;

import android.content.Context;

/**
 * The app's name as its manifest gives it; the screens keep its resource id and use the name in
 * "listening to" texts and share texts.
 */
public class AppDefaults {

  /** The resource id of the app's label. */
  public static int getAppNameId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  public static String getAppName(Context context, int nameResId) {
    return context.getString(nameResId);
  }
}
