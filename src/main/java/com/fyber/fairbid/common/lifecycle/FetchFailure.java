/*
 * Holds the reason a fetch failed, set once at construction.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.ads.RequestFailure;

public final class FetchFailure {
    public final RequestFailure reason;

    public FetchFailure(RequestFailure reason, String message) {
        this.reason = reason;
    }
}
