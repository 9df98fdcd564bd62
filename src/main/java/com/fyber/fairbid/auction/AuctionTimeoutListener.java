/*
 * Fails the agent's resultFuture with a TimeoutException when the watched future completes with a
 * throwable, and reports the auction timeout only when that setException call succeeds.
 */
package com.fyber.fairbid.auction;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.mediation.reporting.AuctionReporter;

import java.util.concurrent.TimeoutException;

public final class AuctionTimeoutListener implements SettableFuture.Listener {
    final AuctionAgent agent;

    public AuctionTimeoutListener(AuctionAgent agent) {
        this.agent = agent;
    }

    @Override
    public final void onComplete(Object result, Throwable throwable) {
        if (throwable != null && agent.resultFuture.setException(new TimeoutException("Auction timeout - " + throwable))) {
            AuctionReporter.reportAuctionTimeout(null, agent.placementRequest.placement.id);
        }
    }
}
