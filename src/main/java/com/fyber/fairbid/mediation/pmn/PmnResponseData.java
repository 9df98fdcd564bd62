/*
 * Adds the placement, request token and landing URL of an exchange answer to ResponseData, and
 * keeps the answering network in its own final field.
 */
package com.fyber.fairbid.mediation.pmn;

import com.fyber.inneractive.sdk.config.enums.UnitDisplayType;
import com.fyber.inneractive.sdk.response.ResponseData;

/**
 * The exchange response's metadata, attached to auction events.
 */
public final class PmnResponseData extends ResponseData {
    public String placementId;
    public String requestToken;
    public String landingUrl;
    /**
     * The ad network that answered.
     */
    public final String networkName;

    public PmnResponseData(String sessionId, String adNetwork, String contentId, String requestId,
                           UnitDisplayType unitDisplayType, int adType) {
        super(sessionId, adNetwork, contentId, requestId, unitDisplayType, adType);
        networkName = adNetwork;
    }

    /**
     * Knows only the network: every other superclass argument is null and the ad type is 0.
     */
    public PmnResponseData(String adNetwork) {
        this(null, adNetwork, null, null, null, 0);
    }
}
