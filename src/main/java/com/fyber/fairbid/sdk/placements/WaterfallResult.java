package com.fyber.fairbid.sdk.placements;

import com.fyber.fairbid.mediation.NetworkResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The waterfall's results in fetch order; the winner is its fill, if any.
 */
public class WaterfallResult {
    /**
     * Null when nothing filled.
     */
    public NetworkResult winner;
    /**
     * Nothing here enforces the order, so callers must append in fetch order.
     */
    public final List<NetworkResult> results = new ArrayList<>();
}
