package com.fyber.fairbid.common.banner;

import android.view.View;

/**
 * A network's banner as the SDK sees it: the view to add and its size in pixels.
 */
public interface BannerWrapper {

  View getRealBannerView();

  int getAdWidth();

  int getAdHeight();

  /**
   * BannerAdView calls this when the ad is replaced, the load is cancelled or the view is
   * destroyed.
   */
  void destroyBanner();

  /**
   * Told when the banner changes its size.
   */
  interface OnSizeChangeListener {
    void onSizeChange(int width, int height);
  }
}
