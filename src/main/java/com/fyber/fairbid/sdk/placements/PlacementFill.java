package com.fyber.fairbid.sdk.placements;

import com.fyber.fairbid.mediation.NetworkResult;

/**
 * A placement with the result that fills it.
 */
public final class PlacementFill {
    public final Placement placement;
    /**
     * May be null. ImpressionDataFactory then builds empty impression data.
     */
    public final NetworkResult networkResult;

    public PlacementFill(Placement placement, NetworkResult networkResult) {
        this.placement = placement;
        this.networkResult = networkResult;
    }
}
