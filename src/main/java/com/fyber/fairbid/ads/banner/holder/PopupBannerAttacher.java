/*
 * Shows the banner in a PopupWindow anchored to the activity's root view, offset to the bottom or
 * top edge. attach stores the activity and either shows an existing popup or sets pendingShow.
 * prepare only builds the popup when pendingShow is set, so attach must run first; prepare then
 * applies system UI flags, window type and insets and shows the popup. Once the popup's root has a
 * width, the decor layout listener and dismiss listener are added. Layout, global layout and size
 * callbacks all recompute offsets and size through updatePopup, and onDismiss removes the
 * listeners.
 */
package com.fyber.fairbid.ads.banner.holder;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.internal.DipUtils;
import com.fyber.fairbid.internal.WindowUtils;
import com.fyber.fairbid.internal.notch.NotchUtils;
import com.fyber.inneractive.sdk.util.InneractiveScreenSize;

public final class PopupBannerAttacher implements BannerAttacher, View.OnLayoutChangeListener,
    ViewTreeObserver.OnGlobalLayoutListener, PopupWindow.OnDismissListener {

  private AdBanner banner;
  private final PlacementConfig config;

  /**
   * Element 1 of the notch size when the device has a notch, otherwise -1. A negative value
   * selects the window flags instead of systemUiVisibility, and it counts as 0 in the y
   * adjustment.
   */
  private final int notchHeight;

  private PopupWindow popupWindow;
  /**
   * Set by attach while no popup exists, consumed by prepare, and cleared by detach.
   */
  private boolean pendingShow = false;
  /**
   * True after the banner reports a MATCH_PARENT height; getPopupHeight then returns the full
   * screen height.
   */
  private boolean matchParentHeight = false;
  private Activity activity;

  /**
   * Measured only when the window is translucent or notched, and refreshed on width changes in
   * translucent mode; computeYOffset subtracts them.
   */
  private int insetBottom = 0;
  private int insetTop = 0;
  private int systemUiFlags;

  public PopupBannerAttacher(@NonNull AdBanner banner, PlacementConfig config) {
    this.banner = banner;
    this.config = config;

    this.notchHeight =
        NotchUtils.hasNotch(banner.getContext()) ? NotchUtils.getNotchSize(banner.getContext())[1] : -1;
  }

  @Override
  public final void prepare(AdBanner banner) {
    // Returns unless attach requested a show and the banner is not destroyed.
    if (!pendingShow || banner.destroyed.get()) {
      return;
    }

    // do not create a second popup while one is showing
    if (popupWindow != null && popupWindow.isShowing()) {
      return;
    }

    popupWindow = new PopupWindow(banner, getPopupWidth(banner), getPopupHeight(banner));
    banner.setOnSizeChangeListener(new BannerWrapper.OnSizeChangeListener() {
      @Override
      public final void onSizeChange(int width, int height) {
        matchParentHeight = (height == ViewGroup.LayoutParams.MATCH_PARENT);
        if (popupWindow != null && popupWindow.isShowing()) {
          // apply the system UI flags again and update the layout
          popupWindow.getContentView().setSystemUiVisibility(systemUiFlags);
          updatePopup();
        }
      }
    });
    popupWindow.setAnimationStyle(0);

    // The chosen value is passed unchanged to setSystemUiVisibility, both here and again on every
    // size change.
    systemUiFlags = (notchHeight >= 0)
        ? activity.getWindow().getAttributes().systemUiVisibility
        : activity.getWindow().getAttributes().flags;

    popupWindow.getContentView().setSystemUiVisibility(systemUiFlags);

    final boolean isTranslucentMode = WindowUtils.isTranslucent(activity.getWindow());
    final boolean isFullScreenMode   = NotchUtils.hasNotch(activity);

    final boolean hasHoleInTheScreen = isTranslucentMode || isFullScreenMode;
    // The sub-panel type is the default; on P and later, windows without an overlaid hole use the
    // attached-dialog type. Before M the type is never set.
    int windowType = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;

    if (hasHoleInTheScreen) {
      insetBottom = WindowUtils.getBottomInset(getRootView());
      insetTop = WindowUtils.getTopInset(getRootView());
    } else {
      // when hole is not overlaid
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        windowType = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
      }
    }

    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      popupWindow.setWindowLayoutType(windowType);
    }

    activity.getWindow().getDecorView().getRootView().getViewTreeObserver()
        .addOnGlobalLayoutListener(this);

    showPopup(banner, hasHoleInTheScreen);

    // Cleared only after showing, so a repeated prepare does not build a second popup.
    pendingShow = false;
  }

  @Override
  public final void attach(AdBanner banner, Activity activity) {
    this.activity = activity;
    // A popup already exists, for example after a detach, so it is shown again with the current
    // hole state; the insets are not re-measured here.
    if (popupWindow != null) {
      final boolean isTranslucentMode = WindowUtils.isTranslucent(activity.getWindow());
      final boolean isFullScreenMode  = NotchUtils.hasNotch(activity);

      showPopup(banner, isTranslucentMode || isFullScreenMode);
    } else {
      pendingShow = true;
    }
  }

  @Override
  public final void detach(AdBanner banner) {
    pendingShow = false;
    // Dismissing triggers onDismiss, which removes the listeners only if showPopup's callback has
    // already set the dismiss listener.
    if (isPopupShowable()) {
      popupWindow.dismiss();
    }
  }

  private int getPopupWidth(AdBanner banner) {
    return (config.customSize == null) ? banner.getAdWidth() : config.customSize.getWidth();
  }

  private int getPopupHeight(AdBanner banner) {
    int height;
    if (matchParentHeight) {
      return getScreenHeight();
    }

    if (config.customSize == null) {
      height = banner.getAdHeight();
    } else {
      height = config.customSize.getHeight();
    }

    // Falls back to 50 dp when the resolved height is zero or negative.
    return height > 0 ? height : DipUtils.dpToPx(activity, 50);
  }

  private void showPopup(AdBanner banner, boolean hasHoleInTheScreen) {
    int xOffset = computeXOffset(banner.isAdaptive());
    int yOffset = computeYOffset(banner);

    popupWindow.setTouchable(true);
    if (hasHoleInTheScreen) {
      // Clipping is turned off so the popup may extend into the inset areas.
      popupWindow.setClippingEnabled(false);
    }

    // showAsDropDown places the popup below the root view's bottom-left corner, so the negative y
    // offset lifts it back onto the screen.
    popupWindow.showAsDropDown(getRootView(), xOffset, yOffset);

    // Prefers the popup content's parent ViewGroup and falls back to the banner's root view.
    ViewGroup root = null;

    if (popupWindow != null) {
      if (popupWindow.getContentView() != null) {
        if (popupWindow.getContentView().getParent() != null) {
          if (popupWindow.getContentView().getParent() instanceof ViewGroup) {
            root = (ViewGroup) popupWindow.getContentView().getParent();
          }
        }
      }
    }
    if (root == null && banner.getRootView() instanceof ViewGroup) {
      root = (ViewGroup) banner.getRootView();
    }
    if (root != null) {
      root.setId(android.R.id.content);
      root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {
          // Waits until the root has a real width so updatePopup measures actual sizes; the
          // listener removes itself, so this runs once per showPopup.
          if (v.getWidth() > 0) {
            v.removeOnLayoutChangeListener(this);

            if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
              return;
            }
            activity.getWindow().getDecorView().addOnLayoutChangeListener(
                PopupBannerAttacher.this);
            popupWindow.setOnDismissListener(PopupBannerAttacher.this);

            updatePopup();
          }
        }
      });
    }
  }

  @Override
  public final void onLayoutChange(View view, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // Only width changes made while the popup is showing trigger an update.
    if ((popupWindow.isShowing()) && (oldRight - oldLeft) != (right - left)) {
        boolean isTranslucentMode = activity != null && WindowUtils.isTranslucent(activity.getWindow());

      // refresh the insets after the width changed
      if (isTranslucentMode) {
        insetBottom = WindowUtils.getBottomInset(getRootView());
        insetTop = WindowUtils.getTopInset(getRootView());
      }
      updatePopup();
    }
  }

  private void updatePopup() {
    boolean adaptToCurrentScreenSize = banner.isAdaptive();
    int yOffset = computeYOffset(banner);
    int xOffset = computeXOffset(adaptToCurrentScreenSize);

    int width = popupWindow.getWidth();
    int screenWidth = getScreenWidth();

    // A fixed-size banner is clamped to the screen and its own width, e.g. popup 960, screen 720,
    // ad 960 gives 720. Adaptive banners, or a MATCH_PARENT width on a known screen, take the full
    // screen width.
    if (!adaptToCurrentScreenSize && !(width == ViewGroup.LayoutParams.MATCH_PARENT && screenWidth > 0)) {
      width = Math.min(width, screenWidth);
      width = Math.min(width, getPopupWidth(banner));
    } else {
      width = screenWidth;
    }
    int height = getPopupHeight(banner);

    if (isPopupShowable()) {
      // Clipping is disabled again on notched devices before each update.
      if (notchHeight >= 0) {
        popupWindow.setClippingEnabled(false);
      }

      popupWindow.update(getRootView(), xOffset, yOffset, width, height);
    }
  }

  @Override
  public final void onDismiss() {
    if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
      return;
    }
    activity.getWindow().getDecorView().removeOnLayoutChangeListener(
        PopupBannerAttacher.this);
    if (activity.getWindow().getDecorView().getRootView() != null) {
      activity.getWindow().getDecorView().getRootView().getViewTreeObserver()
          .removeOnGlobalLayoutListener(this);
    }
  }

  private int computeYOffset(AdBanner banner) {
    final boolean isPortrait = getScreenHeight() > getScreenWidth();
    // The notch adjustment applies only in portrait, and the -1 meaning "no notch" is clamped to
    // 0.
    final int adjustment = Math.max(0, isPortrait ? notchHeight : 0);

    // Bottom example: height 150, insetBottom 126, notch 80 in portrait gives -150-126+80 = -196.
    // Top example: screen 2340, insetTop 80, notch 80 gives -2340+80-80 = -2340, which is the top
    // edge.
    if (config.gravity == Gravity.BOTTOM) {
      return -getPopupHeight(banner) - insetBottom + adjustment;
    } else {
      return -getScreenHeight() + insetTop - adjustment;
    }
  }

  private int computeXOffset(boolean adaptToCurrentScreenSize) {
    if (adaptToCurrentScreenSize) {
      return 0;
    } else {
      // Centres the popup, e.g. (1080 - 960) / 2 = 60 px.
      return (getScreenWidth() - getPopupWidth(banner)) / 2;
    }
  }

  @Override
  public final void onGlobalLayout() {
    if (popupWindow.isShowing()) {
      updatePopup();
    }
  }

  /**
   * Falls back to the reported screen size when the activity, its window or its decor view is
   * unavailable.
   */
  private int getScreenWidth() {
    if (activity == null || activity.getWindow() == null ||
        activity.getWindow().getDecorView() == null || activity.getWindow().getDecorView().getRootView() == null) {
      return InneractiveScreenSize.getScreenWidth();
    }
    return activity.getWindow().getDecorView().getRootView().getWidth();
  }

  private int getScreenHeight() {
    if (activity == null || activity.getWindow() == null ||
        activity.getWindow().getDecorView() == null || activity.getWindow().getDecorView().getRootView() == null) {
      return InneractiveScreenSize.getScreenHeight();
    }
    return activity.getWindow().getDecorView().getRootView().getHeight();
  }

  /**
   * Has no null checks, so it needs attach to have set the activity first.
   */
  private View getRootView() {
    return activity.getWindow().getDecorView().getRootView();
  }

  private boolean isPopupShowable() {
    return activity != null && !activity.isFinishing() && popupWindow != null;
  }
}
