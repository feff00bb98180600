package com.bramemex.rhomairamamp3;

/**
 * How the player handles podcasts and streams, as kept in the preferences.
 */
public enum PlayerType {
  STREAM
}
