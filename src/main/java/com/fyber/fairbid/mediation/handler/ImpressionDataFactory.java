package com.fyber.fairbid.mediation.handler;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.impression.EmptyImpressionData;
import com.fyber.fairbid.ads.impression.NetworkImpressionData;
import com.fyber.fairbid.sdk.placements.PlacementFill;

/**
 * Builds the impression data of a display from the network result that filled it.
 */
final class ImpressionDataFactory {

  private ImpressionDataFactory() {
  }

  /**
   * The payout is reported only when disclosePayout is set; a fill without a network result gives
   * empty data of the placement type.
   */
  static ImpressionData create(DisplayEvents.DisplayedEvent displayedEvent, boolean disclosePayout) {
    PlacementFill fill = displayedEvent.placement;
    // The event's placement may itself be null, not just its network result.
    if (fill == null || fill.networkResult == null) {
      return new EmptyImpressionData(displayedEvent.adType.getPlacementType());
    }
    // Both branches read the same network result. Only whether the payout is disclosed differs.
    return disclosePayout
        ? NetworkImpressionData.create(fill.networkResult)
        : NetworkImpressionData.createUndisclosed(fill.networkResult);
  }
}
