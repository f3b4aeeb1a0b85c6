/*
 * Reads the player type by name from the default shared preferences key player_type, defaulting to
 * STREAM; an unknown stored name throws IllegalArgumentException.
 */
package com.melnolin.hasansadik;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences
{
  static PlayerType getPlayerType(Context context)
  {
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("player_type", PlayerType.STREAM.name()));
  }
}
