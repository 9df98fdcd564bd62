/*
 * Puts the banner inside a container supplied by the caller, filling it and centring it
 * horizontally; the activity argument is ignored. detach removes the banner from whatever parent
 * it has at that time, and prepare does nothing.
 */
package com.fyber.fairbid.ads.banner.holder;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.FrameLayout;

public final class ViewGroupBannerAttacher implements BannerAttacher {
  private ViewGroup container;

  public ViewGroupBannerAttacher(ViewGroup container) {
    this.container = container;
  }

  @Override
  public final void prepare(AdBanner banner) {
    // nothingness
  }

  @Override
  public final void attach(AdBanner banner, Activity activity) {
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    container.addView(banner, params);
  }

  @Override
  public final void detach(AdBanner banner) {
    ViewParent parent = banner.getParent();

    if (parent != null) {
      // The banner is removed from its current parent, which need not be the container.
      ViewManager windowManager = (ViewManager) parent;
      windowManager.removeView(banner);
    }
  }
}
