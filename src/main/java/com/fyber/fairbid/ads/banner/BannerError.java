package com.fyber.fairbid.ads.banner;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * Why a banner failed to load or show.
 */
public interface BannerError {

  String getErrorMessage();

  /**
   * The kind of failure, alongside the free text from getErrorMessage.
   */
  RequestFailure getFailure();
}
