package com.fyber.fairbid.sdk.ads;

import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.PlacementResponse;

/**
 * Marks a fetch as the marketplace's answer to a request and its waterfall response.
 */
public final class MarketplaceListener {

    /**
     * Keeps neither argument, so the object holds no state.
     */
    public MarketplaceListener(MediationRequest mediationRequest, PlacementResponse placementResponse) {
    }
}
