/*
 * Each constructor fixes one of two shapes: a success that carries a banner wrapper and no error
 * fields, or a failure with a message and a RequestFailure and a null wrapper.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;

/**
 * The outcome of displaying an ad: a banner carries the network's view, a failure its reason.
 */
public final class DisplayResult {

  /**
   * Readers check this before using bannerWrapper, which is null on failure.
   */
  public final boolean success;
  public final BannerWrapper bannerWrapper;
  private final String errorMessage;
  private final RequestFailure requestFailure;

  public DisplayResult(BannerWrapper bannerWrapper) {
    this.success = true;
    this.bannerWrapper = bannerWrapper;
    this.errorMessage = null;
    this.requestFailure = null;
  }

  public DisplayResult(String errorMessage, RequestFailure requestFailure) {
    this.success = false;
    this.bannerWrapper = null;
    this.errorMessage = errorMessage;
    this.requestFailure = requestFailure;
  }

  public final String getErrorMessage() {
    return errorMessage;
  }

  public final RequestFailure getRequestFailure() {
    return requestFailure;
  }
}
