/*
 * Pairs an adapter's fetch future with the options it was asked to display. markSkipped flags the
 * attempt and records why, and callers read the public fields directly.
 */
package com.fyber.fairbid.mediation.display;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

/**
 * One fetch attempt: the adapter, what it was asked to show, and the raw fetch future.
 */
public final class DisplayResult {
    public final SettableFuture<FetchResult> fetchFuture;
    public final NetworkAdapter adapter;
    public final DisplayOptions displayOptions;
    /**
     * False, with a null skipReason, until markSkipped runs; nothing here resets it.
     */
    public boolean skipped;
    public String skipReason;

    public DisplayResult(SettableFuture<FetchResult> fetchFuture, NetworkAdapter adapter, DisplayOptions displayOptions) {
        this.fetchFuture = fetchFuture;
        this.adapter = adapter;
        this.displayOptions = displayOptions;
    }

    public final void markSkipped(String reason) {
        skipped = true;
        skipReason = reason;
    }
}
