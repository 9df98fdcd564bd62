/*
 * Keeps an app's exchange settings and, keyed by placement id, each placement with its list of
 * network models. addPlacement writes both maps under the same id and returns the config so calls
 * can chain.
 */
package com.fyber.fairbid.mediation.config;

import androidx.annotation.Nullable;

import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.sdk.placements.Placement;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's mediation setup: its id, the exchange, and each placement with its network models in
 * waterfall order.
 */
public final class MediationConfig {
    public final int appId;
    public final String exchangeEndpoint;
    public final Map<String, ?> exchangeData;
    /**
     * Concurrent maps let lookups run while placements are being added. They reject null values,
     * so addPlacement with a null model list throws.
     */
    private final Map<Integer, Placement> placements = new ConcurrentHashMap<>();
    private final Map<Integer, List<NetworkModel>> networkModels = new ConcurrentHashMap<>();

    public MediationConfig(int appId, String exchangeEndpoint, Map<String, ?> exchangeData) {
        this.appId = appId;
        this.exchangeEndpoint = exchangeEndpoint;
        this.exchangeData = exchangeData;
    }

    public final MediationConfig addPlacement(Placement placement, List<NetworkModel> models) {
        // Adding an id a second time replaces both its placement and its models.
        placements.put(placement.id, placement);
        networkModels.put(placement.id, models);
        return this;
    }

    @Nullable
    public final Placement getPlacement(int placementId) {
        return placements.get(placementId);
    }

    public final List<NetworkModel> getNetworkModels(int placementId) {
        // Null for an id that was never added.
        return networkModels.get(placementId);
    }
}
