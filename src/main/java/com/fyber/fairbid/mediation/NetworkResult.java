/*
 * Carries one network's answer to a placement request: the fetch outcome, how to display it, and
 * the price, source and creative details reported for it. A Builder takes the two required parts,
 * the display result and the fetch result, plus optional setters, and build copies them into a
 * result whose only changeable fields afterwards are the tracking URLs and the impression id.
 */
package com.fyber.fairbid.mediation;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.DisplayResult;
import com.fyber.fairbid.mediation.display.NetworkModel;

/**
 * One network's answer to a placement request, with what the auction knew of it. Tracking URLs
 * and impression id change when an auction takes over a waterfall result.
 */
public final class NetworkResult {
    public final FetchResult fetchResult;
    public AuctionPayload trackingUrls;
    /**
     * Holds the adapter and the display options; getNetwork, getDisplayOptions and
     * getNetworkAdapter all read through it.
     */
    private final DisplayResult displayResult;
    /**
     * Set from the builder; the waterfall passes the model's configured eCPM, and it is 0.0 when
     * never set.
     */
    private final double pricingValue;
    private final String demandSource;
    private String impressionId;
    private final String advertiserDomain;
    private final String creativeId;
    private final String campaignId;

    /**
     * Copies the builder's fields, so setters called on the builder after build do not change this
     * result.
     */
    private NetworkResult(Builder builder) {
        displayResult = builder.displayResult;
        fetchResult = builder.fetchResult;
        trackingUrls = builder.trackingUrls;
        pricingValue = builder.pricingValue;
        demandSource = builder.demandSource;
        impressionId = builder.impressionId;
        advertiserDomain = builder.advertiserDomain;
        creativeId = builder.creativeId;
        campaignId = builder.campaignId;
    }

    /**
     * The model comes from the display options, where the waterfall placed it.
     */
    public final NetworkModel getNetwork() {
        return getDisplayOptions().networkModel;
    }

    public final DisplayOptions getDisplayOptions() {
        return displayResult.displayOptions;
    }

    public final NetworkAdapter getNetworkAdapter() {
        return displayResult.adapter;
    }

    public final double getPricingValue() {
        return pricingValue;
    }

    public final String getDemandSource() {
        return demandSource;
    }

    public final String getImpressionId() {
        return impressionId;
    }

    public final void setImpressionId(String impressionId) {
        this.impressionId = impressionId;
    }

    public final String getAdvertiserDomain() {
        return advertiserDomain;
    }

    public final String getCreativeId() {
        return creativeId;
    }

    public final String getCampaignId() {
        return campaignId;
    }

    /**
     * Only the display and fetch results are required; every other field stays null, or 0.0 for
     * the price, unless its setter runs.
     */
    public static class Builder {
        private final DisplayResult displayResult;
        private final FetchResult fetchResult;
        private AuctionPayload trackingUrls;
        private double pricingValue;
        private String demandSource;
        private String impressionId;
        private String advertiserDomain;
        private String creativeId;
        private String campaignId;

        public Builder(DisplayResult displayResult, FetchResult fetchResult) {
            this.displayResult = displayResult;
            this.fetchResult = fetchResult;
        }

        /**
         * Tracking URLs that are never set stay null, not AuctionPayload.DEFAULT.
         */
        public Builder setTrackingUrls(AuctionPayload trackingUrls) {
            this.trackingUrls = trackingUrls;
            return this;
        }

        public Builder setPricingValue(double pricingValue) {
            this.pricingValue = pricingValue;
            return this;
        }

        public Builder setDemandSource(String demandSource) {
            this.demandSource = demandSource;
            return this;
        }

        public Builder setImpressionId(String impressionId) {
            this.impressionId = impressionId;
            return this;
        }

        public Builder setAdvertiserDomain(String advertiserDomain) {
            this.advertiserDomain = advertiserDomain;
            return this;
        }

        public Builder setCreativeId(String creativeId) {
            this.creativeId = creativeId;
            return this;
        }

        public Builder setCampaignId(String campaignId) {
            this.campaignId = campaignId;
            return this;
        }

        /**
         * Each call makes a new result from the current fields, so one builder can produce several
         * results.
         */
        @NonNull
        public NetworkResult build() {
            return new NetworkResult(this);
        }
    }
}
