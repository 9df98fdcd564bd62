package com.fyber.fairbid.common.concurrency;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class FutureTimeouts {

    private FutureTimeouts() {
    }

    /**
     * A new future that takes the input's outcome, or fails after the timeout; the input keeps
     * running. A failure arrives as an ExecutionException whose cause is the input's throwable or
     * a TimeoutException.
     */
    @NonNull
    public static <V> SettableFuture<V> withTimeout(@NonNull final SettableFuture<V> future,
                                                    ScheduledExecutorService scheduler,
                                                    final long timeout, final TimeUnit unit) {
        final SettableFuture<V> timed = SettableFuture.create();
        // Runs on the thread that completes the input. Whichever of this and the timeout completes
        // timed first wins, and the other is ignored.
        future.addListener(new SettableFuture.Listener<V>() {
            @Override
            public void onComplete(V result, Throwable throwable) {
                if (throwable != null) {
                    timed.setException(new ExecutionException(throwable));
                } else {
                    timed.set(result);
                }
            }
        }, DirectExecutor.INSTANCE);
        // Not cancelled when the input finishes first; when it fires, setException just returns
        // false. A 5 SECONDS timeout reads "Timed out after 5 SECONDS".
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                timed.setException(new ExecutionException(
                        new TimeoutException("Timed out after " + timeout + " " + unit)));
            }
        }, timeout, unit);
        return timed;
    }
}
