/*
 * Holds one auction bid as an immutable value: every field is final and is set once by one of four
 * package-private constructors, and any field a constructor does not take is fixed to null, zero
 * or false. The constructors differ in which optional group they fill. The network-data variant
 * leaves the advertiser, creative, campaign and demand-source strings null, and the full variant
 * leaves networkData null, so no bid built here carries both groups. parseAdType turns the
 * returned-ad-type response header into the kind of int kept in adType.
 */
package com.fyber.fairbid.auction;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.fairbid.mediation.AuctionPayload;
import com.fyber.inneractive.sdk.response.ReturnedAdType;

import java.util.Map;

import org.json.JSONObject;

public final class AuctionBid {

    /**
     * Only the last constructor sets advertiserDomain, creativeId, campaignId and demandSource;
     * every other constructor leaves them null.
     */
    final String impressionId, creativeId, campaignId, advertiserDomain, demandSource, markup;
    final int adType;
    final JSONObject extras;
    final AuctionPayload trackingUrls;
    final boolean hasAd;
    /**
     * The bid's eCPM; it is 0.0 for a bid made with the no-argument constructor.
     */
    final double ecpm;
    final ReturnedAdType returnedAdType;
    /**
     * A second set of tracking URLs kept beside trackingUrls; it is null unless one of the two
     * longer constructors supplies it.
     */
    final AuctionPayload fallbackTrackingUrls;
    final JSONObject networkData;

    /**
     * An outcome flag with an optional message: the no-argument form means success with a null
     * message, and passing a message marks the status as failed.
     */
    static final class Status {
        boolean ok = true;
        String message;

        Status() {}

        Status(String message) {
            this.message = message;
            ok = false;
        }
    }

    /**
     * An empty bid: every reference field is null, both numbers are zero and hasAd is false.
     */
    AuctionBid() {
        impressionId = null;
        ecpm = 0.0;
        adType = 0;
        trackingUrls = null;
        returnedAdType = null;
        fallbackTrackingUrls = null;
        demandSource = null;
        advertiserDomain = null;
        creativeId = null;
        campaignId = null;
        hasAd = false;
        extras = null;
        markup = null;
        networkData = null;
    }

    /**
     * Carries only impression id, ad type, tracking URLs and eCPM; markup, ids, extras and network
     * data stay null and hasAd is false.
     */
    AuctionBid(String impressionId, int adType, AuctionPayload trackingUrls, double ecpm) {
        this.impressionId = impressionId;
        this.adType = adType;
        this.trackingUrls = trackingUrls;
        this.ecpm = ecpm;
        returnedAdType = null;
        fallbackTrackingUrls = null;
        demandSource = null;
        advertiserDomain = null;
        creativeId = null;
        campaignId = null;
        hasAd = false;
        extras = null;
        markup = null;
        networkData = null;
    }

    /**
     * Variant for bids that carry network data; demand source, advertiser domain, creative id and
     * campaign id stay null.
     */
    AuctionBid(String impressionId,
               int adType,
               AuctionPayload trackingUrls,
               JSONObject networkData,
               double ecpm,
               boolean hasAd,
               JSONObject extras,
               ReturnedAdType returnedAdType,
               AuctionPayload fallbackTrackingUrls,
               String markup) {

        this.impressionId = impressionId;
        this.adType = adType;
        this.trackingUrls = trackingUrls;
        this.networkData = networkData;
        this.ecpm = ecpm;
        this.hasAd = hasAd;
        this.extras = extras;
        this.returnedAdType = returnedAdType;
        this.fallbackTrackingUrls = fallbackTrackingUrls;
        this.markup = markup;
        demandSource = null;
        advertiserDomain = null;
        creativeId = null;
        campaignId = null;
    }

    /**
     * The full variant sets the advertiser, creative, campaign and demand-source strings and
     * leaves networkData null, the reverse of the network-data constructor.
     */
    AuctionBid(String impressionId,
               int adType,
               AuctionPayload trackingUrls,
               String advertiserDomain,
               String creativeId,
               String campaignId,
               String demandSource,
               double ecpm,
               boolean hasAd,
               JSONObject extras,
               ReturnedAdType returnedAdType,
               AuctionPayload fallbackTrackingUrls,
               String markup) {

        this.impressionId = impressionId;
        this.adType = adType;
        this.trackingUrls = trackingUrls;
        this.advertiserDomain = advertiserDomain;
        this.creativeId = creativeId;
        this.campaignId = campaignId;
        this.demandSource = demandSource;
        this.ecpm = ecpm;
        this.hasAd = hasAd;
        this.extras = extras;
        this.returnedAdType = returnedAdType;
        this.fallbackTrackingUrls = fallbackTrackingUrls;
        this.markup = markup;
        this.networkData = null;
    }

    /**
     * The map must be non-null because it is read directly. An absent or empty header, or one that
     * is not a decimal integer, yields 0: for example "3" gives 3, while "abc" is caught below and
     * gives 0.
     */
    static int parseAdType(@NonNull Map<String, String> headers) {
        int adTypeInt = 0;
        final String adTypeString = headers.get(com.fyber.inneractive.sdk.events.AdResponseHeader.RETURNED_AD_TYPE.key);
        if (!TextUtils.isEmpty(adTypeString)) {
            try {
                adTypeInt = Integer.parseInt(adTypeString);
            } catch (NumberFormatException e) {
                // not a number, keep 0
            }
        }
        return adTypeInt;
    }
}
