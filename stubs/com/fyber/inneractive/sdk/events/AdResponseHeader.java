// Stand-in for the marketplace SDK's ad response headers (com.fyber.inneractive, a separate SDK).
// Keys are lower case, as the SDK's header maps are; the exchange stand-in sends the same names.
package com.fyber.inneractive.sdk.events;

public enum AdResponseHeader {
    RETURNED_AD_TYPE("x-ad-returned-type"),
    AD_NETWORK("x-ad-network"),
    SESSION_ID("x-ad-session-id"),
    CONTENT_ID("x-ad-content-id"),
    AD_UNIT_DISPLAY_TYPE("x-ad-unit-display-type"),
    AD_DOMAIN("x-ad-domain"),
    CREATIVE_ID("x-ad-creative-id"),
    CAMPAIGN_ID("x-ad-campaign-id");

    public final String key;

    AdResponseHeader(String key) {
        this.key = key;
    }
}
