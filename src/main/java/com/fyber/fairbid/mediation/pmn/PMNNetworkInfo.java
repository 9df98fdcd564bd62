/*
 * Immutable value with the identifiers a programmatic network reports for one placement, as
 * returned by PMNNetworkAdapter.getPmnInfo. toString prints every field for logs.
 */
package com.fyber.fairbid.mediation.pmn;

import androidx.annotation.NonNull;

/**
 * What a programmatic network tells the exchange about one of its placements.
 */
public final class PMNNetworkInfo {
    public final String networkId;
    public final String pmnId;
    public final String pmnAppId;
    public final String pmnPlacement;
    public final String pmnSession;

    public PMNNetworkInfo(String networkId, String pmnId, String pmnAppId, String pmnPlacement, String pmnSession) {
        this.networkId = networkId;
        this.pmnId = pmnId;
        this.pmnAppId = pmnAppId;
        this.pmnPlacement = pmnPlacement;
        this.pmnSession = pmnSession;
    }

    @NonNull
    @Override
    public String toString() {
        // The labels drop the pmn prefix, and networkId comes last even though it is the
        // constructor's first argument.
        return "PMNNetworkInfo{id=" + pmnId + ", appId=" + pmnAppId + ", placement=" + pmnPlacement
                + ", session=" + pmnSession + ", networkId=" + networkId + '}';
    }
}
