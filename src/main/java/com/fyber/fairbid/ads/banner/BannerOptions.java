package com.fyber.fairbid.ads.banner;

import com.fyber.fairbid.ads.banner.holder.PlacementConfig;

/**
 * Options a banner is shown with; two options are equal when their placement configs are.
 */
public final class BannerOptions {

  /**
   * Supplies the per-network sizes that BannerAdView.getSize reads, and defaultSize for networks
   * it does not match.
   */
  public final PlacementConfig internalOptions = new PlacementConfig();

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return internalOptions.equals(((BannerOptions) o).internalOptions);
  }
}
