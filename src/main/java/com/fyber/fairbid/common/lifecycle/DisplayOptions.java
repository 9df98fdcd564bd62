/*
 * Carries what a network needs to display an ad. Values are assigned to the Builder's public
 * fields and copied into final fields when build runs, so later changes to the builder leave built
 * options unchanged.
 */
package com.fyber.fairbid.common.lifecycle;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.display.NetworkModel;

/**
 * What to show: the ad type, the placement and the network model that fetched the ad.
 */
public final class DisplayOptions {
    public final String placementName;
    public final NetworkModel networkModel;
    private final Constants.AdType adType;

    private DisplayOptions(Builder builder) {
        adType = builder.adType;
        placementName = builder.placementName;
        networkModel = builder.networkModel;
    }

    @NonNull
    public static Builder builder(Constants.AdType adType) {
        return new Builder(adType);
    }

    public final Constants.AdType getAdType() {
        return adType;
    }

    public static final class Builder {
        private final Constants.AdType adType;
        public String placementName;
        public NetworkModel networkModel;

        /**
         * The ad type is fixed when the builder is created; placementName and networkModel stay
         * null unless assigned.
         */
        Builder(Constants.AdType adType) {
            this.adType = adType;
        }

        @NonNull
        public final DisplayOptions build() {
            return new DisplayOptions(this);
        }
    }
}
