/*
 * Bundles one placement, its models, the config and the publisher's request. exchangeEndpoint and
 * exchangeData are passed apart from settings, so nothing here ties them to the config's own
 * fields.
 */
package com.fyber.fairbid.sdk.placements;

import androidx.annotation.NonNull;

import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.List;
import java.util.Map;

/**
 * Everything one placement request needs from the configuration.
 */
public final class PlacementRequest {
    public final Placement placement;
    /**
     * The list is stored as given, not copied, so later changes to it show here.
     */
    public final List<NetworkModel> networkModels;
    public final MediationConfig settings;
    public final String exchangeEndpoint;
    public final MediationRequest mediationRequest;
    public final Map<String, ?> exchangeData;

    public PlacementRequest(Placement placement, List<NetworkModel> networkModels, MediationConfig settings,
                            String exchangeEndpoint, MediationRequest mediationRequest, Map<String, ?> exchangeData) {
        this.placement = placement;
        this.networkModels = networkModels;
        this.settings = settings;
        this.exchangeEndpoint = exchangeEndpoint;
        this.mediationRequest = mediationRequest;
        this.exchangeData = exchangeData;
    }

    @NonNull
    @Override
    public String toString() {
        // The models print through NetworkModel.toString, one entry per model inside the list's
        // brackets.
        return "PlacementRequest{" + placement + ", networks=" + networkModels + ", endpoint=" + exchangeEndpoint + '}';
    }
}
