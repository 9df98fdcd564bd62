package com.fyber.fairbid.mediation;

/**
 * Networks the SDK itself knows by name; third-party networks are named by their adapters.
 */
public enum Network {
    /**
     * This name keys the marketplace adapter in AdapterPool and names ExchangeRequest's network.
     */
    FYBERMARKETPLACE("fyber_marketplace");

    private final String canonicalName;

    Network(String canonicalName) {
        this.canonicalName = canonicalName;
    }

    public final String getCanonicalName() {
        return canonicalName;
    }
}
