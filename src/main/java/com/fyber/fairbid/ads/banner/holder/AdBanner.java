package com.fyber.fairbid.ads.banner.holder;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fyber.fairbid.common.banner.BannerWrapper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The view the attachers place on screen. It hosts the network's banner view and knows that ad's
 * size in pixels.
 */
public class AdBanner extends FrameLayout {

  /**
   * Set once a destroy is requested, so a popup is no longer built for this banner.
   */
  public final AtomicBoolean destroyed = new AtomicBoolean(false);

  private BannerWrapper.OnSizeChangeListener onSizeChangeListener;
  private int adWidth;
  private int adHeight;

  public AdBanner(Context context) {
    super(context);
  }

  public final void setOnSizeChangeListener(BannerWrapper.OnSizeChangeListener onSizeChangeListener) {
    this.onSizeChangeListener = onSizeChangeListener;
  }

  /**
   * The width of the ad shown, 0 before one is shown; MATCH_PARENT for a full-width ad.
   */
  public final int getAdWidth() {
    return adWidth;
  }

  public final int getAdHeight() {
    return adHeight;
  }

  /**
   * A full-width ad follows the screen width.
   */
  public final boolean isAdaptive() {
    // MATCH_PARENT is -1, so it never clashes with a real pixel width.
    return adWidth == ViewGroup.LayoutParams.MATCH_PARENT;
  }

  /**
   * Records the size of the ad now shown and tells the size listener when it changed.
   */
  protected final void setAdSize(int width, int height) {
    // Compared before assigning. A second 320 by 50 after 320 by 50 calls nothing; going to 728 by
    // 90 calls onSizeChange(728, 90).
    boolean changed = width != adWidth || height != adHeight;
    adWidth = width;
    adHeight = height;
    // Read once, so the call goes to the listener that was checked for null.
    BannerWrapper.OnSizeChangeListener listener = onSizeChangeListener;
    if (changed && listener != null) {
      listener.onSizeChange(width, height);
    }
  }
}
