/*
 * Static, non-instantiable helpers that read the display width and the screen-size class from the
 * context's resources.
 */
package com.bridedex.elking;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen measurements for the layout managers.
 */
public final class ScreenUtils {

  private ScreenUtils() {
  }

  /**
   * The display's width in pixels.
   */
  public static int getScreenWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }

  /**
   * True on a large or extra-large screen, where a grid may share the screen with other panes.
   */
  public static boolean shouldAdjustSpanCount(Context context) {
    // Masking keeps only the size bits of screenLayout, and Android numbers those sizes small,
    // normal, large, xlarge in rising order, so the >= test also accepts extra-large screens.
    final int size = context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }
}
