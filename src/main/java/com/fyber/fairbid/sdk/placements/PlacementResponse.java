/*
 * Extends the waterfall's results with the placement, its local fill and fetch options. The apply
 * methods pass the auction's payload and impression id on to that fill and do nothing when there
 * is none.
 */
package com.fyber.fairbid.sdk.placements;

import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.mediation.AuctionPayload;
import com.fyber.fairbid.mediation.NetworkResult;

/**
 * A placement's waterfall outcome, handed to the auction. localResult is the waterfall's own fill.
 */
public final class PlacementResponse extends WaterfallResult {
    public final Placement placement;
    public NetworkResult localResult;
    public String networkName;
    public FetchOptions fetchOptions;

    public PlacementResponse(Placement placement) {
        this.placement = placement;
    }

    public final boolean isLocalFillAvailable() {
        // A fill counts only if its fetch succeeded; a null localResult gives false.
        return localResult != null && localResult.fetchResult.success;
    }

    public final void applyPayload(AuctionPayload payload) {
        if (localResult != null) {
            localResult.trackingUrls = payload;
        }
    }

    public final void applyImpressionId(String impressionId) {
        if (localResult != null) {
            localResult.setImpressionId(impressionId);
        }
    }
}
