package com.fyber.fairbid.common.concurrency;

/**
 * A pending result as handed to observers, which cannot complete it.
 */
public interface ObservableFuture<T> {
}
