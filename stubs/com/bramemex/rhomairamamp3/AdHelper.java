package com.bramemex.rhomairamamp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: the screens call it to put a banner into
 * their ad layout and to refresh it on restart; it shows no ad, so the layout stays empty.
 */
public class AdHelper {

  public static void loadAd(Activity activity, LinearLayout adLayout) {
  }

  public static void refresh() {
  }
}
