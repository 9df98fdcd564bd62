/*
 * Carries a one-shot result that is completed from outside and passed to blocking readers and to
 * listeners. complete takes the lock once to record the value or throwable and to copy the pending
 * listeners, then releases the latch and runs the copy outside the lock, so a listener that calls
 * back into the future does not deadlock. get waits on the latch. addListener either queues a task
 * or, once the future has completed, runs it at once on the caller's thread, and the task hands
 * the listener to the given executor.
 */
package com.fyber.fairbid.common.concurrency;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed from outside, once: only the first set or setException returns true and
 * every later one is ignored.
 */
public class SettableFuture<V> {

    /**
     * Called once on completion with the value, or with a null value and the throwable.
     */
    public interface Listener<V> {
        void onComplete(V result, Throwable throwable);
    }

    /**
     * Counted down once, by the first completion; isDone and both get methods read only this.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private final List<Runnable> pending = new ArrayList<>();
    private boolean completed;
    private V value;
    private Throwable throwable;

    SettableFuture() {
    }

    @NonNull
    public static <V> SettableFuture<V> create() {
        return new SettableFuture<>();
    }

    public final boolean set(V value) {
        return complete(value, null);
    }

    public final boolean setException(Throwable throwable) {
        return complete(null, throwable);
    }

    private boolean complete(V value, Throwable throwable) {
        final List<Runnable> listeners;
        synchronized (this) {
            if (completed) {
                return false;
            }
            completed = true;
            this.value = value;
            this.throwable = throwable;
            // Copied and cleared under the lock so the listeners run after it is released, and
            // none is run twice.
            listeners = new ArrayList<>(pending);
            pending.clear();
        }
        // Released before the listeners run, so a listener that calls get returns at once instead
        // of blocking.
        latch.countDown();
        for (Runnable listener : listeners) {
            listener.run();
        }
        return true;
    }

    public final boolean isDone() {
        return latch.getCount() == 0;
    }

    public final V get() throws InterruptedException, ExecutionException {
        latch.await();
        return result();
    }

    public final V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // await returns false when the time runs out first; a completed failure still surfaces
        // from result as an ExecutionException.
        if (!latch.await(timeout, unit)) {
            throw new TimeoutException("Timed out after " + timeout + " " + unit);
        }
        return result();
    }

    private synchronized V result() throws ExecutionException {
        // A throwable wins over the value, while a future set with null completes normally and get
        // returns null.
        if (throwable != null) {
            throw new ExecutionException(throwable);
        }
        return value;
    }

    /**
     * Runs the listener on the executor once the future completes, or at once if it already has.
     */
    public final void addListener(final Runnable listener, final Executor executor) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                executor.execute(listener);
            }
        };
        synchronized (this) {
            if (!completed) {
                pending.add(task);
                return;
            }
        }
        task.run();
    }

    public final void addListener(final Listener<V> listener, Executor executor) {
        addListener(new Runnable() {
            @Override
            public void run() {
                final V result;
                final Throwable error;
                // Reading under the same lock that complete writes under makes the recorded value
                // and throwable visible on the executor's thread.
                synchronized (SettableFuture.this) {
                    result = value;
                    error = throwable;
                }
                listener.onComplete(result, error);
            }
        }, executor);
    }

    public final void addCompletionListener(Listener<V> listener, Executor executor) {
        addListener(listener, executor);
    }
}
