/*
 * Records a fetch outcome: the no-argument constructor means success with a null failure, and the
 * other two mean failure.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * A fetch's outcome: success, or the failure that ended it.
 */
public final class FetchResult {
    public final boolean success;
    private final FetchFailure fetchFailure;

    /**
     * A successful fetch.
     */
    public FetchResult() {
        success = true;
        fetchFailure = null;
    }

    public FetchResult(FetchFailure fetchFailure) {
        success = false;
        this.fetchFailure = fetchFailure;
    }

    /**
     * Builds the FetchFailure in place from a reason and a message.
     */
    public FetchResult(RequestFailure reason, String message) {
        this(new FetchFailure(reason, message));
    }

    public final FetchFailure getFetchFailure() {
        return fetchFailure;
    }
}
