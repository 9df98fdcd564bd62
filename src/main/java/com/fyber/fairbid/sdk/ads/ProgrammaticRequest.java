/*
 * Mutable holder whose fields the caller fills one by one. toString prints only the markup's
 * length, or null when markup is unset, instead of the markup itself.
 */
package com.fyber.fairbid.sdk.ads;

import androidx.annotation.NonNull;

/**
 * A programmatic network's winning bid, handed to its adapter to render.
 */
public final class ProgrammaticRequest {
    public String pmnId;
    public String markup;
    public double ecpm;
    public String placementId;
    public String requestToken;
    public String landingUrl;
    public String networkId;

    @NonNull
    @Override
    public String toString() {
        return "ProgrammaticRequest{pmnId=" + pmnId + ", ecpm=" + ecpm + ", networkId=" + networkId
                + ", placementId=" + placementId + ", markup=" + (markup != null ? markup.length() + " chars" : null) + '}';
    }
}
