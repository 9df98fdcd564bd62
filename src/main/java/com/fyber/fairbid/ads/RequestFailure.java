package com.fyber.fairbid.ads;

/**
 * Why a request gave no ad.
 */
public enum RequestFailure {
    /**
     * BannerAdView reports a banner destroyed while loading as UNKNOWN.
     */
    UNKNOWN,
    NO_FILL,
    TIMEOUT,
    CAPPED,
    SKIPPED
}
