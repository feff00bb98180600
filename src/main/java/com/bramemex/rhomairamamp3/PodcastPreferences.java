/*
 * Reads the podcast player type chosen in the default shared preferences, where it is stored by
 * enum name.
 */
package com.bramemex.rhomairamamp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast player settings in the app's default preferences.
 */
public class PodcastPreferences {
  private static final String KEY_PLAYER_TYPE = "podcast_player_type";

  public static PlayerType getPlayerType(Context context) {
    // An unset key yields STREAM; a stored name that matches no constant makes valueOf throw.
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
  }
}
