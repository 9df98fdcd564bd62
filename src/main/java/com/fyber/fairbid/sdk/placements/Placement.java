package com.fyber.fairbid.sdk.placements;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;

/**
 * A publisher's ad placement.
 */
public final class Placement {
    public final int id;
    public final String name;
    public final Constants.AdType adType;
    /**
     * The whole request's budget in milliseconds. NetworkModel.timeoutMs applies to each model on
     * its own.
     */
    private final int timeoutMs;

    /**
     * @param timeoutMs how long a request for it may take in all
     */
    public Placement(int id, String name, Constants.AdType adType, int timeoutMs) {
        this.id = id;
        this.name = name;
        this.adType = adType;
        this.timeoutMs = timeoutMs;
    }

    public final int getTimeoutMs() {
        return timeoutMs;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the timeout.
        return "Placement{" + id + ", " + name + ", " + adType + '}';
    }
}
