package com.fyber.fairbid.marketplace;

import com.fyber.fairbid.auction.ExchangeRequestParams;
import com.fyber.fairbid.mediation.Network;
import com.fyber.inneractive.sdk.response.ReturnedAdType;

import java.util.Map;

import org.json.JSONObject;

/**
 * An exchange bid for the marketplace adapter to render: its markup, type and response headers.
 */
public final class ExchangeRequest {
    /**
     * ResponseParser reads this markup as returnedAdType when the marketplace adapter fetches it.
     */
    public final String markup;
    public final ReturnedAdType returnedAdType;
    public final Map<String, String> headers;
    /**
     * The exchange's own demand renders through the marketplace network.
     */
    public final String networkName = Network.FYBERMARKETPLACE.getCanonicalName();

    public ExchangeRequest(JSONObject extras, double ecpm, String markup, ReturnedAdType returnedAdType,
                           Map<String, String> headers, ExchangeRequestParams requestParams, String endpoint) {
        this.markup = markup;
        this.returnedAdType = returnedAdType;
        // Stored as given, not copied; later changes to the map show through.
        this.headers = headers;
    }
}
