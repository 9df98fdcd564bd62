// Stand-in for the ad SDK's screen size utility (com.fyber.inneractive.sdk.util.InneractiveScreenSize):
// the display size in pixels, read from the system resources.
package com.fyber.inneractive.sdk.util;

import android.content.res.Resources;

public final class InneractiveScreenSize {

  private InneractiveScreenSize() {
  }

  public static int getScreenWidth() {
    return Resources.getSystem().getDisplayMetrics().widthPixels;
  }

  public static int getScreenHeight() {
    return Resources.getSystem().getDisplayMetrics().heightPixels;
  }
}
