package com.torretec.app;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DisplayUtils {
  /**
   * The display's shorter side in pixels: its width in portrait.
   */
  static int getReferenceWidth(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Taking the smaller side keeps the value the same in both orientations: 1080x1920 gives 1080
    // either way.
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }

  /**
   * Whether the screen is in landscape, where a grid takes more columns than in portrait.
   */
  static boolean shouldAdaptColumns(Context context) {
    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }
}
