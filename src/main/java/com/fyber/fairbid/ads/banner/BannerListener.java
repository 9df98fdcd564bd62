package com.fyber.fairbid.ads.banner;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.ImpressionData;

/**
 * Callbacks of a banner placement; placementId is the banner id as text.
 */
public interface BannerListener {

  void onError(@NonNull String placementId, @NonNull BannerError error);

  /**
   * By this call the new ad is already inside the BannerAdView.
   */
  void onLoad(@NonNull String placementId);

  void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData);

  void onClick(@NonNull String placementId);
}
