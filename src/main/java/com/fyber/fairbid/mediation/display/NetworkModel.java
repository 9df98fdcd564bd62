package com.fyber.fairbid.mediation.display;

import androidx.annotation.NonNull;

import com.fyber.fairbid.mediation.adapter.AdapterNetworkRegistry;

import java.util.List;
import java.util.Map;

/**
 * One network instance configured for a placement.
 */
public final class NetworkModel {
    /**
     * Every model gets this timeout, since the constructor takes none.
     */
    private static final int DEFAULT_TIMEOUT_MS = 10000;

    /**
     * How the network's ads are bought; 0 means unknown.
     */
    public static final class Type {
        /** Traditional mediation: fetched in the waterfall. */
        public static final int TMN = 1;
        /** Programmatic mediation: a bidder in the exchange's auction. */
        public static final int PMN = 2;
        /** The exchange's own demand. */
        public static final int MARKETPLACE = 3;

        private Type() {
        }
    }

    /**
     * The same kinds as Type, as the publisher sees them.
     */
    public enum ModelType {
        TRADITIONAL,
        PROGRAMMATIC,
        EXCHANGE
    }

    public final String networkName;
    public final String instanceId;
    /**
     * One of Type's constants. Any other value, 0 included, becomes EXCHANGE in modelType but
     * gives false from isBidder.
     */
    public final int type;
    public final ModelType modelType;
    public final String placementId;
    public final Map<String, ?> instanceData;
    public final double ecpm;
    public final String displayName;
    public final int timeoutMs = DEFAULT_TIMEOUT_MS;

    /**
     * @param instanceId  the instance's id, -1 for none
     * @param appId       the publisher's app id (the exchange's own models)
     * @param placementId the network-side placement
     * @param adUnits     network ad units, not read here
     */
    public NetworkModel(String networkName, int instanceId, int type, int appId, String placementId,
                        List<?> adUnits, Map<String, ?> instanceData, double ecpm) {
        this.networkName = networkName;
        // Kept as text, so -1 becomes "-1".
        this.instanceId = String.valueOf(instanceId);
        this.type = type;
        this.placementId = placementId;
        this.instanceData = instanceData;
        this.ecpm = ecpm;
        displayName = networkName;
        // Only TMN and PMN are matched. MARKETPLACE and unknown types alike fall through to
        // EXCHANGE.
        if (type == Type.TMN) {
            modelType = ModelType.TRADITIONAL;
        } else if (type == Type.PMN) {
            modelType = ModelType.PROGRAMMATIC;
        } else {
            modelType = ModelType.EXCHANGE;
        }
    }

    /**
     * Asks the registry on every call, so a network disabled later reads as disabled from then on.
     */
    public final boolean isEnabled() {
        return !AdapterNetworkRegistry.instance.isNetworkDisabled(networkName);
    }

    /**
     * Programmatic and exchange models bid; traditional ones only fill in the waterfall.
     */
    public final boolean isBidder() {
        return type == Type.PMN || type == Type.MARKETPLACE;
    }

    @NonNull
    @Override
    public String toString() {
        return "NetworkModel{" + networkName + ", instance=" + instanceId + ", type=" + type
                + ", placement=" + placementId + ", ecpm=" + ecpm + '}';
    }
}
