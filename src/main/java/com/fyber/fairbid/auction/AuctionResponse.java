/*
 * Pairs the parsed JSON body of an auction reply with its headers. The headers are converted once,
 * on construction, into a name-to-value map, so code such as AuctionBid.parseAdType can look them
 * up by key.
 */
package com.fyber.fairbid.auction;

import com.fyber.fairbid.http.HeaderUtils;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public final class AuctionResponse {

    final Map<String, String> headers;
    final JSONObject body;

    public AuctionResponse(Header[] headers, JSONObject body) {
        this.headers = HeaderUtils.toMap(headers);
        this.body = body;
    }
}
