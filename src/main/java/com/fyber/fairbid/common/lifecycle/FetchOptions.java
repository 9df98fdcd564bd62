/*
 * Describes one fetch request to a network. The Builder's network name and ad type are fixed when
 * it is created; its other fields are public and are assigned before build copies them into final
 * fields. toString summarizes the options for logging.
 */
package com.fyber.fairbid.common.lifecycle;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.marketplace.ExchangeRequest;
import com.fyber.fairbid.sdk.ads.MarketplaceListener;
import com.fyber.fairbid.sdk.ads.ProgrammaticRequest;

/**
 * What to fetch from a network: an auction fetch carries the exchange request or the
 * programmatic request it came with.
 */
public final class FetchOptions {
    public final String networkName;
    public final String networkInstanceId;
    public final boolean isTestAd;
    public final String placementName;
    public final ExchangeRequest exchangeRequest;
    public final ProgrammaticRequest programmaticRequest;
    private final Constants.AdType adType;

    private FetchOptions(Builder builder) {
        networkName = builder.networkName;
        adType = builder.adType;
        networkInstanceId = builder.networkInstanceId;
        // Defaults to false when the builder's field is never assigned.
        isTestAd = builder.isTestAd;
        placementName = builder.placementName;
        exchangeRequest = builder.exchangeRequest;
        programmaticRequest = builder.programmaticRequest;
    }

    @NonNull
    public static Builder builder(String networkName, Constants.AdType adType) {
        return new Builder(networkName, adType);
    }

    public final Constants.AdType getAdType() {
        return adType;
    }

    @NonNull
    @Override
    public String toString() {
        // Logs the exchange request only as a presence flag, while the programmatic request is
        // printed through its own toString.
        return "FetchOptions{network=" + networkName + ", adType=" + adType + ", instance=" + networkInstanceId
                + ", placement=" + placementName + ", testAd=" + isTestAd
                + ", exchange=" + (exchangeRequest != null) + ", programmatic=" + programmaticRequest + '}';
    }

    public static final class Builder {
        private final String networkName;
        private final Constants.AdType adType;
        public String networkInstanceId;
        public boolean isTestAd;
        public String placementName;
        public ExchangeRequest exchangeRequest;
        public MarketplaceListener marketplaceListener;
        public ProgrammaticRequest programmaticRequest;

        /**
         * Package-private, so callers outside the package go through FetchOptions.builder, which
         * requires the network name and ad type.
         */
        Builder(String networkName, Constants.AdType adType) {
            this.networkName = networkName;
            this.adType = adType;
        }

        @NonNull
        public final FetchOptions build() {
            return new FetchOptions(this);
        }
    }
}
