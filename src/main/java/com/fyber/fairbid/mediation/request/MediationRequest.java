/*
 * Names the placement a request is for; the refresh and cancel flags are set after creation.
 */
package com.fyber.fairbid.mediation.request;

import androidx.annotation.NonNull;

/**
 * A publisher's request for a placement's ad.
 */
public final class MediationRequest {
    public final int placementId;
    public boolean isRefresh;
    /**
     * Volatile, so a cancel set on one thread is seen on the others.
     */
    public volatile boolean isCancelled;

    public MediationRequest(int placementId) {
        this.placementId = placementId;
    }

    @NonNull
    @Override
    public String toString() {
        return "MediationRequest{placement=" + placementId + ", refresh=" + isRefresh + ", cancelled=" + isCancelled + '}';
    }
}
