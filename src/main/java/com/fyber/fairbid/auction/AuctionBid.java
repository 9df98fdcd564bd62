package com.fyber.fairbid.auction;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.fairbid.mediation.MediationPlacement;

import java.util.Map;

import org.json.JSONObject;

/**
 * An immutable bid from an auction; every field is final and each constructor sets the ones it
 * does not take to null, false or zero.
 */
public final class AuctionBid {

    final String networkName, creativeId, landingUrl, markup, requestToken, sessionId;
    final int adType;
    final JSONObject extras;
    final MediationPlacement placement;
    final boolean cacheable;
    final double ecpm;
    final com.fyber.inneractive.sdk.i.c returnedAdType;
    final MediationPlacement fallbackPlacement;
    final JSONObject networkData;

    /**
     * Outcome of a check: ok unless built with a message, in which case ok is false and the
     * message says why.
     */
    static final class Status {
        boolean ok = true;
        String message;

        private Status() {}

        private Status(String message) {
            this.message = message;
            ok = false;
        }
    }

    AuctionBid() {
        networkName = null;
        ecpm = 0.0;
        adType = 0;
        placement = null;
        returnedAdType = null;
        fallbackPlacement = null;
        requestToken = null;
        markup = null;
        creativeId = null;
        landingUrl = null;
        cacheable = false;
        extras = null;
        sessionId = null;
        networkData = null;
    }

    /**
     * Carries only network, ad type, placement and eCPM; markup, tokens, extras and network data
     * stay null and cacheable is false.
     */
    AuctionBid(String networkName, int adType, MediationPlacement placement, double ecpm) {
        this.networkName = networkName;
        this.adType = adType;
        this.placement = placement;
        this.ecpm = ecpm;
        returnedAdType = null;
        fallbackPlacement = null;
        requestToken = null;
        markup = null;
        creativeId = null;
        landingUrl = null;
        cacheable = false;
        extras = null;
        sessionId = null;
        networkData = null;
    }

    /**
     * Variant for bids that carry network data; markup, creative id, landing URL and request token
     * stay null.
     */
    AuctionBid(String networkName,
               int adType,
               MediationPlacement placement,
               JSONObject networkData,
               double ecpm,
               boolean cacheable,
               JSONObject extras,
               com.fyber.inneractive.sdk.i.c returnedAdType,
               MediationPlacement fallbackPlacement,
               String sessionId) {

        this.networkName = networkName;
        this.adType = adType;
        this.placement = placement;
        this.networkData = networkData;
        this.ecpm = ecpm;
        this.cacheable = cacheable;
        this.extras = extras;
        this.returnedAdType = returnedAdType;
        this.fallbackPlacement = fallbackPlacement;
        this.sessionId = sessionId;
        requestToken = null;
        markup = null;
        creativeId = null;
        landingUrl = null;
    }

    /**
     * Variant for bids that carry markup; networkData is always null here.
     */
    AuctionBid(String networkName,
               int adType,
               MediationPlacement placement,
               String markup,
               String creativeId,
               String landingUrl,
               String requestToken,
               double ecpm,
               boolean cacheable,
               JSONObject extras,
               com.fyber.inneractive.sdk.i.c returnedAdType,
               MediationPlacement fallbackPlacement,
               String sessionId) {

        this.networkName = networkName;
        this.adType = adType;
        this.placement = placement;
        this.markup = markup;
        this.creativeId = creativeId;
        this.landingUrl = landingUrl;
        this.requestToken = requestToken;
        this.ecpm = ecpm;
        this.cacheable = cacheable;
        this.extras = extras;
        this.returnedAdType = returnedAdType;
        this.fallbackPlacement = fallbackPlacement;
        this.sessionId = sessionId;
        this.networkData = null;
    }

    /**
     * Reads the returned ad type header as an int; a missing, empty or non-numeric value yields 0,
     * so callers cannot tell "absent" from a real 0.
     */
    static int parseAdType(@NonNull Map<String, String> headers) {
        int adTypeInt = 0;
        final String adTypeString = headers.get(com.fyber.inneractive.sdk.f.a.RETURNED_AD_TYPE.v);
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
