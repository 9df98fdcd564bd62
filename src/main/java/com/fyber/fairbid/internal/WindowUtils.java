package com.fyber.fairbid.internal;

import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Reads a window's translucency and the system bar insets of a view.
 */
public final class WindowUtils {

  private WindowUtils() {
  }

  /**
   * True when the window draws under a translucent status or navigation bar.
   */
  public static boolean isTranslucent(Window window) {
    // flags is a bitmask; only the two translucent bits are read.
    int flags = window.getAttributes().flags;
    // Either flag alone makes the window count as translucent.
    return (flags & (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)) != 0;
  }

  /**
   * The status bar inset in pixels; 0 while the view is not attached.
   */
  public static int getTopInset(View view) {
    // View.getRootWindowInsets exists from API level 23 on.
    WindowInsets insets = view.getRootWindowInsets();
    return insets == null ? 0 : insets.getSystemWindowInsetTop();
  }

  /**
   * The navigation bar inset in pixels; 0 while the view is not attached.
   */
  public static int getBottomInset(View view) {
    WindowInsets insets = view.getRootWindowInsets();
    return insets == null ? 0 : insets.getSystemWindowInsetBottom();
  }
}
