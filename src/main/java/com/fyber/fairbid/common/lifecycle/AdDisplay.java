package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.common.concurrency.SettableFuture;

/**
 * What a network reports while its ad is displayed: the display result, whether it was seen,
 * and the clicks.
 */
public final class AdDisplay {

  /**
   * Listeners added after a result is sent miss it, but getFirstEventFuture still holds it.
   */
  public final EventStream<DisplayResult> displayEventStream = EventStream.create();

  /**
   * True once the ad was seen; false or an exception when it never will be.
   */
  public final SettableFuture<Boolean> adDisplayedListener = SettableFuture.create();

  public final EventStream<Boolean> clickEventStream = EventStream.create();
}
