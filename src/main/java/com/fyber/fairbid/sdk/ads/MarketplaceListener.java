package com.fyber.fairbid.sdk.ads;

import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.PlacementResponse;

/**
 * Ties a marketplace fetch to the request and placement response it answers.
 */
public final class MarketplaceListener {
    public final MediationRequest mediationRequest;
    public final PlacementResponse placementResponse;

    public MarketplaceListener(MediationRequest mediationRequest, PlacementResponse placementResponse) {
        this.mediationRequest = mediationRequest;
        this.placementResponse = placementResponse;
    }
}
