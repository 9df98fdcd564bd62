/*
 * Adds the banner to an activity's content area as a wrap-content overlay, centred horizontally
 * and placed by the configured gravity, and re-adds it whenever the window width changes. attach
 * stores the activity weakly, builds the layout params and registers this object as a layout
 * listener on the decor view. onLayoutChange reacts to width changes by unregistering, removing
 * the banner and calling attach again. detach removes the banner and drops the listener, and
 * prepare does nothing.
 */
package com.fyber.fairbid.ads.banner.holder;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.fyber.fairbid.internal.WindowUtils;

import java.lang.ref.WeakReference;

public final class ActivityBannerAttacher implements BannerAttacher, View.OnLayoutChangeListener {
  private final AdBanner banner;
  /**
   * Held weakly so the attacher does not stop the activity from being collected;
   * unregisterLayoutListener does nothing once it is cleared.
   */
  private WeakReference<Activity> activityRef;
  private final PlacementConfig config;

  public ActivityBannerAttacher(AdBanner banner, PlacementConfig config) {
    this.banner = banner;
    this.config = config;
  }

  @Override
  public final void prepare(AdBanner banner) {
    // nothingness
  }

  @Override
  public final void attach(AdBanner banner, Activity activity) {
    activityRef = new WeakReference<>(activity);
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    // The configured gravity is ORed with horizontal centring, so the default BOTTOM gives
    // CENTER_HORIZONTAL | BOTTOM.
    params.gravity = Gravity.CENTER_HORIZONTAL | config.gravity;
    boolean isTranslucentMode = WindowUtils.isTranslucent(activity.getWindow());
    activity.getWindow().getDecorView().addOnLayoutChangeListener(this);
    // The top inset margin is added only when the gravity equals TOP exactly; a combined value
    // such as TOP | LEFT gets no margin.
    if (isTranslucentMode && config.gravity == Gravity.TOP) {
      params.setMargins(0, WindowUtils.getTopInset(activity.getWindow().getDecorView().getRootView()), 0, 0);
    }
    activity.addContentView(banner, params);
  }

  @Override
  public final void detach(AdBanner banner) {
    ViewParent parent = banner.getParent();

    if (parent != null) {
      ViewManager windowManager = (ViewManager) parent;
      windowManager.removeView(banner);
      unregisterLayoutListener();
    }
  }

  @Override
  public final void onLayoutChange(View view, int left, int top, int right, int bottom,
      int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // Only a width change counts, such as a rotation from 1080 to 2340 px wide; a change in height
    // alone leaves the banner in place.
    if (oldRight - oldLeft != right - left) {
      // the width has changed, so the banner is attached again
      unregisterLayoutListener();
      ((ViewGroup) banner.getParent()).removeView(banner);
      // Re-attaching rebuilds the params and top margin from the current window and registers the
      // listener again, which is why it was removed first.
      attach(banner, activityRef.get());
    }
  }

  private void unregisterLayoutListener() {
    Activity activity = activityRef.get();
    if (activity != null) {
      activity.getWindow().getDecorView().removeOnLayoutChangeListener(this);
    }
  }
}
